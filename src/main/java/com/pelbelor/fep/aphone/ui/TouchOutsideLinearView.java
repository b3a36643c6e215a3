package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose touches all go to one child, also those beside it: a pager narrower than
 * the screen can then be swiped from the margins where the neighbouring cards show.
 */
public class TouchOutsideLinearView extends LinearLayout {
    private View view;

    public TouchOutsideLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (view == null) {
            return super.dispatchTouchEvent(event);
        }
        event.offsetLocation(getScrollX() - view.getLeft(), getScrollY() - view.getTop());
        boolean handled = view.dispatchTouchEvent(event);
        event.offsetLocation(view.getLeft() - getScrollX(), view.getTop() - getScrollY());
        return handled;
    }
}
