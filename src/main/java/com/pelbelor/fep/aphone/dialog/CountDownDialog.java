package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;

/**
 * The full-screen countdown (3, 2, 1) before an exam: it starts when shown, closes itself at the
 * end and tells its listener; closed before, it tells nothing.
 */
public class CountDownDialog extends Dialog {
    private static final int SECONDS = 3;

    public interface CountDownListener {
        void onCountDownFinish();
    }

    public interface OnCountDownListener {
        void onCountDownFinished();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView countText;
    private CountDownListener listener;
    private OnCountDownListener onCountDownListener;
    private int left;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (left > 0) {
                countText.setText(String.valueOf(left--));
                handler.postDelayed(this, 1000);
                return;
            }
            dismiss();
            if (listener != null) {
                listener.onCountDownFinish();
            }
            if (onCountDownListener != null) {
                onCountDownListener.onCountDownFinished();
            }
        }
    };

    public CountDownDialog(Context context, int themeResId, int backgroundRes) {
        super(context, themeResId);
        setContentView(R.layout.dialog_count_down);
        setCancelable(false);
        countText = (TextView) findViewById(R.id.tv_count_down);
        countText.setBackgroundResource(backgroundRes);
    }

    public void setListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void setOnCountDownListener(OnCountDownListener listener) {
        onCountDownListener = listener;
    }

    public void start() {
        show();
    }

    public void stop() {
        dismiss();
    }

    @Override
    public void show() {
        handler.removeCallbacks(tick);
        left = SECONDS;
        super.show();
        tick.run();
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(tick);
        super.dismiss();
    }
}
