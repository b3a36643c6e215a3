package com.pelbelor.fep.aphone.util.paper;

import android.app.Activity;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;

import java.util.Arrays;

/**
 * Opens a test paper (a screen the app only names: the paper test screen shows what it was handed).
 */
public class PaperLauncher {

    public static void launch(Activity activity, PaperEntity paper, String[] wordIds) {
        // The screen gets one summary string: type, id, value and, when given, the word ids, e.g.
        // ", words [a, b]".
        NamedScreenActivity.open(activity, PaperTestActicity.class, "试卷测评",
                paper.type + ", id " + paper.id + ", " + paper.value + (wordIds != null ? ", words " + Arrays.toString(wordIds) : ""));
    }
}
