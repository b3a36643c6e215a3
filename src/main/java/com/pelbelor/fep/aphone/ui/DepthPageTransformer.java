package com.pelbelor.fep.aphone.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Cards in depth: the card in view is whole; the cards beside it stand back, smaller and paler,
 * the further they are from the middle.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.6f;

    @Override
    public void transformPage(View page, float position) {
        // Pages further than one page away look the same as those one away. At position 0.5: scale
        // 0.925, alpha 0.8.
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
