package com.pelbelor.fep.aphone.util;

import com.altemex.edu.record.RecordConfig;

/**
 * Speech helpers.
 */
public class SpeechUtils {

    /** How long a recording of the text may last (ms): 3 s and 1 s a word. */
    public static int getMaxRecordTime(String text) {
        int words = text == null || text.trim().isEmpty() ? 0 : text.trim().split("\\s+").length;
        return 3000 + words * 1000;
    }

    /** What the homework screens record with. */
    public static RecordConfig getRecordConfig() {
        return new RecordConfig();
    }

    /**
     * The text as it is scored: what is not a letter, digit, apostrophe, space or sentence mark
     * (notes, brackets, Chinese) becomes the replacement; runs of spaces become one.
     */
    public static String formatText(String text, String replacement) {
        // The hyphen is last in the class, so it is taken literally, not as a range.
        return text == null ? "" : text.replaceAll("[^A-Za-z0-9' .,?!-]", replacement).replaceAll("\\s+", " ").trim();
    }
}
