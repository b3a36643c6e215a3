package com.pelbelor.fep.aphone.util.config;

import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;

/**
 * Loads the server's settings that the app keeps: the score thresholds (request 258).
 */
public class ConfigLoader {

    public static void load() {
        // The score ratios are the only settings loaded here.
        ScoreAdjustUtil.refreshScoreRatios();
    }
}
