/*
 * Wraps every request callback in a ScreenCallback, so an answer reaches the screen only while it
 * is alive and, for executeLoadingCanStop, only if the user has not backed out of the loading
 * dialog. One ProgressDialog is created on first use and reused by every show, and none is shown
 * after onDestroy. Subclasses fill in the init hooks and onClick.
 */
package zhl.common.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import zhl.common.request.CachePolicy;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

/**
 * The base of the app's screens: requests whose answers reach the screen only while it lives, a
 * loading dialog, toasts, a main-thread handler, a click listener and the init hooks.
 */
public class BaseRequestActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Both fields are set to this screen in onCreate and are null before it runs.
     */
    protected Activity hostActivity;
    protected Context context;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog loadingDialog;
    /**
     * Set in onDestroy and read by showLoadingDialog and ScreenCallback. Both run on the main
     * thread because RequestExecutor posts its answers there.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        context = this;
    }

    public void initComponentValue() {
    }

    public void initComponentEvent() {
    }

    @Override
    public void onClick(View v) {
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void toast(int resId) {
        toast(getString(resId));
    }

    public void showLoadingDialog() {
        showLoadingDialog("加载中...");
    }

    public void showLoadingDialog(String message) {
        showLoadingDialog(message, false, null);
    }

    /**
     * Each call resets the message, cancelable flag and cancel listener on the shared dialog. A
     * plain show after executeLoadingCanStop therefore turns back-key cancel off and clears the
     * old listener.
     */
    private void showLoadingDialog(String message, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
        if (destroyed) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        // Touches outside never cancel the dialog; only the back key does, and only when
        // cancelable is true.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(onCancel);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        // Can be called when no dialog was ever made or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void execute(RequestInfo request, RequestCallback callback) {
        // loading is false, so this answer never touches the dialog.
        RequestExecutor.execute(request, new ScreenCallback(callback, false));
    }

    public void execute(RequestInfo request, RequestCallback callback, CachePolicy policy) {
        RequestExecutor.execute(request, new ScreenCallback(callback, false), policy);
    }

    /**
     * Shows the loading dialog until the answer comes; the back key closes it and drops the answer.
     */
    public void executeLoadingCanStop(RequestInfo request, RequestCallback callback) {
        final ScreenCallback screenCallback = new ScreenCallback(callback, true);
        showLoadingDialog("加载中...", true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The request keeps running; only its answer is dropped when it arrives.
                screenCallback.stopped = true;
            }
        });
        RequestExecutor.execute(request, screenCallback);
    }

    @Override
    protected void onDestroy() {
        // Set before the dialog is hidden, so an answer posted after this point is dropped rather
        // than delivered to a dead screen.
        destroyed = true;
        hideLoadingDialog();
        super.onDestroy();
    }

    private class ScreenCallback implements RequestCallback {
        private final RequestCallback target;
        private final boolean loading;
        /**
         * Written by the dialog's cancel listener and read in deliverable, both on the main
         * thread.
         */
        boolean stopped;

        ScreenCallback(RequestCallback target, boolean loading) {
            this.target = target;
            this.loading = loading;
        }

        /**
         * Hides the dialog even when the answer is then dropped. Because the dialog is shared, the
         * first loading request to answer hides it even if another is still waiting.
         */
        private boolean deliverable() {
            if (loading) {
                hideLoadingDialog();
            }
            return !stopped && !destroyed && target != null;
        }

        @Override
        public void onRequestSuccess(RequestInfo request, RequestResponse response) {
            if (deliverable()) {
                target.onRequestSuccess(request, response);
            }
        }

        @Override
        public void onRequestFailure(RequestInfo request, String message) {
            if (deliverable()) {
                target.onRequestFailure(request, message);
            }
        }
    }
}
