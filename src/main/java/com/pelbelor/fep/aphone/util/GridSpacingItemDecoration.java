package com.pelbelor.fep.aphone.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int spanCount;

    /**
     * Spacing alone: a single column, each item spaced below.
     */
    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
        this.spanCount = 1;
    }

    public GridSpacingItemDecoration(int spacing, int spanCount) {
        this.spanCount = spanCount;
        // Rounds spacing up to the next multiple of spanCount, e.g. 10 and 3 give 12. A multiple
        // still grows, 9 and 3 give 12.
        this.spacing = spanCount - spacing % spanCount + spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = spacing;
        // 得到当前item 的位置
        int position = parent.getChildLayoutPosition(view);
        // Edge columns get their full share on the inner side only. Middle columns split it, e.g.
        // 12 spacing and 3 spans gives 8 on the first and last columns and 4 on each side of the
        // middle one.
        if (position % spanCount == 0) {
            outRect.right = (spanCount - 1) * spacing / spanCount;
        } else if (position % spanCount == spanCount - 1) {
            outRect.left = (spanCount - 1) * spacing / spanCount;
        } else {
            outRect.left = spacing / spanCount;
            outRect.right = spacing / spanCount;
        }
    }

}
