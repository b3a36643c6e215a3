package com.umeng.b;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for UMeng's analytics (com.umeng.b.a_2, its custom-event call), a service that can't be
 * had here: the event with its one key and value goes to the log.
 */
public class a_2 {

    public static void a(Context context, String eventId, String key, String value) {
        Log.i("UMeng", eventId + " {" + key + ": " + value + "}");
    }
}
