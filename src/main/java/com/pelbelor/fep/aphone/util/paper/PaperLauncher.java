package com.pelbelor.fep.aphone.util.paper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.PlainScreenActivity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;

/**
 * The test paper screen, which this app only names: it shows the paper it is handed (its kind,
 * id and number, and the words' ids).
 */
public class PaperLauncher extends PlainScreenActivity {

    public static void launch(Activity activity, PaperEntity paper, String[] wordIds) {
        activity.startActivity(new Intent(activity, PaperLauncher.class)
                .putExtra("paper", paper).putExtra("word_ids", wordIds));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaperEntity paper = (PaperEntity) getIntent().getSerializableExtra("paper");
        String[] wordIds = getIntent().getStringArrayExtra("word_ids");
        show(R.string.exam, paper.type + " " + paper.id + " " + paper.value
                + (wordIds != null ? "\n" + TextUtils.join(", ", wordIds) : ""));
    }
}
