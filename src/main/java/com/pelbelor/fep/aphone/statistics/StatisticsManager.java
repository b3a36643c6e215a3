package com.pelbelor.fep.aphone.statistics;

import com.pelbelor.fep.aphone.util.LogUtil;

/**
 * Notes what the user studies (an event type and what it concerns) in the app's log.
 */
public class StatisticsManager {

    public static void record(int type, int id) {
        // For example, type 3 and id 42 log "event 3 of 42".
        LogUtil.info("statistics", "event " + type + " of " + id);
    }
}
