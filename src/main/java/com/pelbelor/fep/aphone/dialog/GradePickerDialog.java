/*
 * Lists both volumes of every grade in order and posts the chosen grade and volume as a
 * GradeSelectedEvent.
 */
package com.pelbelor.fep.aphone.dialog;

import android.os.Bundle;

import com.pelbelor.fep.aphone.event.GradeSelectedEvent;
import com.pelbelor.fep.aphone.util.GradeUtil;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Picks a grade and volume (三年级上册 …) and posts it as GradeSelectedEvent.
 */
public class GradePickerDialog extends PickerDialog {

    public static GradePickerDialog newInstance(int grade, int volume) {
        GradePickerDialog dialog = new GradePickerDialog();
        Bundle args = new Bundle();
        args.putInt("grade", grade);
        args.putInt("volume", volume);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected String title() {
        return "选择课本";
    }

    @Override
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        // Two entries per grade: index i maps to grade i / 2 + 1 and volume i % 2 + 1, so index 5
        // is grade 3, volume 2.
        for (int i = 0; i < GradeUtil.GRADE_COUNT * 2; i++) {
            names.add(GradeUtil.getBookName(i / 2 + 1, i % 2 + 1));
        }
        return names;
    }

    @Override
    protected boolean isCurrent(int index) {
        // Marked when the index maps back to the grade and volume passed to newInstance.
        return getArguments().getInt("grade") == index / 2 + 1 && getArguments().getInt("volume") == index % 2 + 1;
    }

    @Override
    protected void onPicked(int index) {
        // Uses the same index mapping as names().
        EventBus.getDefault().post(new GradeSelectedEvent(index / 2 + 1, index % 2 + 1));
    }
}
