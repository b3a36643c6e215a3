package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The user's own details (a screen only named here).
 */
public class MeUserInfoActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, MeUserInfoActivity.class, "个人信息", null);
    }
}
