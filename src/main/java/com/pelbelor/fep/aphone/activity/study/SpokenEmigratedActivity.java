package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The challenge of a spoken lesson (a screen only named here).
 */
public class SpokenEmigratedActivity extends NamedScreenActivity {

    /**
     * Only the lesson id is passed on, as lesson() turns it to text.
     */
    public static void start(Context context, int lessonId) {
        open(context, SpokenEmigratedActivity.class, "口语闯关", lesson(lessonId));
    }
}
