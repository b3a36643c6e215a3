package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;

/**
 * A one-time guide laid over the screen; a tap closes it. Each guide shows once per key.
 */
public class GuideOverlay {
    private static final String TRANSLATE_GUIDE = "TRANSLATE_GUIDE";

    /** The guide to translation. */
    public static void show(Activity activity, ViewGroup decor) {
        showGuide(activity, decor, TRANSLATE_GUIDE);
    }

    public static void dismiss(Activity activity, ViewGroup decor) {
        View overlay = decor.findViewById(R.id.guide_overlay);
        if (overlay != null) {
            decor.removeView(overlay);
        }
    }

    public static void showGuide(final Activity activity, final ViewGroup decor, String key) {
        String prefKey = "KEY_GUIDE_" + key;
        if (PrefKeys.getBoolean(activity, prefKey, false)) {
            return;
        }
        PrefKeys.putBoolean(activity, prefKey, true);
        showAgain(activity, decor, key);
    }

    /** Shows the guide also when it was shown before. */
    public static void showAgain(final Activity activity, final ViewGroup decor, String key) {
        dismiss(activity, decor);
        TextView overlay = new TextView(activity);
        overlay.setId(R.id.guide_overlay);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(activity.getResources().getColor(R.color.guide_background));
        overlay.setTextColor(activity.getResources().getColor(R.color.white));
        overlay.setTextSize(18);
        overlay.setText(TRANSLATE_GUIDE.equals(key) ? R.string.guide_translate : R.string.guide_recite);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(activity, decor);
            }
        });
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
