package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * An orchard course's preview: a screen the app only names; it shows what it was opened with.
 */
public class CourseOrchardPreviewActivity extends NamedScreenActivity {

    public static void start(Context context, int sourceId) {
        // The screen gets only the source id as text, for example "source_id 12".
        open(context, CourseOrchardPreviewActivity.class, "果园预览", "source_id " + sourceId);
    }
}
