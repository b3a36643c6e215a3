package com.pelbelor.fep.aphone.util.record;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.altemex.edu.record.RecordConfig;
import com.altemex.edu.record.RecordError;
import com.altemex.edu.record.RecordListener;
import com.altemex.edu.record.RecorderFactory;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The record button's controller; the visualizer is the button. A tap when idle asks the screen
 * (onPrepareRecord, then onStartRecord), which records its sentence with record(...): the
 * recording goes through the recording SDK into a file of its own under the app's record dir,
 * its volume shown on the visualizer. A second tap, or the end of speech, stops it, and the
 * speech engine scores the file against the sentence for the logged-in user. Every callback
 * comes on the main thread.
 */
public class AudioRecorder {

    /**
     * IDLE takes a tap. PREPARING lasts only while the screen's prepare and start callbacks run.
     * RECORDING lasts until the recorder stops, and SCORING until the engine answers.
     */
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int RECORDING = 2;
    private static final int SCORING = 3;

    /**
     * The permission result is not handled here, so once it is granted the user taps again.
     */
    private static final int RECORD_PERMISSION_REQUEST = 1001;

    private final Activity activity;

    private final RecorderVisulizer visualizer;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final RecordConfig config = new RecordConfig();

    private boolean enabled;

    private int normalBackground;

    private int pressedBackground;

    private RecorderCallback callback;

    private int state = IDLE;

    // The recording under way or being scored; a take that is no longer this one is dropped.
    private volatile Take take;

    public AudioRecorder(Activity activity, RecorderVisulizer visualizer) {
        this.activity = activity;
        this.visualizer = visualizer;
        visualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNormalBackground(int drawableRes) {
        normalBackground = drawableRes;
        // While recording, the pressed background stays. The new normal one shows when recording
        // ends.
        if (state != RECORDING) {
            showBackground(normalBackground);
        }
    }

    public void setPressedBackground(int drawableRes) {
        pressedBackground = drawableRes;
        if (state == RECORDING) {
            showBackground(pressedBackground);
        }
    }

    public void setCallback(RecorderCallback callback) {
        this.callback = callback;
    }

    /**
     * Back to idle: a recording under way is stopped and neither it nor a score on its way is
     * reported.
     */
    public void resetState() {
        // take is cleared after stopping. The recorder's onStop then reaches recorded() as a stale
        // take, so its file is deleted and nothing is reported.
        if (state == RECORDING) {
            take.recorder.stop();
        }
        take = null;
        state = IDLE;
        showIdle();
    }

    /**
     * Starts recording the sentence refText; the tag comes back with its score. audioUrl, the
     * sentence's own audio, is not needed for scoring.
     */
    public void record(Object tag, String refText, String audioUrl, float ratio) {
        // PREPARING is allowed on purpose, because the screen calls record(...) from inside
        // onStartRecord.
        if (state == RECORDING || state == SCORING) {
            return;
        }
        Take next;
        try {
            // Each take gets a new temp file, so a late take never writes into the next take's
            // file.
            File file = File.createTempFile("record", ".pcm", new File(AppConfig.getAudioRecordDir()));
            next = new Take(tag, refText, ratio, file, new FileOutputStream(file));
        } catch (IOException e) {
            // Without a file, the take is reported as failed with duration 0, then complete, as
            // after any take.
            state = IDLE;
            callback.onScoreFailed(null, null, null, null, tag, 0);
            callback.onScoreComplete();
            return;
        }
        // take and state are set before the recorder is created, so callbacks that come at once
        // already match their take.
        take = next;
        state = RECORDING;
        showBackground(pressedBackground);
        next.recorder = RecorderFactory.create(activity, config, next);
    }

    /**
     * Shows the last score (0 to 100) as the ring round the button.
     */
    public void updateScore(int score) {
        // The ring's fill follows the volume, which stays where it is set until recording again.
        visualizer.setVolume(score);
    }

    /**
     * Stops a running recording; it is then scored.
     */
    public void stop() {
        // Only stops. Scoring follows when the recorder's onStop reaches the main thread.
        if (state == RECORDING) {
            take.recorder.stop();
        }
    }

    public void release() {
        // resetState runs first so no pending result is reported. Runnables already posted by the
        // take are then dropped.
        resetState();
        handler.removeCallbacksAndMessages(null);
        visualizer.setOnClickListener(null);
    }

    private void onTap() {
        if (!enabled || callback == null) {
            return;
        }
        // A tap while recording stops it. A tap while preparing or scoring is ignored.
        if (state == RECORDING) {
            stop();
            return;
        }
        if (state != IDLE) {
            return;
        }
        // The microphone is asked for first; the next tap records.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST);
            return;
        }
        // PREPARING lets a record(...) call from onStartRecord move the state on to RECORDING.
        state = PREPARING;
        callback.onPrepareRecord();
        // The screen may refuse with resetState().
        if (state != PREPARING) {
            return;
        }
        callback.onStartRecord();
        // The screen did not call record(...), so the tap ends with nothing started.
        if (state == PREPARING) {
            state = IDLE;
        }
    }

