package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;

/**
 * A spoken lesson against the user's own last result (a screen only named here).
 */
public class SpokenChallengeSelfActivity extends NamedScreenActivity {

    /**
     * Only the lesson's id is passed on; a null lesson throws here.
     */
    public static void start(Context context, LessonEntity lesson) {
        open(context, SpokenChallengeSelfActivity.class, "挑战自己", lesson(lesson.lesson_id));
    }
}
