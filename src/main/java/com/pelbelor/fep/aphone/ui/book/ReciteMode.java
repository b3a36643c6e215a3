package com.pelbelor.fep.aphone.ui.book;

/**
 * The recitation exam: the sentences are covered and recited one after another into the
 * recorder; taps play nothing.
 */
public class ReciteMode extends BookMode {
    private static final ReciteMode INSTANCE = new ReciteMode();

    public static ReciteMode instance() {
        return INSTANCE;
    }

    @Override
    void onRegionClick(BookImageClickView view, int index) {
    }

    @Override
    boolean coversText() {
        return true;
    }
}
