/*
 * A WebView with a 3 dp progress bar child at its top, JavaScript and DOM storage turned on, and a
 * PageBridge exposed to pages as window.android. The WebViewClient passes the page title and the
 * page finish to the listener. The WebChromeClient drives the progress bar and starts the file
 * picker. Bridge calls come in off the main thread and are posted to a main-looper Handler before
 * they reach the listener. Both closing on a load error and the file picker need the activity from
 * setOnErrorExitActivity. That activity must pass its results to onActivityResult so the picked
 * files reach the page.
 */
package com.pelbelor.fep.aphone.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelbelor.fep.aphone.util.DensityUtils;

/**
 * The app's web view: a progress bar along its top; the page's title and end of loading, and its
 * calls to the app (window.android.setRightTitle(title, url), window.android.showOralTask()), go to
 * the listener. A file input opens the system's picker; a page that can't be loaded closes the
 * error-exit screen.
 */
public class ProgressWebView extends WebView {
    public interface ProgressWebViewListener {
        void onReceivedTitle(WebView view, String title);

        void onSetRightTitle(WebView view, String title, String url);

        void onShowOralTask();

        void onPageFinished(WebView view, String url);
    }

    /**
     * The activity's result must carry this request code for onActivityResult to hand it to the
     * page.
     */
    private static final int FILE_CHOOSER_CODE = 0x3F1;
    /**
     * JavascriptInterface methods run on a WebView thread, not the main one, so the bridge posts
     * its listener calls through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ProgressBar progressbar;
    private ProgressWebViewListener listener;
    private Activity errorExitActivity;
    private ValueCallback<Uri[]> fileCallback;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // WebView is an AbsoluteLayout, so the bar uses those layout params: full width, 3 dp
        // high, at x 0 and y 0.
        progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 3), 0, 0));
        addView(progressbar);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new PageBridge(), "android");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    // The title is read once the page finishes; both callbacks share the single
                    // null check, so without a listener neither is sent.
                    listener.onReceivedTitle(view, view.getTitle());
                    listener.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame error closes the screen, so a failed sub-resource such as an
                // image does not. Without an activity nothing happens.
                if (request.isForMainFrame() && errorExitActivity != null) {
                    Toast.makeText(getContext(), "页面加载失败", Toast.LENGTH_SHORT).show();
                    errorExitActivity.finish();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again, so each new load
                // brings it back.
                progressbar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressbar.setProgress(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // Returning false reports the request as not handled, so no picker opens and no
                // callback is kept.
                if (errorExitActivity == null) {
                    return false;
                }
                try {
                    errorExitActivity.startActivityForResult(params.createIntent(), FILE_CHOOSER_CODE);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                // The callback is kept only after the picker activity started; when none is found
                // it returns false first and the field stays unchanged.
                fileCallback = filePathCallback;
                return true;
            }
        });
    }

    /** The screen that holds this view: it closes when the page can't be loaded and takes the file picker's result. */
    public void setOnErrorExitActivity(Activity activity) {
        errorExitActivity = activity;
    }

    public void setProgressWebViewListener(ProgressWebViewListener listener) {
        this.listener = listener;
    }

    public ProgressBar getProgressbar() {
        return progressbar;
    }

    public void loadPage(String url) {
        loadUrl(url);
    }

    /** Runs the script ("javascript:" in front or not) in the page. */
    public void loadJavaScript(String script) {
        // The "javascript:" prefix is stripped before evaluateJavascript runs the script; its
        // result is discarded, since the callback is null.
        evaluateJavascript(script.startsWith("javascript:") ? script.substring("javascript:".length()) : script, null);
    }

    public void onStop() {
        stopLoading();
    }

    /**
     * Other request codes are ignored. parseResult turns the picker's answer into the URI array,
     * and the field is cleared so each callback answers once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_CODE && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    /** What the page may call, as window.android; each call reaches the listener on the main thread. */
    public class PageBridge {
        /**
         * Runs on a WebView thread; the listener is read only when the posted Runnable runs, so it
         * may change in between.
         */
        @JavascriptInterface
        public void setRightTitle(final String title, final String url) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSetRightTitle(ProgressWebView.this, title, url);
                    }
                }
            });
        }

        /**
         * Like setRightTitle, the call reaches the listener only later on the main thread and is
         * dropped when no listener is set.
         */
        @JavascriptInterface
        public void showOralTask() {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onShowOralTask();
                    }
                }
            });
        }
    }
}
