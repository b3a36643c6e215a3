package com.pelbelor.fep.aphone.event;

/**
 * Go to a page of the book (its index, from 0).
 */
public class GoToPageEvent {
    /**
     * From 0, while natural_code starts at 1: page 3 is index 2.
     */
    public int page;

    public GoToPageEvent(int page) {
        this.page = page;
    }
}
