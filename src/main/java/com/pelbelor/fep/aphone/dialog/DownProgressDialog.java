/*
 * Shows a download progress dialog that the user can't cancel. Progress and the key listener may
 * be set before or after show(): values given earlier are kept in fields and applied when show()
 * builds the views.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;

/**
 * The progress of a download, in a dialog that only the key listener can close.
 */
public class DownProgressDialog {
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView progressText;
    private DialogInterface.OnKeyListener keyListener;
    private int progress;

    public static DownProgressDialog create() {
        return new DownProgressDialog();
    }

    public void show(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_down_progress);
        // Back and outside taps don't close it; only the key listener, if set, can react to keys.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(keyListener);
        progressBar = (ProgressBar) dialog.findViewById(R.id.pb_download);
        progressText = (TextView) dialog.findViewById(R.id.tv_progress);
        setProgress(progress);
        dialog.show();
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        keyListener = listener;
        if (dialog != null) {
            dialog.setOnKeyListener(listener);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Before show() the views are null, so only the value is stored. With views present, 42
        // sets the bar to 42 and the text to "42%".
        if (progressBar != null) {
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
