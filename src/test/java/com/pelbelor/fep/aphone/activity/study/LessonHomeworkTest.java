/*
 * Each test opens the homework list in setUp and keeps it, then taps one of the card's lesson
 * items, builds the screen it starts and records sentences into AppHarness.microphoneHears tones.
 * It checks the rounds the server keeps under lesson_rounds and what the screens show. Handing in
 * goes through submit, which answers two dialogs, then destroys the screen and resumes the list so
 * the card can be checked. A refused hand-in is counted through EventBus, to which the test object
 * subscribes in setUp and unsubscribes in tearDown. start pauses the list while a screen is up,
 * and the tests resume it after each screen.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.HomeworkSubmitFailedEvent;
import com.pelbelor.fep.aphone.fragment.study.HomeworkFragment;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.BookDataLoader;

import appserver.AppServer;
import de.greenrobot.event.EventBus;
import zhl.common.request.RequestExecutor;
import zhl.common.utils.JsonHp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homework 117's lesson items: reading lesson 3011 twice (item 1) and reciting lesson 3021 (item 2). */
@RunWith(RobolectricTestRunner.class)
public class LessonHomeworkTest {
    /**
     * The confirmation every hand-in shows first; confirm waits for a dialog with this exact
     * message.
     */
    private static final String SURE = "作业只能提交一次，提交之后无法进行更改，确认提交？";
    private AppServer server;
    private ActivityController<HomeworkMainActivity> main;
    /**
     * The item screen last started; each test starts at least one, and tearDown reads it.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Count of HomeworkSubmitFailedEvent posts seen while the test is subscribed.
     */
    private int refused;

    /**
     * greenrobot EventBus calls a method named onEventMainThread on the main thread for each
     * posted event of its parameter type.
     */
    public void onEventMainThread(HomeworkSubmitFailedEvent event) {
        refused++;
    }

