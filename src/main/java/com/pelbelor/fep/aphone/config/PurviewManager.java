package com.pelbelor.fep.aphone.config;

/**
 * The user's purviews: the features bought, as {@link FeatureSwitch} keeps them.
 */
public class PurviewManager {

    public static boolean hasPurview(String code) {
        return FeatureSwitch.isEnabled(code);
    }

    /** The purview code of a course type that has no code of its own (an extended course). */
    public static String extendCourseCode(int courseType) {
        // Course type 7 gives "ZHL_EXTEND_COURSE_7".
        return "ZHL_EXTEND_COURSE_" + courseType;
    }
}
