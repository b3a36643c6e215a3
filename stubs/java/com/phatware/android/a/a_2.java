package com.phatware.android.a;

import android.content.Context;

/**
 * Stands in for PhatWare's per-screen setup, taken on each resume: the handwriting engine (b_2)
 * is started again if a screen stopped it.
 */
public class a_2 {

    public static void a(Context context) {
        b_2.a(context);
    }
}
