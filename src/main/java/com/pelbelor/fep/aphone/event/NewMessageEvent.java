package com.pelbelor.fep.aphone.event;

/**
 * A new message has come (a push): screens that remind the user of messages show it.
 */
public class NewMessageEvent {
}
