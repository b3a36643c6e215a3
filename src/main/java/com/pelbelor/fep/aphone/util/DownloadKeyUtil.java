package com.pelbelor.fep.aphone.util;

/**
 * The download key of a whole book (DownloadTask, DownloadCacheHelper), apart from page and
 * lesson ids: type 1 for the textbook, else the exercise type.
 */
public class DownloadKeyUtil {
    private static final long BOOK_KEY_BASE = 1000000000L;

    public static long keyOf(int gradeId, int volume, int type) {
        // Grade 3, volume 1, type 1 gives 1,000,000,000 + 301,000 + 1 = 1,000,301,001. Type must
        // stay below 1000 and volume below 100, or keys collide.
        return BOOK_KEY_BASE + (gradeId * 100L + volume) * 1000L + type;
    }
}
