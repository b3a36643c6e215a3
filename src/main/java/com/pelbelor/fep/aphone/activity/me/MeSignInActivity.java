package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * 签到: a screen the app only names.
 */
public class MeSignInActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, MeSignInActivity.class, "签到", null);
    }
}
