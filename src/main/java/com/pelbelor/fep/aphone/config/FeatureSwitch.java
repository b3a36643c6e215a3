/*
 * Keeps the server's list of enabled feature codes in PrefKeys and answers membership checks.
 * update replaces the whole stored list, and a null list stores an empty one, so every feature
 * reads as off. isEnabled reads the stored list on each call and compares by equals, so a code
 * must be asked for in its string form.
 */
package com.pelbelor.fep.aphone.config;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.util.PrefKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * The features the server turns on for the user's grade and volume (request 61), kept across
 * restarts.
 */
public class FeatureSwitch {
    private static final String FEATURE_SWITCH_KEY = "KEY_FEATURE_SWITCH";

    public static void update(List switches) {
        ArrayList<String> codes = new ArrayList<>();
        if (switches != null) {
            for (Object code : switches) {
                // String.valueOf turns a number 7 into "7" and a null element into "null".
                codes.add(String.valueOf(code));
            }
        }
        PrefKeys.saveObject(OwnApplicationLike.getOauthApplicationContext(), FEATURE_SWITCH_KEY, codes);
    }

    public static boolean isEnabled(String code) {
        Object codes = PrefKeys.readObject(OwnApplicationLike.getOauthApplicationContext(), FEATURE_SWITCH_KEY);
        // If nothing is stored, or the stored value is not a list, the result is false.
        return codes instanceof List && ((List) codes).contains(code);
    }
}
