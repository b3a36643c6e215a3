package com.pelbelor.fep.aphone.ui.book;

/**
 * Reading aloud into the recorder: the sentences stay in view and are recorded one after another;
 * a tap plays a sentence, but not while recording (busy).
 */
public class ReciteTouchHandler extends ReciteMode {
    private boolean busy;

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    @Override
    void onRegionClick(BookImageClickView view, int index) {
        if (!busy) {
            view.setRegion(index);
        }
    }

    @Override
    boolean coversText() {
        return false;
    }
}
