package com.pelbelor.fep.aphone.event;

/**
 * A lesson's homework item was handed in (request 250).
 */
public class HomeworkSubmittedEvent {
}
