package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The test papers: a screen the app only names; it shows what it was opened with.
 */
public class PaperTestActicity extends NamedScreenActivity {

    /**
     * Takes nothing, so the screen shows only its title.
     */
    public static void start(Context context) {
        open(context, PaperTestActicity.class, "试卷测评", null);
    }
}
