package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The study tools: a screen the app only names; it shows what it was opened with.
 */
public class StudyToolsActivity extends NamedScreenActivity {

    /**
     * Opens the screen with its title and nothing else to show.
     */
    public static void start(Context context) {
        open(context, StudyToolsActivity.class, "学习工具", null);
    }
}
