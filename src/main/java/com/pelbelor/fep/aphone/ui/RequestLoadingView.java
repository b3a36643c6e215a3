package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A full-page loading view with a message; a tap while it shows asks the listener to load again.
 */
public class RequestLoadingView extends LinearLayout implements View.OnClickListener {

    public interface LoadingListener {
        void onReload();
    }

    private final ProgressBar progressBar;
    private final TextView messageText;
    private LoadingListener listener;

    public RequestLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        progressBar = new ProgressBar(context);
        addView(progressBar);
        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        addView(messageText);
        setOnClickListener(this);
        setVisibility(GONE);
    }

    public void setOnReloadListener(LoadingListener listener) {
        this.listener = listener;
    }

    public void showLoading(String message) {
        progressBar.setVisibility(VISIBLE);
        messageText.setText(message);
        setVisibility(VISIBLE);
    }

    /** The failure's message, with no progress; a tap loads again. */
    public void showError(String message) {
        progressBar.setVisibility(GONE);
        messageText.setText(message + "，点击重试");
        setVisibility(VISIBLE);
    }

    public void hideLoading() {
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onReload();
        }
    }
}
