package com.pelbelor.fep.aphone.util;

/**
 * Speech helpers.
 */
public class SpeechUtils {

    /** How long a recording of the text may last (ms): 3 s and 1 s a word. */
    public static int getMaxRecordTime(String text) {
        int words = text == null || text.trim().isEmpty() ? 0 : text.trim().split("\\s+").length;
        return 3000 + words * 1000;
    }
}
