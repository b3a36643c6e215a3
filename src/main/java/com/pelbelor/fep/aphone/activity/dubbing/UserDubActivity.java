package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * A user's dubbing: a screen the app only names; it shows what it was opened with.
 */
public class UserDubActivity extends NamedScreenActivity {

    public static void start(Context context, int sourceId) {
        // Shares its title with MyDubbingListActivity; the content is the source id.
        open(context, UserDubActivity.class, "我的配音", "source_id " + sourceId);
    }
}
