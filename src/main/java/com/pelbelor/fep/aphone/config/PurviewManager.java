package com.pelbelor.fep.aphone.config;

/**
 * The user's purviews: the features bought, as {@link FeatureSwitch} keeps them.
 */
public class PurviewManager {

    public static boolean hasPurview(String code) {
        return FeatureSwitch.isEnabled(code);
    }
}
