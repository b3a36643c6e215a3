package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * Practising a spoken lesson (a screen only named here).
 */
public class SpokenPracticeActivity extends NamedScreenActivity {

    /**
     * Only the lesson id is passed on, as lesson() turns it to text.
     */
    public static void start(Context context, int lessonId) {
        open(context, SpokenPracticeActivity.class, "口语练习", lesson(lessonId));
    }
}
