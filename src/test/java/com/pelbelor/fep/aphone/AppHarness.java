package com.pelbelor.fep.aphone;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import appserver.AppServer;
import zhl.common.request.RequestExecutor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in once for the run, with its seed data again for each test, and points
 * the app at it; waits for the app's answers on the main looper.
 */
public class AppHarness {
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
        RequestExecutor.setBaseUrl(server.url());
        return server;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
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
}
