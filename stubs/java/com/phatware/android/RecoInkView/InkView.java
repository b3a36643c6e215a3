package com.phatware.android.RecoInkView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.phatware.android.Service.RecognizerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for PhatWare's ink view, which can't be had here: it keeps and draws the strokes
 * written on it and, after each stroke, has the recogniser service read all of its ink; the words
 * come back best first, the first into the ready text, all to the listener. a() clears the ink,
 * b() ends the input.
 */
public class InkView extends View {

    public interface a_2 {
        void a(ArrayList<String> results);
    }

    private final List<float[]> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] stroke;
    private TextView readyText;
    private a_2 listener;
    private RecognizerService service;
    private boolean ended;

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setReadyText(TextView text) {
        readyText = text;
    }

    public void setOnRecognizedResultChangedListener(a_2 listener) {
        this.listener = listener;
    }

    public void setService(RecognizerService service) {
        this.service = service;
    }

    public void a() {
        strokes.clear();
        stroke = null;
        ended = false;
        onRecognized(new ArrayList<String>());
        invalidate();
    }

    public void b() {
        ended = true;
    }

    /** The words the service read, best first. */
    public void onRecognized(ArrayList<String> words) {
        if (readyText != null) {
            readyText.setText(words.isEmpty() ? "" : words.get(0));
        }
        if (listener != null) {
            listener.a(words);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || ended) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stroke = new float[0];
        }
        if (stroke == null) {
            return false;
        }
        for (int i = 0; i < event.getHistorySize(); i++) {
            add(event.getHistoricalX(i), event.getHistoricalY(i));
        }
        add(event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP) {
            strokes.add(stroke);
            stroke = null;
            if (service != null) {
                service.recognize(new ArrayList<>(strokes), this);
            }
        }
        invalidate();
        return true;
    }

    private void add(float x, float y) {
        stroke = Arrays.copyOf(stroke, stroke.length + 2);
        stroke[stroke.length - 2] = x;
        stroke[stroke.length - 1] = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float[] xy : strokes) {
            draw(canvas, xy);
        }
        if (stroke != null) {
            draw(canvas, stroke);
        }
    }

    private void draw(Canvas canvas, float[] xy) {
        canvas.drawPoint(xy[0], xy[1], paint);
        for (int i = 2; i + 1 < xy.length; i += 2) {
            canvas.drawLine(xy[i - 2], xy[i - 1], xy[i], xy[i + 1], paint);
        }
    }
}
