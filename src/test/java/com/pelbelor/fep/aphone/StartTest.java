/*
 * Robolectric tests of the app's start path, where the welcome screen logs the user in against the
 * harness server and then starts either the main frame or the book chooser. setUp gives the
 * server's user a grade and a volume. waitForStart polls the application's started-activity queue
 * until a launch appears. One test re-creates the application with an unreachable base URL to show
 * that the stored user still reaches the frame. The other test logs out first, so the welcome
 * screen stays put until a retry click after AppHarness.server() is called again.
 */
package com.pelbelor.fep.aphone;

import android.content.Intent;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.google.gson.JsonObject;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.home.ChooseBookActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import zhl.common.request.RequestExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // The server's user has chosen a book.
        JsonObject user = AppHarness.server().data().getAsJsonObject("user");
        user.addProperty("grade_id", 3);
        user.addProperty("volume", 1);
    }

    /**
     * Polls through AppHarness.waitFor until the application shadow yields a started intent. The
     * one-element array carries the value out of the lambda, which can only capture effectively
     * final locals. Each call consumes the intent it returns, so a second call waits for a later
     * start.
     */
    private static Intent waitForStart() {
        final Intent[] started = new Intent[1];
        AppHarness.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void launcherLogsTheUserInAndOpensTheFrameAlsoAfterARestart() {
        // setup() drives the activity to resumed, and the start it causes is awaited next.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent next = waitForStart();
        assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());
        // 10001 is the id of the harness server's user, now stored as the logged-in user.
        assertEquals(10001, OwnApplicationLike.getUserId());

        // The frame is built from the captured intent, so it receives the same extras the welcome
        // screen sent.
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, next).setup().get();
        assertEquals("李明", ((TextView) frame.findViewById(R.id.tv_user_name)).getText().toString());
        frame.findViewById(R.id.tab_me).performClick();
        assertTrue(frame.findViewById(R.id.tab_me).isSelected());

        // A restart with the server gone keeps the stored user and still reaches the frame.
        OwnApplicationLike.onCreate(RuntimeEnvironment.getApplication());
        // The base URL is switched after the application is re-created, so requests from the next
        // welcome screen fail and only the stored user can lead to the frame.
        RequestExecutor.setBaseUrl("http://127.0.0.1:1/");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(FrameActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals("李明", OwnApplicationLike.getUserInfo().real_name);
    }

    @Test
    public void aNewUserWithoutTheServerStaysOnTheWelcomeScreenAndRetriesThenChoosesABook() {
        // Logging out removes the stored user, so with the server unreachable there is nothing to
        // fall back on.
        OwnApplicationLike.loginOut(RuntimeEnvironment.getApplication());
        RequestExecutor.setBaseUrl("http://127.0.0.1:1/");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        final TextView status = (TextView) welcome.findViewById(R.id.tv_status);
        // The status view turning selected is the signal that the failed attempt has been shown;
        // at that point nothing may have started and the welcome screen must still be open.
        AppHarness.waitFor(status::isSelected);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(welcome.isFinishing());

        AppHarness.server();
        status.performClick();
        Intent next = waitForStart();
        assertEquals(ChooseBookActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing show_type extra fails this check.
        assertEquals(1, next.getIntExtra("show_type", 0));
    }
}
