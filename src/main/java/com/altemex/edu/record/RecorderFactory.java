package com.altemex.edu.record;

import android.content.Context;

/**
 * Makes recorders.
 */
public class RecorderFactory {

    /**
     * Returns a recorder that is already recording; it reports to the callback until stopped.
     */
    public static AudioRecorder create(Context context, RecordConfig config, RecordListener.Callback callback) {
        AudioRecorder recorder = new AudioRecorder(context, config, callback);
        // Recording begins on the recorder's own thread, possibly after an earlier recorder has
        // ended.
        recorder.start();
        return recorder;
    }
}
