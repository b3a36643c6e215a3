package com.pelbelor.fep.aphone.event;

/**
 * The server refused a homework submission: the homework list is out of date.
 */
public class HomeworkSubmitFailedEvent {
}
