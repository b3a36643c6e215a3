package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The tutoring class: a screen the app only names.
 */
public class InterventionClassActivity extends NamedScreenActivity {

    public static void start(Context context, String className) {
        // The class name is the title; there is no content.
        open(context, InterventionClassActivity.class, className, null);
    }
}
