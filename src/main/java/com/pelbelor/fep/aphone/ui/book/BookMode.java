package com.pelbelor.fep.aphone.ui.book;

/**
 * How the book's pages answer a tap on a sentence region and what they show.
 */
public abstract class BookMode {

    /** A tap on a region: play it. */
    void onRegionClick(BookImageClickView view, int index) {
        view.setRegion(index);
    }

    /** A region's audio has played to its end. */
    void onRegionFinished(BookImageClickView view, int index) {
    }

    /** Whether the sentences are covered, for reciting. */
    boolean coversText() {
        return false;
    }

    /** Whether the playing sentence shows its translation. */
    boolean showsTranslation() {
        return false;
    }
}
