package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for JPush's client API (the push service can't be had here): init makes no connection;
 * the broadcasts the service would send to the app carry these actions and extras; setAlias answers
 * its callback on the main thread as the service does, refusing an alias JPush refuses.
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final int MAX_ALIAS_LENGTH = 40;

    public static void init(Context context) {
    }

    /** Sets the device's alias ("" removes it) and answers with 0, or 6003 for an alias over 40 characters. */
    public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
        // Only the length is checked; JPush also refuses, with 6003, aliases holding characters it
        // does not allow.
        final int code = newAlias != null && newAlias.length() <= MAX_ALIAS_LENGTH ? 0 : 6003;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.gotResult(code, newAlias, null);
                }
            }
        });
    }
}
