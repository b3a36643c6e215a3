package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * 选择班级: a screen the app only names.
 */
public class ChooseClassActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, ChooseClassActivity.class, "选择班级", null);
    }
}
