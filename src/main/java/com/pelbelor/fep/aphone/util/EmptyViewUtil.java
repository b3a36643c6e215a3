package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The overlays of the homework screens, as GuideOverlay lays them: the recitation guide, and
 * taking an overlay away once the page shows its content.
 */
public class EmptyViewUtil {
    private static final String RECITE_GUIDE = "HOMEWORK_RECITE";

    /** The recitation guide, shown again even if it was shown before. */
    public static void showGuideMask(Activity activity, ViewGroup decor) {
        PrefKeys.putBoolean(activity, "KEY_GUIDE_" + RECITE_GUIDE, false);
        showGuideMaskOnce(activity, decor);
    }

    /** The recitation guide, the first time only. */
    public static void showGuideMaskOnce(Activity activity, ViewGroup decor) {
        GuideOverlay.showGuide(activity, decor, RECITE_GUIDE);
    }

    public static void hideHomeworkEmptyView(Activity activity, ViewGroup decor) {
        GuideOverlay.dismiss(activity, decor);
    }

    public static void hideEmptyView(Activity activity, ViewGroup decor) {
        GuideOverlay.dismiss(activity, decor);
    }
}