    private void showBackground(int drawableRes) {
        // 0 means no drawable has been set yet, so the background is left as it is.
        if (drawableRes != 0) {
            visualizer.setBackgroudnResource(drawableRes);
        }
    }

    private void showIdle() {
        showBackground(normalBackground);
        visualizer.resetVolume();
    }

    private void recorded(final Take done, final int durationMs) {
        // A take dropped by resetState still ends here, and only its file is deleted.
        if (done != take) {
            done.file.delete();
            return;
        }
        // SCORING blocks new recordings until the engine answers, even though the button already
        // looks idle.
        state = SCORING;
        showIdle();
        callback.onStopRecord();
        callback.onRecordDuration(durationMs);
        // A file with a lost write is not scored. The failure is reported with the real duration.
        if (done.writeFailed) {
            finish(done);
            callback.onScoreFailed(null, null, null, null, done.tag, durationMs);
            callback.onScoreComplete();
            return;
        }
        // The same config as the recorder, so the engine reads the raw PCM at the rate it was
        // recorded.
        SpeechEvaluator.EvalRequest request = new SpeechEvaluator.EvalRequest(done.refText, done.file.getAbsolutePath(),
                config.sampleRate, OwnApplicationLike.getUserId(), done.ratio);
        SpeechEvaluator.getInstance().evaluate(request, new SpeechEvaluator.Callback() {
            @Override
            public void onSuccess(SpeechEvaluator engine, SpeechEvaluator.EvalRequest request, SpeechEvaluator.EvalResult result) {
                // finish is false when resetState dropped the take meanwhile, and then nothing is
                // reported.
                if (finish(done)) {
                    callback.onScoreSuccess(result.json, request.audioPath, result, done.tag, durationMs);
                    callback.onScoreComplete();
                }
            }

            @Override
            public void onError(SpeechEvaluator engine, SpeechEvaluator.EvalRequest request, EvalError error) {
                if (finish(done)) {
                    callback.onScoreFailed(engine, error, request, null, done.tag, durationMs);
                    callback.onScoreComplete();
                }
            }
        });
    }

    private void recordFailed(Take failed) {
        // The file is deleted whether or not the take is still current, because a failed take is
        // never scored.
        failed.file.delete();
        if (finish(failed)) {
            showIdle();
            callback.onStopRecord();
            callback.onScoreFailed(null, null, null, null, failed.tag, 0);
            callback.onScoreComplete();
        }
    }

    /**
     * Back to idle after the take; false when it was dropped before.
     */
    private boolean finish(Take done) {
        // A take that is no longer current leaves state and take as they are.
        if (done != take) {
            return false;
        }
        take = null;
        state = IDLE;
        return true;
    }

    /**
     * One recording: its sentence and file. The recorder calls it on its own thread, and it
     * hands the end of the recording on to the main thread.
     */
    private class Take implements RecordListener.Callback {
        final Object tag;
        final String refText;
        final float ratio;
        final File file;
        final FileOutputStream output;
        com.altemex.edu.record.AudioRecorder recorder;
        boolean writeFailed;

        Take(Object tag, String refText, float ratio, File file, FileOutputStream output) {
            this.tag = tag;
            this.refText = refText;
            this.ratio = ratio;
            this.file = file;
            this.output = output;
        }

        @Override
        public void onStart(RecordListener listener, int sampleRate) {
        }

        @Override
        public void onAudioData(RecordListener listener, byte[] pcm, byte[] encoded) {
            // Runs on the recorder's thread. A failed write only marks the take, and the mark is
            // checked once the take reaches the main thread.
            try {
                output.write(pcm);
            } catch (IOException e) {
                writeFailed = true;
            }
        }

        @Override
        public void onVolume(RecordListener listener, int volume) {
            // A stale take does not move the ring.
            if (take == this) {
                visualizer.setVolume(volume);
            }
        }

        @Override
        public void onStop(RecordListener listener, final int durationMs) {
            // The file is closed on the recorder's thread before scoring is posted, so the engine
            // reads a complete file.
            close();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recorded(Take.this, durationMs);
                }
            });
        }

        @Override
        public void onError(RecordListener listener, RecordError error) {
            close();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recordFailed(Take.this);
                }
            });
        }

        private void close() {
            try {
                output.close();
            } catch (IOException e) {
                // A failed close also counts as a lost write, so the take is not scored.
                writeFailed = true;
            }
        }
    }

    public interface RecorderCallback {

        void onPrepareRecord();

        void onStartRecord();

        void onStopRecord();

        void onRecordDuration(int durationMs);

        /**
         * A recording that could not be made or scored. The engine's error is null when the
         * recording itself failed (no microphone, no permission, no file).
         */
        void onScoreFailed(SpeechEvaluator engine, EvalError error, SpeechEvaluator.EvalRequest request,
                SpeechEvaluator.EvalResult result, Object tag, int durationMs);

        /**
         * spanTimeMs is the recording's duration in ms, the same value onRecordDuration got.
         */
        void onScoreSuccess(String resultJson, String audioPath, SpeechEvaluator.EvalResult result, Object tag,
                int spanTimeMs);

        void onScoreComplete();
    }
}
