/*
 * Shows an introduction screen for the scoring system, with a back control and a button that opens
 * the pay center page in a web view. onCreate inflates the layout and binds the annotated views
 * through xUtils injection. It then wires the click listeners and sets the title; both steps use
 * the injected fields, so injection must come first.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.ui.normal.TextView;

import zhl.common.base.BaseRequestActivity;

/**
 * 专业评分系统
 */
public class AudioScoreIntroductionActivity extends BaseRequestActivity {

    /**
     * Filled by ViewUtils.inject from the layout id; null until injection runs.
     */
    @ViewInject(R.id.tv_back)
    TextView backText;
    @ViewInject(R.id.tv_title)
    TextView titleText;
    @ViewInject(R.id.btn_open_vip)
    Button openVipButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, AudioScoreIntroductionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_score_introduction);
        // Needs setContentView first so the ids resolve in the inflated layout.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        // Both views report to onClick, which dispatches on the view id.
        backText.setOnClickListener(this);
        openVipButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        titleText.setText(getString(R.string.specialty_scoring_system));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_open_vip:
                // Opens the pay center URL from AppConfig in the shared web view screen.
                CommonWebViewActivity.start(this, AppConfig.getPayCenterUrl(), true);
                break;
        }
    }
}
