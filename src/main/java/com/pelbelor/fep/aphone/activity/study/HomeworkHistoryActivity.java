package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * 历史作业: a screen the app only names.
 */
public class HomeworkHistoryActivity extends NamedScreenActivity {

    /**
     * Opens the screen with its title and nothing else to show.
     */
    public static void start(Context context) {
        open(context, HomeworkHistoryActivity.class, "历史作业", null);
    }
}
