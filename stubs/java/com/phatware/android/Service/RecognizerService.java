package com.phatware.android.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.phatware.android.RecoInkView.InkView;
import com.phatware.android.a.b_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for PhatWare's recogniser service, which can't be had here: it reads an ink view's
 * strokes with the engine (b_2) and hands the words back through handler b (the ink view's), or
 * at once when there is none.
 */
public class RecognizerService extends Service {

    public Handler b;

    public class a_2 extends Binder {
        public RecognizerService a() {
            return RecognizerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        b_2.a(this);
        return new a_2();
    }

    public void recognize(List<float[]> strokes, final InkView view) {
        final ArrayList<String> words = b_2.recognize(strokes);
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                view.onRecognized(words);
            }
        };
        if (b != null) {
            b.post(deliver);
        } else {
            deliver.run();
        }
    }
}
