package com.pelbelor.fep.aphone.ui.book;

/**
 * Reading: a tap plays the sentence.
 */
public class ReadBookMode extends BookMode {
    private static final ReadBookMode INSTANCE = new ReadBookMode();

    public static ReadBookMode instance() {
        return INSTANCE;
    }
}
