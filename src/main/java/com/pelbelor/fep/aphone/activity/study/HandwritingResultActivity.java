/*
 * Shows the handwriting score handed in through the intent and reports the user's choice over the
 * EventBus rather than as an activity result. "Again" posts HandwritingResultEvent(1). "Done"
 * posts HandwritingResultEvent(2); when the screen was opened as homework, a HomeworkEvent with
 * the homework id and score is posted first. Each click on back, again or done ends the screen.
 * Only current subscribers receive a plain EventBus post, so listeners must be registered while
 * this screen is up.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.entity.HandwritingScoreEntity;
import com.pelbelor.fep.aphone.event.HandwritingResultEvent;
import com.pelbelor.fep.aphone.event.HomeworkEvent;

import de.greenrobot.event.EventBus;

/**
 * The result page of writing words by hand, which this app only names: it shows the score it is
 * handed; "again" writes the words again, "done" ends (a homework's part is then done).
 */
public class HandwritingResultActivity extends AppBaseActivity {
    /**
     * Kept so that onClick can read homework_id and score when a homework is finished.
     */
    private HandwritingScoreEntity score;

    /**
     * The "score" and "homework" extras are read back in onCreate and onClick.
     */
    public static void start(Context context, HandwritingScoreEntity score, boolean isHomework) {
        context.startActivity(new Intent(context, HandwritingResultActivity.class)
                .putExtra("score", score).putExtra("homework", isHomework));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        score = (HandwritingScoreEntity) getIntent().getSerializableExtra("score");
        setContentView(R.layout.handwriting_result_activity);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.handwriting_result);
        ((TextView) findViewById(R.id.tv_content)).setText(getString(R.string.handwriting_score, score.score, score.right_count, score.wrong_count));
        // All three views share one listener; back matches neither branch in onClick and only
        // finishes.
        for (int id : new int[]{R.id.tv_back, R.id.btn_again, R.id.btn_done}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_again) {
            // In this class, 1 is the code posted for "again" and 2 the code posted for "done".
            EventBus.getDefault().post(new HandwritingResultEvent(1));
        } else if (v.getId() == R.id.btn_done) {
            // The default is false, so without the extra no homework event is posted.
            if (getIntent().getBooleanExtra("homework", false)) {
                EventBus.getDefault().post(new HomeworkEvent(HomeworkEvent.Type.Homework_write, score.homework_id, score.score));
            }
            EventBus.getDefault().post(new HandwritingResultEvent(2));
        }
        // Runs after either branch and for back as well, so every handled click closes the screen.
        finish();
    }
}
