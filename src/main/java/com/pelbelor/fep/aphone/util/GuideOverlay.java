package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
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
        // Every overlay gets this fixed id, so there is at most one per decor.
        View overlay = decor.findViewById(R.id.guide_overlay);
        if (overlay != null) {
            decor.removeView(overlay);
        }
    }

    public static void showGuide(final Activity activity, final ViewGroup decor, String key) {
        showOnce(activity, decor, key);
    }

    /** The guide to turning the pages, in the middle of the screen as the params ask. */
    public static void showPageGuide(Activity activity, ViewGroup decor, RelativeLayout.LayoutParams params) {
        TextView overlay = showOnce(activity, decor, "PAGE_GUIDE");
        if (overlay != null) {
            // overlay is null when this guide was shown before, and then nothing changes.
            overlay.setText(R.string.guide_page);
        }
    }

    /** The guide to the lesson header's start button, its text from x (px) across. */
    public static void showHeaderGuide(Activity activity, ViewGroup decor, int x) {
        TextView overlay = showOnce(activity, decor, "HEADER_GUIDE");
        if (overlay != null) {
            overlay.setText(R.string.guide_header);
            overlay.setGravity(Gravity.TOP | Gravity.LEFT);
            // A negative x is clamped to 0. The text starts 56 dp below the top.
            overlay.setPadding(Math.max(x, 0), DensityUtils.dp2px(activity, 56), 0, 0);
        }
    }

    /** The overlay of that key, the first time only (null after). */
    private static TextView showOnce(final Activity activity, final ViewGroup decor, String key) {
        String prefKey = "KEY_GUIDE_" + key;
        if (PrefKeys.getBoolean(activity, prefKey, false)) {
            return null;
        }
        // The flag is saved before the overlay shows, so the guide counts as shown even if it is
        // never tapped.
        PrefKeys.putBoolean(activity, prefKey, true);
        return showAgain(activity, decor, key);
    }

    /** Shows the guide also when it was shown before. */
    public static TextView showAgain(final Activity activity, final ViewGroup decor, String key) {
        // Any earlier overlay is removed first, so two never stack.
        dismiss(activity, decor);
        TextView overlay = new TextView(activity);
        overlay.setId(R.id.guide_overlay);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(activity.getResources().getColor(R.color.guide_background));
        overlay.setTextColor(activity.getResources().getColor(R.color.white));
        overlay.setTextSize(18);
        // Only the translate key has its own text. Every other key gets the recite text, which the
        // page and header guides then replace.
        overlay.setText(TRANSLATE_GUIDE.equals(key) ? R.string.guide_translate : R.string.guide_recite);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(activity, decor);
            }
        });
        // Added last to the decor, so it lies above the screen's content and takes its taps.
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }
}
