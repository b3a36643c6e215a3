package com.pelbelor.fep.aphone.ui.book;

/**
 * Reading the text aloud into the recorder, sentence after sentence: the text stays in view, a
 * tap plays a sentence to hear it, except while recording.
 */
public class ReciteTouchHandler extends ReciteMode {
    private boolean recording;

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    void onRegionClick(BookImageClickView view, int index) {
        if (!recording) {
            view.setRegion(index);
        }
    }

    @Override
    boolean coversText() {
        return false;
    }
}
