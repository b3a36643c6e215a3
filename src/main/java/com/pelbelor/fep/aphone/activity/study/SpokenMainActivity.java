package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The spoken-English course: a screen the app only names; it shows what it was opened with.
 */
public class SpokenMainActivity extends NamedScreenActivity {

    /**
     * All four ids become one line: "grade_id 3, volume_id 1, book_type 2, source_id 5".
     */
    public static void start(Context context, int gradeId, int volumeId, int bookType, int sourceId) {
        open(context, SpokenMainActivity.class, "口语训练", "grade_id " + gradeId + ", volume_id " + volumeId + ", book_type " + bookType + ", source_id " + sourceId);
    }
}
