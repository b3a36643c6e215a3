package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The user's PK record (a screen only named here).
 */
public class SpokenPkRecordActivity extends NamedScreenActivity {

    /**
     * Opens the screen with its title and nothing else to show.
     */
    public static void start(Context context) {
        open(context, SpokenPkRecordActivity.class, "PK记录", null);
    }
}
