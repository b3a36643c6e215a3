package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.OwnApplicationLike;

/**
 * Remembers when a kind of data (by request type and key) was last fetched; a refresh is due after
 * a day.
 */
public class DataSyncHelper {
    /**
     * One day in ms: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long REFRESH_INTERVAL = 24 * 60 * 60 * 1000L;

    private static String prefKey(int type, Object key) {
        return "KEY_DATA_SYNC_" + type + "_" + key;
    }

    public static boolean needsRefresh(int type, Object key) {
        String last = PrefKeys.getString(OwnApplicationLike.getOauthApplicationContext(), prefKey(type, key));
        // No stored time means never fetched, so a refresh is due. Exactly one day after the last
        // fetch is not yet due.
        return last == null || System.currentTimeMillis() - Long.parseLong(last) > REFRESH_INTERVAL;
    }

    public static void markRefreshed(int type, Object key) {
        PrefKeys.putString(OwnApplicationLike.getOauthApplicationContext(), prefKey(type, key), String.valueOf(System.currentTimeMillis()));
    }
}
