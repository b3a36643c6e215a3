package com.pelbelor.fep.aphone.activity;

import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;

/**
 * The base of the screens this app only names: a title with back, and the text they are handed.
 */
public class PlainScreenActivity extends AppBaseActivity {

    protected void show(int title, CharSequence content) {
        setContentView(R.layout.plain_screen);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_content)).setText(content);
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
