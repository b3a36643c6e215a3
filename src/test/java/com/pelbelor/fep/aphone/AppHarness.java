package com.pelbelor.fep.aphone;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelbelor.fep.aphone.config.FeatureSwitch;
import com.phatware.android.Service.RecognizerService;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import appserver.AppServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in once for the run, with its seed data again for each test, and points
 * the app at it; waits for the app's answers on the main looper.
 */
public class AppHarness {
    /**
     * Shared by all tests in the run; the first call starts it, later calls reset its seed data.
     */
    private static AppServer server;

    public static synchronized AppServer server() {
        try {
            if (server == null) {
                server = AppServer.start();
            } else {
                server.reset();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Every call points RequestExecutor's static base back at the server.
        RequestExecutor.setBaseUrl(server.url());
        return server;
    }

    /** The host runs the recogniser's service: binding to it gives the service's binder. */
    public static void runRecognizerService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RecognizerService.class);
        // Registers the binder of a service set up here, so bindService with this intent connects
        // to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(RecognizerService.class).onBind(intent));
    }

    /**
     * Runs the main looper, its clock moving 10 ms a turn, until the condition holds; fails after
     * ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        // The limit is on the wall clock, because the looper's clock moves only when idleFor
        // advances it.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Each turn runs posted work due within 10 ms of the looper's clock; the sleep
                // gives pool threads time to finish requests.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail("timed out waiting");
    }

    /** The test's own purchase: the server grants it, and the app keeps request 61's list as the chooser's save does. */
    public static void buy(String code) {
        server.grant(code);
        // Type 61 has no registered data type, so its data is a list of plain maps.
        FeatureSwitch.update((List) request(61, 3, 1));
    }

    /** The data of the app's request of that type as the server answers it (null on a failure). */
    public static Object request(int type, Object... params) {
        // Slot 1 holds the response or the failure message and so marks the end; slot 0 stays null
        // on a failure or when there is no data.
        final Object[] answer = new Object[2];
        RequestExecutor.execute(RequestFactory.create(type, params), new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestInfo request, RequestResponse response) {
                answer[0] = response.getData();
                answer[1] = response;
            }

            @Override
            public void onRequestFailure(RequestInfo request, String message) {
                answer[1] = message;
            }
        });
        // Callbacks run on the main looper, which idleFor runs on this thread, so the array needs
        // no lock.
        waitFor(() -> answer[1] != null);
        return answer[0];
    }

    /** A 440 Hz tone at 16 kHz, 16-bit; amplitude 0 is silence. */
    public static void tone(byte[] buffer, int offset, int size, int amplitude) {
        // Little-endian 16-bit samples; an odd last byte is left as it was. i/2 is the sample
        // index: byte 32 is sample 16, which is 1 ms at 16 kHz.
        for (int i = 0; i + 1 < size; i += 2) {
            short sample = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 2 / 16000));
            buffer[offset + i] = (byte) sample;
            buffer[offset + i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * The microphone (Robolectric's AudioRecord) hears a tone of this amplitude, a frame about
     * every millisecond; the count of bytes heard so far.
     */
    public static AtomicLong microphoneHears(final int amplitude) {
        final AtomicLong heard = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                tone(buffer, offset, size, amplitude);
                // Counts every byte handed out, so a test can see that the app is still reading.
                heard.addAndGet(size);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        return heard;
    }
}
