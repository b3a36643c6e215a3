package com.pelbelor.fep.aphone.util;

import android.app.Activity;

/**
 * The "读记" reader's part of the app: its user and paid flag (PrefKeys RJ_*) and its folder of
 * cached books.
 */
public class RJReaderHelper {
    private Activity activity;

    public RJReaderHelper(Activity activity) {
        this.activity = activity;
    }

    /** Deletes the reader's cached books; runs off the main thread. */
    public void clearCache() {
        // Removes the reader folder itself, not only the books in it.
        FileUtils.deleteDirectory(DensityUtils.getSdcardDir() + "/zhlenglish/reader/");
    }

    /** Forgets the reader's user; true: the app may log out too. */
    public boolean logout() {
        // A null id clears the reader's user, and the paid flag is reset with it.
        PrefKeys.putString(activity, PrefKeys.RJ_USER_ID_KEY, null);
        PrefKeys.putBoolean(activity, PrefKeys.RJ_IS_PAY_KEY, false);
        return true;
    }

    public void release() {
        // After this, logout must not be called.
        activity = null;
    }
}
