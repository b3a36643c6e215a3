package com.pelbelor.fep.aphone.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;

/**
 * A message with up to two buttons; a button shows once it is set. The setters return the
 * dialog, so a caller can chain them; getDialog() is the Android dialog it shows.
 */
public class ConfirmDialog {
    private final Dialog dialog;
    private final TextView messageText;
    private final TextView positiveButton;
    private final TextView negativeButton;

    public ConfirmDialog(Context context) {
        dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        // The views exist only after setContentView, so these lookups must come after it.
        messageText = (TextView) dialog.findViewById(R.id.tv_message);
        positiveButton = (TextView) dialog.findViewById(R.id.btn_positive);
        negativeButton = (TextView) dialog.findViewById(R.id.btn_negative);
    }

    /** The dialog has no title bar, so a title changes nothing it shows. */
    public ConfirmDialog setTitle(CharSequence title) {
        return this;
    }

    public ConfirmDialog setMessage(CharSequence message) {
        messageText.setText(message);
        return this;
    }

    /**
     * Calling again replaces the text and the listener.
     */
    public ConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
        return this;
    }

    public ConfirmDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
        return this;
    }

    public ConfirmDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ConfirmDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Callers use it for what this class does not wrap, such as dismiss or cancel listeners.
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * A tap does not dismiss the dialog; the listener has to call dismiss() if it should close.
     */
    private static void setButton(TextView button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
