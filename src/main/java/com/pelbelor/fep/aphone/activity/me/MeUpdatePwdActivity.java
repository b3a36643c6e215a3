package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * Changing the password: a screen the app only names; it shows what it was opened with.
 */
public class MeUpdatePwdActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, MeUpdatePwdActivity.class, "修改密码", null);
    }
}
