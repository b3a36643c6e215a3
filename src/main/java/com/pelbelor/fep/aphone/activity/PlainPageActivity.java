package com.pelbelor.fep.aphone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.db.LessonSentenceDao;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

/**
 * The page of a screen that the app only names (it is no part of this project): its title, back,
 * and what the caller handed it.
 */
public class PlainPageActivity extends AppBaseActivity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";

    protected static void open(Context context, Class<? extends PlainPageActivity> screen, String title, String text) {
        Intent intent = new Intent(context, screen);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    /** A spoken lesson as the page shows it: its id and its stored sentences. */
    protected static String lesson(int lessonId) {
        StringBuilder text = new StringBuilder("关卡 " + lessonId);
        for (LessonSentenceEntity sentence : LessonSentenceDao.getInstance().queryByLesson(lessonId)) {
            text.append('\n').append(sentence.english_text);
        }
        return text.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_page);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.tv_content)).setText(getIntent().getStringExtra(EXTRA_TEXT));
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
