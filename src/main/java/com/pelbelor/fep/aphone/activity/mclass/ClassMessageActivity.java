package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The class's messages: a screen the app only names; it shows what it was opened with.
 */
public class ClassMessageActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, ClassMessageActivity.class, "班级消息", null);
    }
}
