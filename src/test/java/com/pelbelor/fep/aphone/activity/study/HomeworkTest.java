/*
 * Drives the homework list and its part screens under Robolectric against the AppHarness server,
 * whose JSON the tests edit before acting and read afterwards to see what the app sent. Each test
 * logs in the server's user and opens the list through the frame's homework tab (openList). It
 * then taps a part on the card in view and builds the started screen from the recorded intent
 * (startPart, openPart). Recording reads the heard counter, which a test must set from
 * AppHarness.microphoneHears before any recordASentence call. tearDown closes the part screen
 * before the list.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ReciteTextEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.fragment.study.HomeworkFragment;

import appserver.AppServer;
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

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {
    /**
     * Fresh per test; its data() is the live JSON the server answers from, so edits change later
     * replies and asserts can read what the app wrote.
     */
    private AppServer server;
    private ActivityController<HomeworkMainActivity> main;
    /**
     * The part screen last started. A test that destroys it itself sets it to null so tearDown
     * does not destroy it a second time.
     */
    private ActivityController<? extends Activity> part;
    /**
     * Counter from AppHarness.microphoneHears; left null until a recording test sets it, and
     * recordASentence needs it set.
     */
    private AtomicLong heard;

    @Before
    public void setUp() {
        // A new server each test, so edits to its data in one test do not carry into the next.
        server = AppHarness.server();
        // The stand-in's user, logged in as the start does.
        OwnApplicationLike.loginUser(JsonHp.getGson().fromJson(server.data().get("user"), UserEntity.class));
        // Granted up front so the screens' checks for the recording permission pass without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Clears any audio source ShadowAudioRecord was given during the test, so the next test
        // starts without one.
        ShadowAudioRecord.clearSource();
        // Closes the part before the list; either may be null when a test never opened it or
        // already destroyed it.
        for (ActivityController<? extends Activity> screen : new ActivityController[]{part, main}) {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
    }

    private ViewPager pager() {
        return (ViewPager) main.get().findViewById(R.id.vp_pager);
    }

    /** The card in view. */
    private HomeworkFragment card() {
        // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
        // id>:<position>, so this finds the fragment at the current position.
        return (HomeworkFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_pager + ":" + pager().getCurrentItem());
    }

    /** Opens the list from the frame's tab and waits for the homework in progress (117) of the newest 15. */
    private void openList() {
        // The frame is only a launcher here: its tab click records the started intent, which the
        // next line builds.
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
        frame.findViewById(R.id.tab_homework).performClick();
        // Built from the recorded intent so the list gets the extras the frame put in it.
        main = Robolectric.buildActivity(HomeworkMainActivity.class, shadowOf(frame).getNextStartedActivity()).setup();
        // The list is ready only when all three hold: 15 pages, position 13 in view and the
        // loading view gone.
        AppHarness.waitFor(() -> pager().getAdapter().getCount() == 15 && pager().getCurrentItem() == 13
                && main.get().findViewById(R.id.rl_loading).getVisibility() == View.GONE);
        assertEquals(117, card().homeworkEntity.home_work_id);
    }

    /** Taps that part of the card in view and opens the screen it starts. */
    private Activity openPart(int partId) {
        // startPart leaves the new screen in part, which the wait below reads.
        startPart(partId);
        // The page is there once its files are.
        AppHarness.waitFor(() -> ((ViewPager) part.get().findViewById(R.id.vp_container)).getChildCount() == 1
                && "init".equals(((ViewPager) part.get().findViewById(R.id.vp_container)).getChildAt(0).getTag()));
        return part.get();
    }

    private Activity startPart(int partId) {
        card().getView().findViewById(partId).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap's intent is read
        // exactly once.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        try {
            // The class comes from the intent because each part starts a different screen; passing
            // the intent hands over its extras.
            part = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            // Reflection's checked exception is rethrown unchecked so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        return part.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Records the sentence in turn for a little over a second, from when the microphone is heard. */
    private void recordASentence(Activity activity) {
        // Taken before the tap, so the wait below ends only once the counter moves after recording
        // starts.
        long before = heard.get();
        activity.findViewById(R.id.rv_micphone).performClick();
        AppHarness.waitFor(() -> heard.get() > before);
        // A wall-clock deadline 1200 ms ahead, reached through AppHarness.waitFor rather than a
        // sleep.
        long end = System.currentTimeMillis() + 1200;
        AppHarness.waitFor(() -> System.currentTimeMillis() > end);
        // The second tap on the microphone ends the take.
        activity.findViewById(R.id.rv_micphone).performClick();
        // The next take may start only after the guide has left this text.
        AppHarness.waitFor(() -> !"点击按钮，结束录音".equals(text(activity, R.id.tv_guide)));
    }

    /** Records each of the page's three sentences and waits for the result dialog. */
    private Dialog recordThePage(Activity activity, int resultView) {
        // Three takes, one per sentence of the page.
        for (int i = 0; i < 3; i++) {
            recordASentence(activity);
        }
        // Passing the view id picks out the result dialog from any other dialog that showed before
        // it.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(resultView) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListOpensAtTheHomeworkInProgressAndTheFirstCardLoadsOlderOnes() {
        // The list opens with homework 117 in view at position 13 of 15.
        openList();
        assertTrue(((TextView) card().getView().findViewById(R.id.tv_homework_time)).getText().toString().endsWith("进行中"));
        // Moving to the first card is what asks for the older homework.
        pager().setCurrentItem(0);
        // Request 18 brings the three older ones in front; the card that was first stays in view.
        AppHarness.waitFor(() -> pager().getAdapter().getCount() == 18 && pager().getCurrentItem() == 3
                && card().homeworkEntity.home_work_id == 104);
    }

    @Test
    public void aCardOpensTheScreensOfItsTexts() {
        openList();
        // Each tap is followed by getNextStartedActivity, which removes that intent so the next
        // check sees only the following tap's.
        card().getView().findViewById(R.id.tv_part_recite).performClick();
        Intent recite = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HomeworkReciteBookActivity.class.getName(), recite.getComponent().getClassName());
        assertEquals(117, recite.getIntExtra("homework_id", 0));
        // Read and recite screens get different text pages of the same homework, 302 here and 301
        // below.
        assertEquals(302, ((ReciteTextEntity) recite.getSerializableExtra("entity")).page_id);
        card().getView().findViewById(R.id.tv_part_read).performClick();
        Intent read = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HomeworkReadBookActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(301, ((ReadTextEntity) read.getSerializableExtra("entity")).page_id);
        card().getView().findViewById(R.id.tv_part_words).performClick();
        assertEquals(HomeworkReciteWordsActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // the words by hand: the homework's words are loaded (110) first
        card().getView().findViewById(R.id.tv_part_write).performClick();
        // peekNextStartedActivity leaves the intent in place, so the wait does not take it from
        // the next line.
        AppHarness.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent write = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WordHandwritingActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(117, write.getIntExtra(WordHandwritingActivity.EXTRA_HOMEWORK_ID, 0));
        // Two words in the list handed to the handwriting screen.
        assertEquals(2, ((List<?>) write.getSerializableExtra(WordHandwritingActivity.EXTRA_WORD_LIST)).size());
    }

    @Test
    public void withoutItsPageATextsButtonOnlyToasts() {
        openList();
        // The book is not on the server yet: back closes the tip of its first load, and no page comes.
        server.data().getAsJsonObject("books").remove("3_1_1_0");
        // Each pair is the card's part button, then the button on that part's screen that needs
        // the missing page.
        for (int[] ids : new int[][]{{R.id.tv_part_read, R.id.tv_right_read}, {R.id.tv_part_recite, R.id.tv_right_exam}}) {
            // startPart, not openPart: with no book the page never binds, so there is nothing to
            // wait for.
            Activity waiting = startPart(ids[0]);
            // Backing out of the dialog of the first load leaves the screen open with no page.
            ShadowDialog.getLatestDialog().onBackPressed();
            waiting.findViewById(ids[1]).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("本页面没有"));
            // Destroyed inside the loop because the next startPart replaces part.
            part.pause().stop().destroy();
        }
        // Cleared so tearDown does not destroy it again.
        part = null;
    }

    @Test
    public void readingFailsInSilencePassesARoundWithVoiceAndTheLastRoundHandsInTheHomework() {
        // Only the text to read is left of homework 117 (its lessons' items are done).
        JsonObject homework = server.data().getAsJsonArray("homework").get(1).getAsJsonObject();
        // The edits go into the server's live JSON before openList, so the first load already sees
        // them.
        for (String done : new String[]{"if_exercises_finished", "if_word_finished", "if_hand_written_work_finished"}) {
            homework.addProperty(done, 1);
        }
        // The first recite text and read texts 1 and 2 are marked finished, which leaves read text
        // 0 as the one part left.
        homework.getAsJsonArray("recite_text_list").get(0).getAsJsonObject().addProperty("if_finished", 1);
        for (int lesson = 1; lesson < 3; lesson++) {
            homework.getAsJsonArray("read_text_list").get(lesson).getAsJsonObject().addProperty("if_finished", 1);
        }
        openList();
        Activity read = openPart(R.id.tv_part_read);
        // Paused as it would be under the read screen; resumed later to make it reload.
        main.pause();
        assertEquals("开始\n第1遍", text(read, R.id.tv_right_read));

        // Silence: amplitude 0 for the first round, which should fail.
        heard = AppHarness.microphoneHears(0);
        read.findViewById(R.id.tv_right_read).performClick();
        Dialog result = recordThePage(read, R.id.rb_read_stars);
        assertEquals("朗读不合格", ((TextView) result.findViewById(R.id.tv_title)).getText().toString());

        // A fresh source at amplitude 8000 before continuing, so the retried round hears a tone.
        heard = AppHarness.microphoneHears(8000);
        result.findViewById(R.id.bt_continue).performClick();
        result = recordThePage(read, R.id.rb_read_stars);
        assertEquals("朗读合格", ((TextView) result.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(3f, ((RatingBar) result.findViewById(R.id.rb_read_stars)).getRating(), 0f);
        // Continuing after a pass moves the screen on to round 2.
        result.findViewById(R.id.bt_continue).performClick();
        assertEquals("开始\n第2遍", text(read, R.id.tv_right_read));

        // The second of two rounds hands the text in (126); the list hears of it and, all done, the coins.
        for (int i = 0; i < 3; i++) {
            // No result dialog is awaited in this round; the hand-in is checked through the toast
            // and the server data instead.
            recordASentence(read);
        }
        AppHarness.waitFor(() -> "熟读作业已完成".equals(ShadowToast.getTextOfLatestToast()));
        // homework is the server's own object, so this reads the flag the app's hand-in set there.
        assertEquals(1, homework.getAsJsonArray("read_text_list").get(0).getAsJsonObject().get("if_finished").getAsInt());
        // Closed by the test itself, so part is cleared for tearDown.
        part.pause().stop().destroy();
        part = null;
        // Resuming the list makes it report the finished homework and load again.
        main.resume();
        AppHarness.waitFor(() -> "本次作业已经全部完成，获得5智慧币".equals(ShadowToast.getTextOfLatestToast()));
        // The list loads afresh, its card showing the text read.
        AppHarness.waitFor(() -> main.get().findViewById(R.id.rl_loading).getVisibility() == View.GONE
                && card() != null && card().getView() != null
                && ((TextView) card().getView().findViewById(R.id.tv_part_read)).getText().toString().endsWith("已完成"));
        // It still finds the older homework.
        pager().setCurrentItem(0);
        // Going to the first card still brings the three older ones, giving 18 pages.
        AppHarness.waitFor(() -> pager().getAdapter().getCount() == 18);
    }

    @Test
    public void recitingCountsDownScoresEachLessonAndHandsInThePass() {
        // Set before openList; the tone is heard from the first take on.
        heard = AppHarness.microphoneHears(8000);
        openList();
        Activity recite = openPart(R.id.tv_part_recite);
        recite.findViewById(R.id.tv_right_exam).performClick();
        // The exam begins with the countdown dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CountDownDialog && ShadowDialog.getLatestDialog().isShowing());
        // The microphone shows only once the countdown is over.
        AppHarness.waitFor(() -> recite.findViewById(R.id.rv_micphone).getVisibility() == View.VISIBLE);

        Dialog result = recordThePage(recite, R.id.rb_exam_stars);
        assertEquals("合格", ((TextView) result.findViewById(R.id.tv_exam_result)).getText().toString());
        // The lesson's result reaches the server (108).
        AppHarness.waitFor(() -> server.data().has("lesson_results") && server.data().getAsJsonObject("lesson_results").has("3021"));
        assertEquals(3, server.data().getAsJsonObject("lesson_results").getAsJsonObject("3021").get("star").getAsInt());

        // Committing hands in the recitation after the lesson result has gone to the server.
        result.findViewById(R.id.bt_commit).performClick();
        AppHarness.waitFor(() -> "作业已经成功提交！".equals(ShadowToast.getTextOfLatestToast()));
        // Read back from the server's live JSON to see the flag the hand-in set.
        JsonObject text = server.data().getAsJsonArray("homework").get(1).getAsJsonObject()
                .getAsJsonArray("recite_text_list").get(0).getAsJsonObject();
        assertEquals(1, text.get("if_finished").getAsInt());
        // The card's own entity must show the same flag, so the list took the change in without
        // reopening.
        HomeworkEntity homework = card().homeworkEntity;
        assertEquals(1, homework.recite_text_list.get(0).if_finished);
    }
}
