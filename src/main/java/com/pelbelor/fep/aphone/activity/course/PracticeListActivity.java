package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;

/**
 * A list of practices: a screen the app only names; it shows what it was opened with.
 */
public class PracticeListActivity extends NamedScreenActivity {

    public static void start(Context context, int sourceId) {
        // Only the source id reaches the screen, as text.
        open(context, PracticeListActivity.class, "练习列表", "source_id " + sourceId);
    }

    public static void startForSeries(Context context, CourseSerieEntity series) {
        // series must not be null; only its series_type is passed on.
        open(context, PracticeListActivity.class, "练习列表", "series_type " + series.series_type);
    }
}
