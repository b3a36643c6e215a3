package com.pelbelor.fep.aphone.activity.recharge;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * 充值: a screen the app only names.
 */
public class RechargeMoneyActivity extends NamedScreenActivity {

    /**
     * Opens the screen with its title and nothing else to show.
     */
    public static void start(Context context) {
        open(context, RechargeMoneyActivity.class, "充值", null);
    }
}
