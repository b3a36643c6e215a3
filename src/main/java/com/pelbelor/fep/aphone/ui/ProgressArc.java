/*
 * Draws a round play button. A foreground drawable is drawn inset from the edges, and while style
 * is not -1 a stroke arc starts at the top and sweeps clockwise by progress times 360 degrees. The
 * dp setters convert to pixels with the display density. Other threads report progress with
 * fromWorker set to true.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A play button with a ring that shows the progress: style -1 idle, 0 playing, 1 paused.
 */
public class ProgressArc extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int style = -1;
    private int progressColor = Color.RED;
    /**
     * The gap in pixels between the ring and the drawable; it is 0 until setIntervalDP sets it.
     */
    private int interval;
    private int lineWidth = 2;
    private Drawable foreground;
    private float progress;

    public ProgressArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    /**
     * It does not invalidate, so the colour shows from the next draw.
     */
    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void setIntervalDP(int dp) {
        // The cast truncates: 3 dp at density 1.5 gives 4 px.
        interval = (int) (dp * getResources().getDisplayMetrics().density);
    }

    public void setLineWidthDP(int dp) {
        lineWidth = (int) (dp * getResources().getDisplayMetrics().density);
    }

    public void setForegroundResource(int resId) {
        foreground = getResources().getDrawable(resId);
        invalidate();
    }

    /** Progress from 0 to 1; fromWorker when called off the main thread. */
    public void setProgress(float progress, boolean fromWorker) {
        this.progress = progress;
        if (fromWorker) {
            // postInvalidate may be called from any thread, while invalidate must run on the UI
            // thread.
            postInvalidate();
        } else {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a line width of 4 px and an interval of 6 px leave the drawable 10 px inside
        // each edge.
        int inset = lineWidth + interval;
        if (foreground != null) {
            foreground.setBounds(inset, inset, getWidth() - inset, getHeight() - inset);
            foreground.draw(canvas);
        }
        if (style != -1) {
            paint.setStrokeWidth(lineWidth);
            paint.setColor(progressColor);
            // A stroke is centred on its path, so insetting the oval by half the width keeps the
            // whole ring inside the view.
            float half = lineWidth / 2f;
            // -90 degrees is twelve o'clock; progress 0.25 sweeps 90 degrees to three o'clock.
            canvas.drawArc(new RectF(half, half, getWidth() - half, getHeight() - half), -90, progress * 360, false, paint);
        }
    }
}
