package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.BaseActivity;

/**
 * The past homework: a screen the first commit only names (the homework list and the "me" page
 * open it); it shows its title and goes back.
 */
public class HomeworkHistoryActivity extends BaseActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, HomeworkHistoryActivity.class));
    }

    public static void start(Context context) {
        launch(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView back = new TextView(this);
        back.setId(R.id.tv_back);
        back.setText(R.string.back);
        back.setPadding(24, 24, 24, 24);
        back.setOnClickListener(this);
        TextView title = new TextView(this);
        title.setText("历史作业");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        layout.addView(back);
        layout.addView(title);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
