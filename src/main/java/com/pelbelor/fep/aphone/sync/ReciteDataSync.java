package com.pelbelor.fep.aphone.sync;

import android.content.Context;

/**
 * Sends the study results that a screen kept on the device for later, by kind (4 homework, 5
 * words). The screens of this app send their results at once and keep none, so there is nothing
 * to send.
 */
public class ReciteDataSync {
    private static final ReciteDataSync INSTANCE = new ReciteDataSync();

    public static ReciteDataSync getInstance() {
        return INSTANCE;
    }

    public void sync(Context context, int kind) {
    }
}
