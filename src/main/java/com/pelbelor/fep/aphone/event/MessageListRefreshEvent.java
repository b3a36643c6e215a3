package com.pelbelor.fep.aphone.event;

/**
 * The message list is out of date: a screen that shows it loads it again.
 */
public class MessageListRefreshEvent {
}
