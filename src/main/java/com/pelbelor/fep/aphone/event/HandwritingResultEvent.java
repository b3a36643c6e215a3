package com.pelbelor.fep.aphone.event;

/**
 * The user's choice on the handwriting result page: 1 writes the words again, 2 is done.
 */
public class HandwritingResultEvent {

    /**
     * 1 writes the words again, 2 is done; no other value is defined.
     */
    private final int type;

    public HandwritingResultEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
