package com.pelbelor.fep.aphone.ui.book;

/**
 * Reading with translation: a tap plays the sentence and shows its translation.
 */
public class TranslateMode extends BookMode {
    private static final TranslateMode INSTANCE = new TranslateMode();

    public static TranslateMode instance() {
        return INSTANCE;
    }

    @Override
    boolean showsTranslation() {
        return true;
    }
}
