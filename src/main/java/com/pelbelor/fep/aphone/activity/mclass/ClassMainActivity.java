package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The user's class: a screen the app only names; it shows what it was opened with.
 */
public class ClassMainActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, ClassMainActivity.class, "我的班级", null);
    }
}
