/*
 * Tests the push receiver by sending the push service's broadcast actions to the app and idling
 * the main looper, so the receiver has run before each assertion. setUp logs in the user stored in
 * the harness server's data. NewMessageEvent and MessageListRefreshEvent posts are counted through
 * EventBus, and only the test that checks them registers. Registrations the app sends are read
 * from the server's push_registrations object, which maps a registration id to a user id.
 */
package com.pelbelor.fep.aphone.broadcast;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.home.ChooseBookActivity;
import com.pelbelor.fep.aphone.activity.me.MsgDetailActivity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.MessageListRefreshEvent;
import com.pelbelor.fep.aphone.event.NewMessageEvent;
import com.pelbelor.fep.aphone.util.PrefKeys;

import appserver.AppServer;
import cn.jpush.android.api.JPushInterface;
import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zhl.common.utils.JsonHp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppServer server;
    private Application app;
    /**
     * Counts NewMessageEvent posts while the test is registered.
     */
    private int reminders;
    /**
     * Counts MessageListRefreshEvent posts while the test is registered.
     */
    private int refreshes;

    @Before
    public void setUp() {
        server = AppHarness.server();
        app = RuntimeEnvironment.getApplication();
        // the server's user (10001) is logged in
        OwnApplicationLike.loginUser(JsonHp.getGson().fromJson(server.data().get("user"), UserEntity.class));
    }

    /** The push service's broadcast to the app, with the extra JSON (single quotes for double). */
    private void push(String action, String key, String value) {
        // Every apostrophe becomes a double quote, so a value that needs an apostrophe cannot be
        // written this way.
        app.sendBroadcast(new Intent(action).putExtra(key, value.replace('\'', '"')));
        // Idling runs the receiver and any main-thread posts it queued before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void onEventMainThread(NewMessageEvent event) {
        reminders++;
    }

    public void onEventMainThread(MessageListRefreshEvent event) {
        refreshes++;
    }

    private JsonObject registrations() {
        // Reads the data object while holding its monitor; the result is null until the first
        // registration has arrived.
        synchronized (server.data()) {
            return server.data().getAsJsonObject("push_registrations");
        }
    }

    @Test
    public void theRegistrationIdIsKeptAndSentWithTheUser() {
        push(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg-1");
        // The id is already in preferences when push returns.
        assertEquals("reg-1", PrefKeys.getString(app, PrefKeys.JPUSH_REGISTRATION_ID_KEY));
        // The registration is sent asynchronously, so the test waits for it and then checks that
        // it carries user 10001.
        AppHarness.waitFor(() -> registrations() != null && registrations().has("reg-1"));
        assertEquals(10001, registrations().get("reg-1").getAsLong());

        // logged out: the device is registered under no user
        OwnApplicationLike.loginOut(app);
        MyJpushReceiver.updateJPushAlias();
        // With no user logged in, the same id is re-sent mapped to 0.
        AppHarness.waitFor(() -> registrations().get("reg-1").getAsLong() == 0);
    }

    @Test
    public void aMessageOrNotificationRemindsAndTypes2And3And8RefreshTheList() {
        // EventBus.getDefault() is shared, so the finally block unregisters even when an assertion
        // fails.
        EventBus.getDefault().register(this);
        try {
            push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_EXTRA, "{'MessageType':'2'}");
            push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA, "{'MessageType':'8'}");
            push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_EXTRA, "{'MessageType':'3'}");
            // Types 2, 8 and 3 each post one reminder and one refresh.
            assertEquals(3, reminders);
            assertEquals(3, refreshes);
            push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_EXTRA, "{'MessageType':'5'}");
            push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA, "not json");
            // Type 5 and an extra that is not JSON still post a reminder each, bringing reminders
            // to 5, but refreshes stay at 3.
            assertEquals(5, reminders);
            assertEquals(3, refreshes);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void anOpenedNotificationOpensTheMessageWhoseJumpOpensItsScreen() {
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{'MessageType':'2','Title':'新作业',"
                + "'Content':'老师布置了新作业','ImageUrl':'','RedirectUrl':'','TipTitle':'','MessageId':'7'}");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MsgDetailActivity.class.getName(), next.getComponent().getClassName());
        // The activity is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, next).setup().get();
        String text = ((TextView) detail.findViewById(R.id.tv_content)).getText().toString();
        // The text is the title and the content with a blank line between them.
        assertTrue(text, text.startsWith("新作业\n\n") && text.endsWith("\n\n老师布置了新作业"));
        // An empty TipTitle hides the tip view.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_tip).getVisibility());
        // a notification without all its fields opens nothing
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{'MessageType':'2','Title':'x'}");
        assertNull(shadowOf(app).getNextStartedActivity());
        // nor one with no extra at all
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_MESSAGE, "新作业");
        assertNull(shadowOf(app).getNextStartedActivity());

        MessageEn message = new MessageEn();
        message.title = "换课本";
        message.tip_title = "去换";
        // A jump op with op_type 22 makes a click on the tip open ChooseBookActivity.
        message.jump_op = "{\"op_type\":22}";
        MsgDetailActivity.start(app, message);
        detail = Robolectric.buildActivity(MsgDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView tip = (TextView) detail.findViewById(R.id.tv_tip);
        assertEquals("去换", tip.getText().toString());
        tip.performClick();
        // The tip's text comes from tip_title, and clicking it starts the screen the jump op
        // names.
        assertEquals(ChooseBookActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
