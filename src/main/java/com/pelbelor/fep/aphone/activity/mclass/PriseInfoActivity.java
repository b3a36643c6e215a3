package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * Who praised a pupil (a screen only named here).
 */
public class PriseInfoActivity extends NamedScreenActivity {

    public static void start(Context context, long uid) {
        // The content is the pupil's uid after a label.
        open(context, PriseInfoActivity.class, "点赞", "学生 " + uid);
    }
}
