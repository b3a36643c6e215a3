package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;

/**
 * A dubbing series: a screen the app only names; it shows what it was opened with.
 */
public class DubSeriesDetailActivity extends NamedScreenActivity {

    public static void start(Context context, CourseSerieEntity series) {
        // series must not be null; only its series_type is shown.
        open(context, DubSeriesDetailActivity.class, "配音专辑", "series_type " + series.series_type);
    }
}
