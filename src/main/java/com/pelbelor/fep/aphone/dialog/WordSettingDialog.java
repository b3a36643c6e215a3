/*
 * Lists the units of the logged-in user's book, loaded from UnitDbManager by grade, volume and
 * business id. It marks the unit whose id was passed in and posts the picked unit's id.
 */
package com.pelbelor.fep.aphone.dialog;

import android.os.Bundle;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.db.UnitDbManager;
import com.pelbelor.fep.aphone.entity.BookUnitEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.UnitChangeEvent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Picks a unit of the user's book (as stored) for its words, and posts it as UnitChangeEvent.
 */
public class WordSettingDialog extends PickerDialog {
    /**
     * Null until units() first runs.
     */
    private List<BookUnitEntity> units;

    public static WordSettingDialog newInstance(int unitId) {
        WordSettingDialog dialog = new WordSettingDialog();
        Bundle args = new Bundle();
        args.putInt("unit_id", unitId);
        dialog.setArguments(args);
        return dialog;
    }

    private List<BookUnitEntity> units() {
        // Loaded on first use and then cached, so names(), isCurrent() and onPicked() all index
        // the same list. getUserInfo() must return a user at this point.
        if (units == null) {
            UserEntity user = OwnApplicationLike.getUserInfo();
            units = UnitDbManager.getInstance().getUnits(user.grade_id, user.volume, user.business_id);
        }
        return units;
    }

    @Override
    protected String title() {
        return "选择单元";
    }

    @Override
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (BookUnitEntity unit : units()) {
            names.add(unit.unit_name);
        }
        return names;
    }

    @Override
    protected boolean isCurrent(int index) {
        // Matched by id, not by name or position.
        return units().get(index).unit_id == getArguments().getInt("unit_id");
    }

    @Override
    protected void onPicked(int index) {
        EventBus.getDefault().post(new UnitChangeEvent(units().get(index).unit_id));
    }
}
