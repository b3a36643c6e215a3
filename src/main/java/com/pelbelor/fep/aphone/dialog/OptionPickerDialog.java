/*
 * Reads the list, the type and the selected name from its arguments on every call, so names() and
 * onPicked() index the same list. The picked object itself, an edition or an exercise book, is
 * posted together with the type.
 */
package com.pelbelor.fep.aphone.dialog;

import android.os.Bundle;

import com.pelbelor.fep.aphone.entity.PublishExerciseEntity;
import com.pelbelor.fep.aphone.event.OptionSelectedEvent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Picks an edition (type 1) from the list, or an exercise book (type 2) of the list's first
 * edition, and posts it as OptionSelectedEvent.
 */
public class OptionPickerDialog extends PickerDialog {

    public static OptionPickerDialog newInstance(ArrayList<PublishExerciseEntity> publishList, int type, String selectedName) {
        OptionPickerDialog dialog = new OptionPickerDialog();
        Bundle args = new Bundle();
        args.putSerializable("list", publishList);
        args.putInt("type", type);
        args.putString("selected", selectedName);
        dialog.setArguments(args);
        return dialog;
    }

    private int type() {
        return getArguments().getInt("type");
    }

    @SuppressWarnings("unchecked")
    private List<?> options() {
        ArrayList<PublishExerciseEntity> list = (ArrayList<PublishExerciseEntity>) getArguments().getSerializable("list");
        if (type() == 1) {
            return list;
        }
        // An empty list, a null first entry or a null book list all yield no options rather than
        // an exception.
        List<?> books = list.isEmpty() || list.get(0) == null ? null : list.get(0).exercise_book_list;
        return books != null ? books : new ArrayList<>();
    }

    @Override
    protected String title() {
        return type() == 1 ? "选择教材版本" : "选择练习册";
    }

    @Override
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object option : options()) {
            // Type 1 holds PublishExerciseEntity items and the other type holds ExerciseBookInfo
            // items; the instanceof check picks the matching name field.
            names.add(option instanceof PublishExerciseEntity ? ((PublishExerciseEntity) option).publish_name
                    : ((PublishExerciseEntity.ExerciseBookInfo) option).exercise_name);
        }
        return names;
    }

    @Override
    protected boolean isCurrent(int index) {
        // Compared by name; when the selected name is null, no option is marked.
        return names().get(index).equals(getArguments().getString("selected"));
    }

    @Override
    protected void onPicked(int index) {
        // Posts the entity at the index, not its name.
        EventBus.getDefault().post(new OptionSelectedEvent(type(), options().get(index)));
    }
}
