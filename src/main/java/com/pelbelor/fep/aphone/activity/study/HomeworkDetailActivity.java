package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * A homework's details: a screen the app only names; it shows what it was opened with.
 */
public class HomeworkDetailActivity extends NamedScreenActivity {

    /**
     * The id is shown as text: 12 gives "homework_id 12".
     */
    public static void start(Context context, int homeworkId) {
        open(context, HomeworkDetailActivity.class, "作业详情", "homework_id " + homeworkId);
    }
}
