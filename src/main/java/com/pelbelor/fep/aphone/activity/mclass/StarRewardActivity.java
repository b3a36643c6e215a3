package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The stars teachers gave a pupil (a screen only named here).
 */
public class StarRewardActivity extends NamedScreenActivity {

    public static void start(Context context, long uid) {
        // The content is the pupil's uid after a label.
        open(context, StarRewardActivity.class, "老师奖励的星星", "学生 " + uid);
    }
}
