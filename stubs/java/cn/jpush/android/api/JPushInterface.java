package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for JPush's client API (the push service can't be had here): init makes no connection.
 */
public class JPushInterface {

    public static void init(Context context) {
    }
}
