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
 * A full-page loading view with a message, which also tells of an empty result or an error; a tap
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
        show(true, message);
    }

    /** Goes away when the list has items; otherwise tells that it is empty. */
    public void showResult(List<?> list, String emptyText) {
        if (list != null && !list.isEmpty()) {
            hideLoading();
        } else {
            show(false, emptyText);
        }
    }

    private void show(boolean loading, String message) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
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
