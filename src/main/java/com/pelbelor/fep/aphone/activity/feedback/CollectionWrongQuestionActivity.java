package com.pelbelor.fep.aphone.activity.feedback;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;

/**
 * The wrong answers collected: a screen the app only names; it shows what it was opened with.
 */
public class CollectionWrongQuestionActivity extends NamedScreenActivity {

    public static void start(Context context) {
        // Opened with no content; only the title shows.
        open(context, CollectionWrongQuestionActivity.class, "错题本", null);
    }
}
