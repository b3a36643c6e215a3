package com.pelbelor.fep.aphone.event;

/**
 * The user praised a pupil (praised true) or took the praise back.
 */
public class PraiseChangedEvent {

    public final long uid;

    /**
     * false when the praise was taken back.
     */
    public final boolean praised;

    public PraiseChangedEvent(long uid, boolean praised) {
        this.uid = uid;
        this.praised = praised;
    }
}
