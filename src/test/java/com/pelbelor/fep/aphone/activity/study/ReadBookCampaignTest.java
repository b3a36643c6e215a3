/*
 * setUp takes the book's pages from ReadBookTest.storeBook, grants the purchase through AppHarness
 * and builds the campaign reading screen from the intent a JumpOpHandler jump starts. Tests wait
 * for the shown page, which they read from the screen's private currentPageView field by
 * reflection. They tap sentences, run a recorded exam, or raise the server's book version to drive
 * the update prompt. Results are checked in the page entities, the dialogs and the server's
 * lesson_results.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.JumpOpHandler;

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

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadBookCampaignTest {
    private ActivityController<ReadBookCampaignActivity> controller;
    private ReadBookCampaignActivity activity;
    /**
     * Entities kept from setUp; the tests take the expected texts from them and pass them to
     * ReadBookTest.tap.
     */
    private List<BookPageEntity> pages;
    private AppServer server;

    @Before
    public void setUp() {
        server = AppHarness.server();
        pages = ReadBookTest.storeBook(0, 2);
        // bought through the test's own grant, and opened as the router's op 7 opens it
        AppHarness.buy("ZHL_DIANDU_EXERCISE");
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
        // The jump only records the intent it starts on the frame; the next line builds the screen
        // from it.
        JumpOpHandler.dispatchJump(frame, JsonHp.getGson().fromJson("{'op_type':7,'grade_id':3,'volume_id':1,'book_type':2}", JumpOpEntity.class), false);
        controller = Robolectric.buildActivity(ReadBookCampaignActivity.class, shadowOf(frame).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        controller.pause().stop().destroy();
    }

    /** The page the screen shows, once its files are there and it is bound. */
    private BookImageClickView shownPage() {
        // Non-null and tagged init means the files are there and the page is bound.
        AppHarness.waitFor(() -> shown() != null && "init".equals(shown().getTag()));
        return shown();
    }

    private BookImageClickView shown() {
        try {
            // currentPageView is private to the screen, so it is read by reflection each time and
            // always gives the page now shown.
            java.lang.reflect.Field field = ReadBookCampaignActivity.class.getDeclaredField("currentPageView");
            field.setAccessible(true);
            return (BookImageClickView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            // Reflection's checked exceptions are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private Dialog dialogWith(int id) {
        // Waits for a showing dialog that holds the view, so an earlier dialog without it is
        // passed over.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensTheExerciseBookOnItsFirstPageAndPlaysATappedSentence() {
        // Two pages, opened on the first.
        assertEquals(2, ((HackyViewPager) activity.findViewById(R.id.vp_container)).getAdapter().getCount());
        assertEquals(0, ((HackyViewPager) activity.findViewById(R.id.vp_container)).getCurrentItem());
        BookImageClickView view = shownPage();
        BookPageDataEntity second = pages.get(0).click_data.get(1);
        // Taps the second sentence of the first page.
        ReadBookTest.tap(view, pages.get(0), second);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals("Listen and number.", view.getCurrentBoookEntity().english_text);
    }

    @Test
    public void theExamAfterItsCountdownScoresEachRecordedSentenceAndSendsTheResult() {
        // Granted only here, since this is the one test that records.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BookImageClickView view = shownPage();
        // The recitation tab brings up the right-hand panel with the exam button.
        activity.findViewById(R.id.tv_recitation).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_right_recitation).getVisibility());
        activity.findViewById(R.id.tv_right_exam).performClick();
        View mic = activity.findViewById(R.id.rv_micphone);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CountDownDialog && ShadowDialog.getLatestDialog().isShowing());
        // The microphone stays hidden while the countdown dialog shows.
        assertEquals(View.GONE, mic.getVisibility());
        AppHarness.waitFor(() -> mic.getVisibility() == View.VISIBLE);
        TextView guide = (TextView) activity.findViewById(R.id.tv_guide);

        // Two sentences to a tone, the last to silence.
        int[] loudness = {8000, 8000, 0};
        BookPageDataEntity[] recited = new BookPageDataEntity[3];
        for (int i = 0; i < 3; i++) {
            // Spaces are stripped before comparing, so the guide's spacing does not matter; i + 1
            // numbers the sentences from 1.
            assertEquals("点击开始第" + (i + 1) + "句录音", guide.getText().toString().replace(" ", ""));
            BookPageDataEntity sentence = view.getCurrentBoookEntity();
            // Sentences come in the order of the page's click_data.
            assertEquals(pages.get(0).click_data.get(i).english_text, sentence.english_text);
            // A new source for each sentence, starting a new counter; that is why the wait below
            // can compare with 16000 directly.
            AtomicLong heard = AppHarness.microphoneHears(loudness[i]);
            mic.performClick();
            AppHarness.waitFor(() -> heard.get() >= 16000);
            mic.performClick();
            // The take is over once the page moves off this sentence.
            AppHarness.waitFor(() -> view.getCurrentBoookEntity() != sentence);
            recited[i] = sentence;
        }
        // The first sentence, heard at 8000, scores 10000; the third, heard in silence, scores 0.
        assertEquals(10000, recited[0].last_audio_score);
        assertEquals(0, recited[2].last_audio_score);

        Dialog result = dialogWith(R.id.rb_exam_stars);
        assertEquals("合格", ((TextView) result.findViewById(R.id.tv_exam_result)).getText().toString());
        assertEquals(1f, ((RatingBar) result.findViewById(R.id.rb_exam_stars)).getRating(), 0f);
        // The lesson's result reaches the server (request 108).
        AppHarness.waitFor(() -> server.data().has("lesson_results") && server.data().getAsJsonObject("lesson_results").has("3041"));
        JsonObject sent = server.data().getAsJsonObject("lesson_results").getAsJsonObject("3041");
        // 6666 is the integer mean of 10000, 10000 and 0.
        assertEquals(6666, sent.get("last_score").getAsInt());
        assertEquals(1, sent.get("star").getAsInt());
        // The spans are sent as one string; splitting on the separator gives one entry per
        // recorded sentence, 3 here.
        assertEquals(3, sent.get("audio_span_times").getAsString().split("￥").length);
    }

    @Test
    public void theUpdatePromptRefreshesTheBook() {
        shownPage();
        // The server's live JSON for the book; edits here change what the next load fetches.
        JsonObject book = server.data().getAsJsonObject("books").getAsJsonObject("3_1_0_2");
        book.addProperty("publish_version", 2);
        // Only the first sentence's text changes, so the entities kept from setUp still serve for
        // tapping.
        book.getAsJsonArray("pages").get(0).getAsJsonObject().getAsJsonArray("click_data").get(0).getAsJsonObject()
                .addProperty("english_text", "Look and draw.");
        // The screen's check for a newer book, as when its data is a day old.
        BookDataLoader.obtain(3, 1, 0, 2, 2).load();
        // The update prompt is the dialog that shows a positive button.
        Dialog prompt = dialogWith(R.id.btn_positive);
        assertEquals("检测到书本资源有更新，是否更新？", ((TextView) prompt.findViewById(R.id.tv_message)).getText().toString());
        prompt.findViewById(R.id.btn_positive).performClick();

        // The cache holds version 2 once the refreshed book is stored.
        AppHarness.waitFor(() -> BookPageCache.getInstance().queryVersion(3, 1, 0, 2, 2) != null
                && BookPageCache.getInstance().queryVersion(3, 1, 0, 2, 2).publish_version == 2);
        BookPageDataEntity first = pages.get(0).click_data.get(0);
        // The tap is repeated inside the wait because the page is bound again after the refresh;
        // it ends once the tapped sentence shows the new text.
        AppHarness.waitFor(() -> {
            ReadBookTest.tap(shownPage(), pages.get(0), first);
            return shown().getCurrentBoookEntity() != null && "Look and draw.".equals(shown().getCurrentBoookEntity().english_text);
        });
    }
}
