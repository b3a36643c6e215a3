package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Qiyu's service chat screen (the service can't be had here): its title and where it
 * was opened from; no staff answers.
 */
public class ServiceActivity extends Activity {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_SOURCE = "source";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        TextView source = new TextView(this);
        source.setText(getIntent().getStringExtra(EXTRA_SOURCE));
        layout.addView(title);
        layout.addView(source);
        setContentView(layout);
    }
}
