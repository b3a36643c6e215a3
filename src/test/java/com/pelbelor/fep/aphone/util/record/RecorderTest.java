package com.pelbelor.fep.aphone.util.record;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.altemex.edu.record.OpusEncoder;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import zhl.common.utils.JsonHp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private static final int FRAME = OpusEncoder.FRAME_SIZE;

    private final List<String> calls = new ArrayList<>();
    private AtomicLong heardBytes = new AtomicLong();
    private Application application;
    private Activity activity;
    private RecorderVisulizer button;
    private String resultJson;
    private String audioPath;
    private int durationMs;
    private EvalError error;

    private static byte[] frame(int amplitude) {
        byte[] frame = new byte[FRAME];
        AppHarness.tone(frame, 0, FRAME, amplitude);
        return frame;
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new RecorderVisulizer(activity);
        final AudioRecorder recorder = new AudioRecorder(activity, button);
        recorder.setEnabled(true);
        recorder.setNormalBackground(R.drawable.recorder_green_normal);
        recorder.setPressedBackground(R.drawable.recorder_green_press);
        recorder.setCallback(new AudioRecorder.RecorderCallback() {
            @Override
            public void onPrepareRecord() {
                calls.add("prepare");
            }

            @Override
            public void onStartRecord() {
                calls.add("start");
                recorder.record("sentence 1", "Hello, Miss Li.", "", 1f);
            }

            @Override
            public void onStopRecord() {
                calls.add("stop");
            }

            @Override
            public void onRecordDuration(int duration) {
                calls.add("duration");
                durationMs = duration;
            }

            @Override
            public void onScoreFailed(SpeechEvaluator engine, EvalError evalError, SpeechEvaluator.EvalRequest request,
                    SpeechEvaluator.EvalResult result, Object tag, int duration) {
                calls.add("failed");
                error = evalError;
            }

            @Override
            public void onScoreSuccess(String json, String path, SpeechEvaluator.EvalResult result, Object tag, int spanTime) {
                calls.add("success");
                assertEquals("sentence 1", tag);
                resultJson = json;
                audioPath = path;
            }

            @Override
            public void onScoreComplete() {
                calls.add("complete");
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** Taps the button, lets a second of audio in, taps again and waits for the score. */
    private PCLine recordASecond() {
        calls.clear();
        resultJson = null;
        button.performClick();
        AppHarness.waitFor(() -> heardBytes.get() >= 32000);
        button.performClick();
        AppHarness.waitFor(() -> calls.contains("complete"));
        return resultJson == null ? null : JsonHp.getGson().fromJson(resultJson, PCResult.class).lines.get(0);
    }

    private static void login() {
        UserEntity user = new UserEntity();
        user.user_id = 10001;
        OwnApplicationLike.loginUser(user);
    }

    @Test
    public void opusEncoderEncodesAndDetectsSpeechThroughTheNativeLibrary() throws Exception {
        OpusEncoder encoder = new OpusEncoder();
        byte[] packet = new byte[FRAME];
        assertTrue(encoder.encodeFrame(frame(8000), packet) > 0);
        // 50 samples is no frame size Opus takes.
        assertTrue(encoder.encodeFrame(new byte[100], packet) < 0);
        encoder.destroy();

        OpusEncoder.VadDetector vad = new OpusEncoder.VadDetector(16000, FRAME / 2);
        List<Integer> results = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            results.add(vad.detect(frame(i < 25 ? 8000 : 0), FRAME));
        }
        vad.release();
        int start = results.indexOf(OpusEncoder.VadDetector.RESULT_SPEECH_START);
        int end = results.indexOf(OpusEncoder.VadDetector.RESULT_SPEECH_END);
        assertTrue(start >= 0 && start < 25);
        assertTrue(end > 25);
        assertEquals(1, Collections.frequency(results, OpusEncoder.VadDetector.RESULT_SPEECH_START));
        assertEquals(1, Collections.frequency(results, OpusEncoder.VadDetector.RESULT_SPEECH_END));
    }

    @Test(expected = OpusEncoder.VadCreateException.class)
    public void aDetectorWithNoSampleRateIsNotMade() throws Exception {
        new OpusEncoder.VadDetector(0, FRAME / 2);
    }

    @Test
    public void withoutTheMicrophonePermissionATapAsksForIt() {
        login();
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        button.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(calls.isEmpty());
    }
}
