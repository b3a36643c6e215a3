package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;

/**
 * A PK of a spoken lesson against another pupil (a screen only named here).
 */
public class SpokenPkActivity extends NamedScreenActivity {

    /**
     * pkType is not passed on; the text is the opponent line, then the lesson line.
     */
    public static void start(Context context, long pkId, LessonEntity lesson, int pkType) {
        open(context, SpokenPkActivity.class, "口语PK", "对手 " + pkId + "\n" + lesson(lesson.lesson_id));
    }
}
