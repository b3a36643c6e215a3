package com.pelbelor.fep.aphone.event;

/**
 * Reading the whole text reached the end of a page: go on to the next.
 */
public class NextPageEvent {
}
