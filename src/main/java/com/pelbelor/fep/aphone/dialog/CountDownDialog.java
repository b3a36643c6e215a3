/*
 * Shows a full-screen dialog that the back key can't close, with a 140dp square number view, and
 * counts down on a main-thread handler. show() resets the count to 3 and posts the first tick a
 * second later. Each tick lowers the count and posts itself again until the count reaches 0; then
 * it dismisses and calls the listener. dismiss() removes the pending tick, so closing early never
 * reaches the listener.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelbelor.fep.aphone.util.DensityUtils;

/**
 * The full-screen countdown before an exam: 3, 2, 1 on its shape, a second each; then it closes
 * and tells its listener. show() counts afresh, dismiss() closes it untold.
 */
public class CountDownDialog extends Dialog {
    private static final int SECONDS = 3;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView number;
    private CountDownListener listener;
    private int left;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Traced from show(): after 1 s it reads 2, after 2 s it reads 1, and after 3 s left
            // reaches 0 and the else branch runs.
            if (--left > 0) {
                number.setText(String.valueOf(left));
                handler.postDelayed(this, 1000);
            } else {
                dismiss();
                if (listener != null) {
                    listener.onCountDownFinish();
                }
            }
        }
    };

    public CountDownDialog(Context context, int themeRes, int backgroundRes) {
        super(context, themeRes);
        setCancelable(false);
        number = new TextView(context);
        number.setBackgroundResource(backgroundRes);
        number.setGravity(Gravity.CENTER);
        number.setTextColor(Color.WHITE);
        number.setTextSize(64);
        int size = DensityUtils.dp2px(context, 140);
        FrameLayout root = new FrameLayout(context);
        root.addView(number, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        setContentView(root);
    }

    public void setListener(CountDownListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // Drops a tick still pending from an earlier show(), so calling show() twice doesn't run
        // two chains at double speed.
        handler.removeCallbacks(tick);
        left = SECONDS;
        number.setText(String.valueOf(left));
        super.show();
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(tick);
        super.dismiss();
    }

    public interface CountDownListener {
        void onCountDownFinish();
    }
}
