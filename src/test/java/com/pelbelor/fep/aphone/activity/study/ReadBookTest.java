/*
 * Robolectric tests of the book-reading screen, run against the harness server. setUp logs a user
 * in and loads the book's page records through storeBook. Each test then calls open, which buys
 * the book, taps the frame's book tab and builds ReadBookActivity from the intent that tap
 * started. page and pageView find a pager child by reading the private page field of each
 * BookImageClickView and comparing its id with the stored pages. tap turns a sentence region into
 * touch coordinates. Only open sets controller, so tearDown destroys an activity only when a test
 * opened one.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.db.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.PrefKeys;
import com.pelbelor.fep.aphone.util.media.MediaPlayerController;

import appserver.AppServer;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadBookTest {
    /**
     * Set by open and driven through pause, stop and destroy by tearDown and by the restore test,
     * which needs the leave-time save to run.
     */
    private ActivityController<ReadBookActivity> controller;
    private ReadBookActivity activity;
    /**
     * The book's pages in the order the DAO query returns them; tests index this list as if it
     * were the pager's page order.
     */
    private List<BookPageEntity> pages;
    private AppServer server;

    @Before
    public void setUp() {
        // The harness server; tests read its data() JSON to check what the app sent.
        server = AppHarness.server();
        pages = storeBook(1, 0);
    }

    /**
     * The user (grade 3, volume 1, exercise book 2) logs in and the book of these types is stored,
     * as choosing the book does; its pages. Each audio file plays 2.4 s, as the stand-in's files do.
     */
    static List<BookPageEntity> storeBook(int bookType, int exerciseType) {
        // Installed before the load, so every player created afterwards reports this duration and
        // playback ends on its own, which the waits on isPlaying depend on.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        UserEntity user = new UserEntity();
        user.user_id = 10001;
        user.grade_id = 3;
        user.volume = 1;
        // These two fields stay fixed whatever arguments are passed; only the loader and the DAO
        // key follow bookType and exerciseType.
        user.book_type = 1;
        user.exercise_type = 2;
        OwnApplicationLike.loginUser(user);
        // The loader, needsRefresh and the DAO query all take the same five values (3, 1,
        // bookType, exerciseType, 2), so the query reads back what load stored.
        BookDataLoader.obtain(3, 1, bookType, exerciseType, 2).load();
        // Queries only after needsRefresh reports the key as fresh, so the returned list reflects
        // the finished load.
        AppHarness.waitFor(() -> !BookDataLoader.needsRefresh(3, 1, bookType, exerciseType, 2));
        return BookPageDao.getInstance().query(3, 1, bookType, exerciseType, 2);
    }

    @After
    public void tearDown() {
        // ShadowAudioRecord's source is static, so it is cleared here to keep one test's
        // microphone input out of the next.
        ShadowAudioRecord.clearSource();
        if (controller != null) {
            // Pause, stop, destroy in that order, as a real exit runs them; the activity's
            // leave-time work happens along this path.
            controller.pause().stop().destroy();
        }
    }

    /** The user's book, bought through the test's own grant and opened from the frame's book tab. */
    private void open() {
        // The purchase is made through the harness before any screen is built.
        AppHarness.buy("ZHL_DIANDU_BOOK");
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
        frame.findViewById(R.id.tab_book).performClick();
        // The reader gets exactly the intent and extras the book tab produced. Calling open a
        // second time builds a fresh frame and reader and replaces controller and activity.
        controller = Robolectric.buildActivity(ReadBookActivity.class, shadowOf(frame).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private HackyViewPager pager() {
        return (HackyViewPager) activity.findViewById(R.id.vp_container);
    }

    /** The page view of that index, once its files are there and it is bound. */
    private BookImageClickView page(int index) {
        // Waits for two things: a bound child for that page, and its tag set to the string "init".
        // Pages the pager has not created yet keep this waiting until they are.
        AppHarness.waitFor(() -> pageView(index) != null && "init".equals(pageView(index).getTag()));
        return pageView(index);
    }

    private BookImageClickView pageView(int index) {
        // Matches on page id rather than child position, because the order of a pager's children
        // need not follow the page order.
        for (int i = 0; i < pager().getChildCount(); i++) {
            View child = pager().getChildAt(i);
            // Children whose page field is still null are not bound yet and are skipped.
            if (child instanceof BookImageClickView && readPage((BookImageClickView) child) != null
                    && pages.get(index).id == ((BookPageEntity) readPage((BookImageClickView) child)).id) {
                return (BookImageClickView) child;
            }
        }
        return null;
    }

    private static Object readPage(BookImageClickView view) {
        try {
            // Reads the private field by its name. If the field is renamed, this throws
            // IllegalStateException and every test that uses page() fails.
            java.lang.reflect.Field field = BookImageClickView.class.getDeclaredField("page");
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the middle of a sentence region, where the page image is fitted into the view. */
    static void tap(BookImageClickView view, BookPageEntity page, BookPageDataEntity region) {
        // The page image is treated as a 240 by 320 space, scaled to fit and centred. For example,
        // a 480 by 800 view gives scale min(2, 2.5) = 2 and a vertical margin of (800 - 640) / 2 =
        // 80. A region with left 10, right 50, top 20 and bottom 40 is then tapped at x = 0 + 30 *
        // 2 = 60 and y = 80 + 30 * 2 = 140.
        float scale = Math.min(view.getWidth() / 240f, view.getHeight() / 320f);
        float x = (view.getWidth() - 240 * scale) / 2 + (region.left + region.right) / 2f * scale;
        float y = (view.getHeight() - 320 * scale) / 2 + (region.top + region.bottom) / 2f * scale;
        // Down and up share one time and one point, so the gesture is a tap with no movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void opensTheStoredBookFetchingThePagesFilesAndRestoresTheSavedPage() {
        // The image is absent before opening, so its presence afterwards shows that open fetched
        // it.
        assertFalse(new File(AppConfig.getImagePath(pages.get(0).image)).exists());
        open();
        // The book has three pages and opens at index 0 because no page was saved yet.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(0, pager().getCurrentItem());
        // The first page's image and audio are fetched before the page shows, under their progress.
        page(0);
        // The fetch is recognised by any shown dialog that contains the pb_download progress view.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.pb_download) != null));
        assertTrue(new File(AppConfig.getImagePath(pages.get(0).image)).exists());
        assertTrue(new File(AppConfig.getAudioPath(pages.get(0).click_data.get(0).audio_id)).exists());

        // Leaving on page 2 keeps it for the next time.
        activity.setCurrentPage(1);
        // Waits for the second page to bind before the activity is left, so the page being saved
        // is the one shown.
        page(1);
        controller.pause().stop().destroy();
        // The preference stores the page id, not the index, under a key built from user 10001 and
        // the grade, volume, book type and exercise type storeBook used. Reopening maps that id
        // back to index 1.
        assertEquals(pages.get(1).id, PrefKeys.getInt(RuntimeEnvironment.getApplication(), "KEY_READ_PAGE_10001_3_1_1_0", 0));
        // The first controller was already destroyed above; tearDown destroys this new one.
        open();
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void tappingARegionPlaysItsSentence() {
        open();
        BookImageClickView view = page(0);
        // The second region is used so the check cannot pass just because the first sentence was
        // selected by default.
        BookPageDataEntity second = pages.get(0).click_data.get(1);
        tap(view, pages.get(0), second);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(second.english_text, view.getCurrentBoookEntity().english_text);
        // The player's duration is the region's audio_end minus audio_start, so only the
        // sentence's span plays, not the whole 2400 ms file.
        assertEquals(second.audio_end - second.audio_start, AudioPlayer.getInstance().getDuration());
        // The span ends where the sentence does.
        AppHarness.waitFor(() -> !AudioPlayer.getInstance().isPlaying());
        // The current entity is cleared once the span has finished playing.
        assertEquals(null, view.getCurrentBoookEntity());
    }

    @Test
    public void readAllFetchesTheNextPagesFilesAndReadsIt() {
        // Only the first page's files are fetched on opening; the others are fetched on the way.
        readsTheWholeBook();
        // The third page's image exists only after reading all, so read-all fetched it while
        // moving through the book.
        assertTrue(new File(AppConfig.getImagePath(pages.get(2).image)).exists());
    }

    /** Reads all with the whole-book loop: every sentence of the book in order, on to the last page. */
    private void readsTheWholeBook() {
        open();
        page(0);
        final List<String> played = new ArrayList<>();
        // Each time playback starts, the listener records the current entity of the page the pager
        // is showing, which gives the order in which sentences were read.
        AudioPlayer.getInstance().addListener(new MediaPlayerController.PlayerListener() {
            @Override
            public void onPlayStart() {
                played.add(pageView(pager().getCurrentItem()).getCurrentBoookEntity().english_text);
            }

            @Override
            public void onPlayFinish() {
            }

            @Override
            public void onPlayPause() {
            }

            @Override
            public void onPlayStop() {
            }
        });
        // Read-all mode and the whole-book loop are chosen first; the click on the media progress
        // view then starts playback.
        activity.findViewById(R.id.tv_right_read_all).performClick();
        activity.findViewById(R.id.tv_cycle_book).performClick();
        activity.findViewById(R.id.pb_media_progress).performClick();

        // Sentence after sentence, then on to the next page, until the book ends.
        AppHarness.waitFor(() -> played.size() == 9 && !AudioPlayer.getInstance().isPlaying());
        assertEquals(2, pager().getCurrentItem());
        for (int i = 0; i < 9; i++) {
            // i / 3 picks the page and i % 3 the sentence, so i = 5 is page 1, sentence 2.
            assertEquals(pages.get(i / 3).click_data.get(i % 3).english_text, played.get(i));
        }
    }

    /** Starts the exam on the first page: recitation, then 考一考. */
    private BookImageClickView startExam() {
        // RECORD_AUDIO is granted before recording starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BookImageClickView view = page(0);
        // Recitation is chosen before the exam; the microphone button becomes visible only after
        // both clicks.
        activity.findViewById(R.id.tv_recitation).performClick();
        activity.findViewById(R.id.tv_right_exam).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_micphone).getVisibility());
        return view;
    }

    /** Taps the recorder, lets half a second of the microphone in, and taps again. */
    private void reciteASentence(AtomicLong heard) {
        // Records the counter before the first tap and stops only after it has grown by 16000, so
        // that much input was read while recording.
        long before = heard.get();
        activity.findViewById(R.id.rv_micphone).performClick();
        AppHarness.waitFor(() -> heard.get() >= before + 16000);
        activity.findViewById(R.id.rv_micphone).performClick();
    }

    @Test
    public void theExamScoresEachSentenceGivesStarsAndSendsTheLessonResult() {
        // The microphone input is installed before the reader opens.
        AtomicLong heard = AppHarness.microphoneHears(8000);
        open();
        BookImageClickView view = startExam();
        List<BookPageDataEntity> regions = pages.get(0).click_data;
        for (int i = 0; i < regions.size(); i++) {
            final String text = regions.get(i).english_text;
            // The exam starts on the first sentence and moves through them in order.
            assertEquals(text, view.getCurrentBoookEntity().english_text);
            reciteASentence(heard);
            // Scored: the exam moves on to the next sentence.
            AppHarness.waitFor(() -> view.getCurrentBoookEntity() == null || !text.equals(view.getCurrentBoookEntity().english_text));
        }
        // The result dialog is recognised by its rb_exam_stars view.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.rb_exam_stars) != null);
        android.app.Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("合格", ((TextView) result.findViewById(R.id.tv_exam_result)).getText().toString());
        assertEquals(3f, ((RatingBar) result.findViewById(R.id.rb_exam_stars)).getRating(), 0f);

        // The lesson's result reaches the server (request 108).
        String lesson = String.valueOf(regions.get(0).lesson_id);
        // The app sends the result asynchronously; the server stores it under lesson_results keyed
        // by the lesson id as a string.
        AppHarness.waitFor(() -> server.data().has("lesson_results") && server.data().getAsJsonObject("lesson_results").has(lesson));
        JsonObject sent = server.data().getAsJsonObject("lesson_results").getAsJsonObject(lesson);
        assertEquals(3, sent.get("star").getAsInt());
        // audio_span_times holds one part per recited sentence, joined by '￥', so the page's three
        // sentences give three parts.
        assertEquals(3, sent.get("audio_span_times").getAsString().split("￥").length);
        assertEquals("Recite", sent.get("score_type").getAsString());
    }

    @Test
    public void theEnginesLockCodeShowsTheCourseLockDialog() {
        // Nobody is logged in any more: the engine refuses to score.
        open();
        // Logged out after the reader has opened, so only the scoring step runs without a user.
        OwnApplicationLike.loginOut(RuntimeEnvironment.getApplication());
        AtomicLong heard = AppHarness.microphoneHears(8000);
        startExam();
        reciteASentence(heard);
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null);
        assertEquals("该课程尚未开通，开通后即可使用",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void theDownloadIconFetchesTheWholeBook() {
        open();
        page(0);
        // The icon is visible while the book is not fully downloaded.
        View icon = activity.findViewById(R.id.iv_download);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The download starts only after the confirmation dialog's btn_download is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
        // The icon is hidden once the download finishes.
        AppHarness.waitFor(() -> icon.getVisibility() == View.GONE);
        assertEquals("资源已下载完成", ShadowToast.getTextOfLatestToast());
        for (BookPageEntity page : pages) {
            assertTrue(new File(AppConfig.getImagePath(page.image)).exists());
        }
        // The book's download record, looked up with the storeBook key (3, 1, 1, 0, 2), is marked
        // with if_download 1.
        assertEquals(1, BookDownloadInfoDao.getInstance().query(3, 1, 1, 0, 2).if_download);
    }
}
