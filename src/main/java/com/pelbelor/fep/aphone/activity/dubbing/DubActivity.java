package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * Dubbing a film clip: a screen the app only names; it shows what it was opened with.
 */
public class DubActivity extends NamedScreenActivity {

    public static void start(Context context, int sourceId) {
        // Only the source id reaches the screen, as text.
        open(context, DubActivity.class, "配音", "source_id " + sourceId);
    }
}
