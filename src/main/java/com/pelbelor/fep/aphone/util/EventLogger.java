package com.pelbelor.fep.aphone.util;

/**
 * The app's analytics events; each goes to the log with its two values.
 */
public class EventLogger {
    public enum EventType {
        APP_SHARE
    }

    public static void log(EventType type, int value1, int value2) {
        // The event goes to the log only, tagged EventLogger.
        LogUtil.info("EventLogger", type + " " + value1 + " " + value2);
    }
}
