package com.pelbelor.fep.aphone.ui.book;

import com.pelbelor.fep.aphone.event.NextPageEvent;

import de.greenrobot.event.EventBus;

/**
 * Reading the whole text: each sentence plays after the one before; at the end of the page it
 * starts the page again (page loop) or asks for the next page (NextPageEvent).
 */
public class ReadAllMode extends BookMode {
    private boolean cycle;
    private boolean translate;

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setTranslate(boolean translate) {
        this.translate = translate;
    }

    @Override
    void onRegionFinished(BookImageClickView view, int index) {
        if (index + 1 < view.getRegionCount()) {
            view.setRegion(index + 1);
        } else if (cycle) {
            view.setRegion(view.getFristRegion());
        } else {
            EventBus.getDefault().post(new NextPageEvent());
        }
    }

    @Override
    boolean showsTranslation() {
        return translate;
    }
}
