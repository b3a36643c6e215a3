package com.pelbelor.fep.aphone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;

/**
 * The base of the screens the app only names (they are no part of it here): a title, back, and
 * what the caller handed the screen.
 */
public class NamedScreenActivity extends AppBaseActivity {

    protected static void open(Context context, Class<? extends NamedScreenActivity> screen, String title, String content) {
        context.startActivity(new Intent(context, screen).putExtra("title", title).putExtra("content", content)
                .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.named_screen_activity);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_content)).setText(getIntent().getStringExtra("content"));
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
