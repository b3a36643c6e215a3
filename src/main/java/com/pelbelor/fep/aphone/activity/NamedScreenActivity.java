package com.pelbelor.fep.aphone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.db.LessonSentenceDao;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

/**
 * The base of the screens that the app's code only names (they are no part of this project): a
 * title, back, and what the caller handed the screen.
 */
public class NamedScreenActivity extends AppBaseActivity {
    /**
     * Both extras may be absent; the screen then shows empty text.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    /** Opens the screen with its title and what it was handed. */
    public static void open(Context context, Class<? extends NamedScreenActivity> screen, String title, String content) {
        // A null content leaves the content view empty.
        context.startActivity(intent(context, screen).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_CONTENT, content));
    }

    /** An intent for the screen; in a new task when the context is no activity (e.g. a receiver's). */
    protected static Intent intent(Context context, Class<? extends NamedScreenActivity> screen) {
        Intent intent = new Intent(context, screen);
        if (!(context instanceof Activity)) {
            // Android refuses to start an activity from a non-activity context without this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** A spoken lesson as the screen shows it: its id and its stored sentences. */
    protected static String lesson(int lessonId) {
        // Queries the database on the calling thread; a lesson with no stored sentences shows only
        // its heading line.
        StringBuilder text = new StringBuilder("关卡 " + lessonId);
        for (LessonSentenceEntity sentence : LessonSentenceDao.getInstance().queryByLesson(lessonId)) {
            text.append('\n').append(sentence.english_text);
        }
        return text.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.named_screen_activity);
        // Back only finishes this screen.
        findViewById(R.id.tv_back).setOnClickListener(this);
        show(getIntent().getStringExtra(EXTRA_TITLE), getIntent().getStringExtra(EXTRA_CONTENT));
    }

    /**
     * Protected so subclasses can show something other than the intent's extras.
     */
    protected void show(String title, String content) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_content)).setText(content);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        }
    }
}
