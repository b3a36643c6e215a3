package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * Changing the phone number: a screen the app only names; it shows what it was opened with.
 */
public class MeUpdateTelActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, MeUpdateTelActivity.class, "修改手机号", null);
    }
}
