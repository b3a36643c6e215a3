/*
 * Holds at most one screen-dim wake lock in a process-wide singleton, taken and released only
 * through setKeepOn.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.os.PowerManager;

import com.pelbelor.fep.aphone.OwnApplicationLike;

/**
 * Keeps the screen on while a book is read aloud.
 */
public class KeepScreenOn {
    private static final KeepScreenOn INSTANCE = new KeepScreenOn();
    private PowerManager.WakeLock wakeLock;

    public static KeepScreenOn getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("deprecation")
    public void setKeepOn(boolean keepOn) {
        // A repeated call with the same flag does nothing, so the lock is never acquired twice or
        // released when not held.
        if (keepOn && wakeLock == null) {
            PowerManager power = (PowerManager) OwnApplicationLike.getOauthApplicationContext().getSystemService(Context.POWER_SERVICE);
            // ON_AFTER_RELEASE keeps the screen lit briefly after release.
            wakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "app:read");
            wakeLock.acquire();
        } else if (!keepOn && wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
