package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The header of a lesson screen: a start button for each round of the text (its read_count, at
 * least one). A done round (an item set with the data: a ReadTextEntity, or its score) shows its
 * score; a running round's button is off until it stops.
 */
public class LessonHeaderBar extends LinearLayout {

    /** A round's start button was tapped (its index). */
    public interface OnStartButtonClickListener {
        void onStartButtonClick(int index);
    }

    /**
     * Per round: a ReadTextEntity, a score, or null for a round not yet done.
     */
    private List<?> items = new ArrayList<>();
    private ReadTextEntity text;
    private OnStartButtonClickListener listener;

    public LessonHeaderBar(Context context) {
        super(context);
    }

    public LessonHeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the data only; call refresh() to rebuild the buttons.
     */
    public void setData(List<?> doneItems, ReadTextEntity readText) {
        items = doneItems != null ? doneItems : new ArrayList<>();
        text = readText;
    }

    public void setOnStartButtonClickListener(OnStartButtonClickListener listener) {
        this.listener = listener;
    }

    /** Builds the buttons from the data. */
    public void refresh() {
        removeAllViews();
        // Buttons = the largest of 1, the done items and read_count. Two done items with
        // read_count 3 give 3 buttons; no items and no text give 1.
        int count = Math.max(Math.max(1, items.size()), text != null ? text.read_count : 0);
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setTextColor(getResources().getColor(R.color.white));
            button.setBackgroundResource(R.drawable.btn_save_background);
            // The same 8dp also serves as the left margin between buttons.
            int padding = DensityUtils.dp2px(getContext(), 8);
            button.setPadding(padding, padding / 2, padding, padding / 2);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStartButtonClick(index);
                    }
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = padding;
            addView(button, params);
            showStopped(index);
        }
    }

    /** The round's button while it runs: off. */
    public void disableButton(int index) {
        // An index with no button is ignored.
        TextView button = button(index);
        if (button != null) {
            button.setEnabled(false);
            button.setText(R.string.header_running);
        }
    }

    /** The round's button once it stops: on again, with the round's score if it is done. */
    public void enableButton(int index) {
        showStopped(index);
    }

    public void setCurrentIndex(int index) {
        // An index outside the buttons leaves none selected.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    /** Where the first button is on the screen. */
    public int[] getFirstButtonLocation() {
        int[] location = new int[2];
        (getChildCount() > 0 ? getChildAt(0) : this).getLocationOnScreen(location);
        return location;
    }

    private TextView button(int index) {
        return index >= 0 && index < getChildCount() ? (TextView) getChildAt(index) : null;
    }

    private void showStopped(int index) {
        TextView button = button(index);
        if (button == null) {
            return;
        }
        button.setEnabled(true);
        Object item = index < items.size() ? items.get(index) : null;
        // A ReadTextEntity shows its score divided by 100; any other item shows as it is.
        Object score = item instanceof ReadTextEntity ? ((ReadTextEntity) item).score / 100 : item;
        // Round labels count from 1, so index 0 reads as round 1.
        button.setText(score != null ? getResources().getString(R.string.header_score, index + 1, score)
                : getResources().getString(R.string.header_start, index + 1));
    }
}
