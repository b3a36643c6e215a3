package com.pelbelor.fep.aphone.event;

/**
 * A result of the orchard game for its page: type 100, the fruit received (seeds, fertilizer,
 * garlands).
 */
public class OrchardEvent {
    /**
     * Only type 100 carries the fruit counts below.
     */
    public int type;
    public int seed;
    public int fertilizer;
    public int garland;
}
