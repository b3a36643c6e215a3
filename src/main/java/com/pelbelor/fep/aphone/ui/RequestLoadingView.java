package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * A full-page loading view with a message (loading, an error, or that there is nothing); a tap
 * while it shows asks the listener to load again.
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
        show(message, true);
    }

    /** The failure's message, with no progress; a tap loads again. */
    public void showError(String message) {
        show(message + "，点击重试", false);
    }

    /** Hides the view once there is something to show; otherwise it tells that there is nothing. */
    public void showResult(List<?> result, String emptyMessage) {
        if (result == null || result.isEmpty()) {
            show(emptyMessage, false);
        } else {
            hideLoading();
        }
    }

    private void show(String message, boolean loading) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        messageText.setText(message);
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