    @Before
    public void setUp() {
        server = AppHarness.server();
        OwnApplicationLike.loginUser(JsonHp.getGson().fromJson(server.data().get("user"), UserEntity.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Subscribing before any screen opens means no refusal is missed; tearDown unsubscribes so
        // this test object stops receiving events after it ends.
        EventBus.getDefault().register(this);
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
        frame.findViewById(R.id.tab_homework).performClick();
        main = Robolectric.buildActivity(HomeworkMainActivity.class, shadowOf(frame).getNextStartedActivity()).setup();
        // Ready once the fragment in view has its view and shows homework 117.
        AppHarness.waitFor(() -> card() != null && card().getView() != null && card().homeworkEntity.home_work_id == 117);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        ShadowAudioRecord.clearSource();
        // Closes the item screen before the list, skipping any a test already destroyed.
        for (ActivityController<? extends Activity> open : new ActivityController[]{screen, main}) {
            if (!open.get().isDestroyed()) {
                open.pause().stop().destroy();
            }
        }
    }

    private HomeworkFragment card() {
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.vp_pager);
        return (HomeworkFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_pager + ":" + pager.getCurrentItem());
    }

    /** The card's lesson item (after its five other parts). */
    private TextView item(int index) {
        // The parts layout holds five other parts first, so item(1) is child 5, the sixth child,
        // and item(2) is child 6.
        return (TextView) ((ViewGroup) card().getView().findViewById(R.id.ll_homework_parts)).getChildAt(4 + index);
    }

    /** Taps the card's item and starts its screen. */
    private Activity start(int index) {
        item(index).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The list is paused as it would be under the new screen; callers resume it when they
        // close that screen.
        main.pause();
        try {
            // The class comes from the intent because each item starts its own screen; the intent
            // carries its extras.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return screen.get();
    }

    /** Opens the item's screen, until its page is bound (declining a newer book first, if asked). */
    private Activity open(int index, boolean declineUpdate) {
        start(index);
        if (declineUpdate) {
            // The prompt comes only when the stored book is older than the server's; declining
            // keeps the stored one.
            AppHarness.waitFor(() -> "检测到书本资源有更新，是否更新？".equals(message()));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        }
        ViewPager pages = (ViewPager) screen.get().findViewById(R.id.vp_container);
        // A bound page is the one child of the pager, tagged init.
        AppHarness.waitFor(() -> pages.getChildCount() == 1 && "init".equals(pages.getChildAt(0).getTag()));
        return screen.get();
    }

    /**
     * Records each sentence of the page for half a second into a microphone hearing a tone (0: silence),
     * the N-th sentence the N-th amplitude, or the last one given.
     */
    private static void record(Activity activity, int... amplitudes) {
        // The one page the pager holds once bound; its current sentence moves on after each take.
        BookImageClickView page = (BookImageClickView) ((ViewGroup) activity.findViewById(R.id.vp_container)).getChildAt(0);
        // Takes go on while the page has a current sentence, so the loop ends when it moves past
        // the last.
        for (int i = 0; page.getCurrentBoookEntity() != null; i++) {
            // A new source per sentence. For record(a, 8000, 0) the first take hears 8000 and
            // every later take 0. With no amplitudes the index would be -1, so at least one is
            // needed.
            AtomicLong heard = AppHarness.microphoneHears(amplitudes[Math.min(i, amplitudes.length - 1)]);
            Object sentence = page.getCurrentBoookEntity();
            long before = heard.get();
            activity.findViewById(R.id.rv_micphone).performClick();
            // Each take lasts until the counter has moved 16000 past its value at the start.
            AppHarness.waitFor(() -> heard.get() >= before + 16000);
            activity.findViewById(R.id.rv_micphone).performClick();
            // Waits until the page moves off this sentence before the next take.
            AppHarness.waitFor(() -> page.getCurrentBoookEntity() != sentence);
        }
    }

    /** The item's round as the server keeps it (249), once there with a score other than that. */
    private JsonObject round(String item, int notScore) {
        // notScore makes the wait skip a round that still holds an earlier score; passing -1 takes
        // the first score stored unless it is -1.
        AppHarness.waitFor(() -> server.data().has("lesson_rounds") && server.data().getAsJsonObject("lesson_rounds").getAsJsonArray(item).size() > 0
                && server.data().getAsJsonObject("lesson_rounds").getAsJsonArray(item).get(0).getAsJsonObject().get("score").getAsInt() != notScore);
        // Exactly one round per item: a repeat replaces the first instead of adding one.
        assertEquals(1, server.data().getAsJsonObject("lesson_rounds").getAsJsonArray(item).size());
        // deepCopy keeps the returned round fixed if the server later replaces it.
        return server.data().getAsJsonObject("lesson_rounds").getAsJsonArray(item).get(0).getAsJsonObject().deepCopy();
    }

    /** Waits for the header's first round to show that (240 again after a round). */
    private static void header(Activity activity, String text) {
        AppHarness.waitFor(() -> text.equals(((TextView) ((ViewGroup) activity.findViewById(R.id.header_bar)).getChildAt(0)).getText().toString()));
    }

    /** The message of the dialog showing, if it has one. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog shows or the dialog has no message view.
        TextView message = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.tv_message) : null;
        return message != null ? message.getText().toString() : null;
    }

    /** Taps the positive button of the dialog with that message once it shows. */
    private static void confirm(String text) {
        AppHarness.waitFor(() -> text.equals(message()));
        // Only reached once the wait has seen that message, so the latest dialog is the one to
        // answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
    }

    /** Hands the item in (250): its confirmation, then the message of success. */
    private void submit(Activity activity, String success) {
        activity.findViewById(R.id.tv_submit).performClick();
        // The confirmation first, then the success message; submit fails in waitFor if either
        // never shows.
        confirm(SURE);
        confirm(success);
        assertTrue(activity.isFinishing());
        // The screen is already finishing, so only the rest of its lifecycle is driven before the
        // list resumes.
        screen.pause().stop().destroy();
        main.resume();
    }

    @Test
    public void aReadRoundWithVoiceIsScoredAndShownAndTheItemHandedIn() {
        Activity read = open(1, false);
        // Handing in before any round only toasts and leaves the screen open.
        read.findViewById(R.id.tv_submit).performClick();
        assertEquals("请至少熟读一遍", ShadowToast.getTextOfLatestToast());

        // Retry starts the first round.
        read.findViewById(R.id.tv_right_retry).performClick();
        // the first of three sentences voiced: a third of the score, no star
        record(read, 8000, 0);
        // 0 is passed as notScore, so the wait skips a stored round whose score is still 0.
        JsonObject round = round("117_3011_1", 0);
        assertEquals(3, round.getAsJsonArray("user_sentence_data").size());
        // each sentence's voiced length in ms, within its take of about a second (none when silent)
        for (int i = 0; i < 3; i++) {
            int span = round.getAsJsonArray("user_sentence_data").get(i).getAsJsonObject().get("last_audio_span_time").getAsInt();
            assertTrue(i == 0 ? span > 0 && span < 10000 : span == 0);
        }
        // 3333 leads the header to show 3333 / 100 = 33 by integer division.
        int score = round.get("score").getAsInt();
        assertEquals(3333, score);
        assertEquals(0, round.get("star").getAsInt());
        header(read, "第1遍 " + score / 100 + "分");

        submit(read, "恭喜你，熟读课文作业已提交成功！");
        assertTrue(item(1).getText().toString().endsWith("已完成"));
    }

    @Test
    public void aRecitationIsScoredByVoiceAndHandedInOnlyOnce() {
        Activity recite = open(2, false);
        recite.findViewById(R.id.tv_right_retry).performClick();
        record(recite, 0);
        // -1 as notScore takes the first score stored, here that of the silent round.
        int silent = round("117_3021_2", -1).get("score").getAsInt();
        header(recite, "第1遍 " + silent / 100 + "分");
        // again from the header, with voice: the recitation takes the place of the first
        ((ViewGroup) recite.findViewById(R.id.header_bar)).getChildAt(0).performClick();
        record(recite, 8000);
        // Waiting on a score other than the silent one catches the replacement; round also checks
        // there is still only one round.
        assertTrue(round("117_3021_2", silent).get("score").getAsInt() > silent);

        submit(recite, "恭喜你，背诵课文作业已提交成功！");
        assertTrue(item(2).getText().toString().endsWith("已完成"));
        // A second hand-in of the item is refused (code 2): the screen says so and tells the list.
        recite = open(2, false);
        recite.findViewById(R.id.tv_submit).performClick();
        confirm(SURE);
        // The refusal reaches this test through the EventBus subscription made in setUp.
        AppHarness.waitFor(() -> refused == 1);
        assertEquals("作业已经提交过了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theReadingSwipesOnceItsPageIsFetchedAndBothMicrophonesWaitForThePages() throws IOException {
        // Swiping is on once the page has been fetched and bound.
        assertTrue(((HackyViewPager) open(1, false).findViewById(R.id.vp_container)).swipeEnabled);
        screen.pause().stop().destroy();
        main.resume();
        // A server that never answers: back closes the loading dialog; the microphone before the pages only toasts.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Every request after this goes to the port that never answers.
            RequestExecutor.setBaseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            for (int index = 1; index < 3; index++) {
                // start, not open: no page binds here, so only the started screen is needed.
                Activity waiting = start(index);
                // Back closes the loading dialog and leaves the screen with no pages.
                ShadowDialog.getLatestDialog().onBackPressed();
                waiting.findViewById(R.id.tv_right_retry).performClick();
                // The microphone, tapped before any page is there, only toasts.
                waiting.findViewById(R.id.rv_micphone).performClick();
                assertEquals("录音失败，请重试", ShadowToast.getTextOfLatestToast());
                screen.pause().stop().destroy();
                main.resume();
            }
        }
    }

    @Test
    public void withANewerBookDeclinedBothItemsOpenWithTheStoredOne() {
        // Loads the book into the local cache first so there is a stored version to compare with.
        BookDataLoader.obtain(3, 1, 1, 0, 2).load();
        AppHarness.waitFor(() -> BookPageCache.getInstance().queryVersion(3, 1, 1, 0, 2) != null);
        // The server's version goes up afterwards, so each screen finds a newer book and prompts.
        server.data().getAsJsonObject("books").getAsJsonObject("3_1_1_0").addProperty("publish_version", 2);
        for (int index = 1; index < 3; index++) {
            // true makes open decline the prompt before it waits for the page, so the page bound
            // is the stored one.
            open(index, true);
            screen.pause().stop().destroy();
            main.resume();
        }
    }
}
