/*
 * Initializes the JPush push library again each time this broadcast arrives, and skips the call
 * when no context is supplied.
 */
package com.pelbelor.fep.aphone.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            JPushInterface.init(context);
        }
    }
}
