package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * 我的配音: a screen the app only names.
 */
public class MyDubbingListActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, MyDubbingListActivity.class, "我的配音", null);
    }
}
