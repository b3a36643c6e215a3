package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * A pupil's stars: a screen the app only names.
 */
public class StudentStarActivity extends NamedScreenActivity {

    public static void start(Context context, long userId) {
        // The content is the user id after a label.
        open(context, StudentStarActivity.class, "我的红星", "用户 " + userId);
    }
}
