/*
 * Tests AudioRecorder wired to a RecorderVisulizer button, and the independence of OpusEncoder
 * instances. setUp grants the microphone permission and builds the recorder with its two
 * backgrounds and a callback. The callback appends each callback's name to calls and starts
 * recording from onStartRecord. One test revokes the permission and checks that a tap only asks
 * for it; the other checks that destroying one encoder leaves another working.
 */
package com.pelbelor.fep.aphone.util.record;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.altemex.edu.record.OpusEncoder;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private final List<String> calls = new ArrayList<>();
    private Application application;
    private Activity activity;
    private RecorderVisulizer button;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Granted by default; the permission test revokes it after setUp.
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
                // Recording of the sentence's text begins only once the recorder reports that it
                // started.
                recorder.record("sentence 1", "Hello, Miss Li.", "", 1f);
            }

            @Override
            public void onStopRecord() {
                calls.add("stop");
            }

            @Override
            public void onRecordDuration(int duration) {
                calls.add("duration");
            }

            @Override
            public void onScoreFailed(SpeechEvaluator engine, EvalError evalError, SpeechEvaluator.EvalRequest request,
                    SpeechEvaluator.EvalResult result, Object tag, int duration) {
                calls.add("failed");
            }

            @Override
            public void onScoreSuccess(String json, String path, SpeechEvaluator.EvalResult result, Object tag, int spanTime) {
                calls.add("success");
            }

            @Override
            public void onScoreComplete() {
                calls.add("complete");
            }
        });
    }

    private static void login() {
        UserEntity user = new UserEntity();
        user.user_id = 10001;
        OwnApplicationLike.loginUser(user);
    }

    @Test
    public void withoutTheMicrophonePermissionATapAsksForIt() {
        login();
        // Revokes the grant from setUp so the tap meets a missing microphone permission.
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        button.performClick();
        // The tap asks the activity for RECORD_AUDIO and fires no callback, not even
        // onPrepareRecord.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void anEncoderStillEncodesAfterAnotherIsDestroyed() {
        OpusEncoder first = new OpusEncoder();
        OpusEncoder second = new OpusEncoder();
        first.destroy();
        // A zeroed frame still encodes to a positive length after the first encoder's destroy, so
        // destroying one encoder does not break another.
        assertTrue(second.encodeFrame(new byte[OpusEncoder.FRAME_SIZE], new byte[OpusEncoder.FRAME_SIZE]) > 0);
        second.destroy();
    }
}
