package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The extra courses' orchard: a screen the app only names; it shows what it was opened with.
 */
public class HomeExtraCourseOrchardActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content, so the screen shows only its title.
        open(context, HomeExtraCourseOrchardActivity.class, "课外果园", null);
    }
}
