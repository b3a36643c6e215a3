package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The guide laid over a homework screen (GuideOverlay): shown, shown once, or taken away.
 */
public class EmptyViewUtil {
    private static final String HOMEWORK_GUIDE = "HOMEWORK_RECITE_GUIDE";

    public static void showGuideMask(Activity activity, ViewGroup decor) {
        // Shows the recite guide whatever the saved flag says, unlike showGuideMaskOnce.
        GuideOverlay.showAgain(activity, decor, HOMEWORK_GUIDE);
    }

    public static void showGuideMaskOnce(Activity activity, ViewGroup decor) {
        GuideOverlay.showGuide(activity, decor, HOMEWORK_GUIDE);
    }

    /**
     * Removes the guide overlay, whatever key it was shown for.
     */
    public static void hideEmptyView(Activity activity, ViewGroup decor) {
        GuideOverlay.dismiss(activity, decor);
    }
}
