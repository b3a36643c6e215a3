package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The parts of a unit: a screen the app only names; it shows what it was opened with.
 */
public class UnitPartListActivity extends NamedScreenActivity {

    public static void start(Context context, int sourceId) {
        // Only the source id reaches the screen, as text.
        open(context, UnitPartListActivity.class, "单元练习", "source_id " + sourceId);
    }
}
