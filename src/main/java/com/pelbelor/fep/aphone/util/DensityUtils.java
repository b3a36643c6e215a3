package com.pelbelor.fep.aphone.util;

import android.content.Context;

/**
 * Sizes and screen helpers.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
