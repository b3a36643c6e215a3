package com.pelbelor.fep.aphone.ui.book;

/**
 * Recitation practice: the sentences are covered; a tap plays one as a prompt.
 */
public class RecitePlainMode extends BookMode {
    private static final RecitePlainMode INSTANCE = new RecitePlainMode();

    public static RecitePlainMode instance() {
        return INSTANCE;
    }

    @Override
    boolean coversText() {
        return true;
    }
}
