/*
 * Robolectric tests of the course route: the study guide lists a catalog's levels from the harness
 * server, and each level opens a read or recite screen whose results are posted back to the
 * server. setUp starts the server, logs in user 10001, grants audio recording and registers the
 * test on EventBus so that posted CatalogStudyStatusEvents collect in statuses. tearDown undoes
 * this and destroys every screen the test built. The helpers turn the next started intent into a
 * live activity, wait for guide rows, dialogs, bound pages and server-side records, and drive the
 * exam by clicking the microphone while AppHarness feeds it a tone.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.event.CatalogStudyStatusEvent;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseRouteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built through opened or lesson, or added by hand. tearDown destroys the
     * ones still alive; the first one built, usually the guide, is screens.get(0).
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Filled by onEventMainThread in posting order.
     */
    private final List<CatalogStudyStatusEvent> statuses = new ArrayList<>();
    private AppServer server;
    /**
     * Set by openGuide; rows and level read from it, so they need openGuide to run first.
     */
    private StudyGuideActivity guide;

    /**
     * This EventBus finds subscriber methods by their onEvent name prefix, so this method must
     * keep its name and stay public for register to accept the test.
     */
    public void onEventMainThread(CatalogStudyStatusEvent event) {
        statuses.add(event);
    }

    @Before
    public void setUp() {
        server = AppHarness.server();
        UserEntity user = new UserEntity();
        user.user_id = 10001;
        OwnApplicationLike.loginUser(user);
        // Granting RECORD_AUDIO keeps the lesson screens' recording path from stopping at a
        // permission check.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Resets the shadow microphone's source, so a tone set by one test does not carry into the
        // next.
        ShadowAudioRecord.clearSource();
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens a test already destroyed itself are skipped, so their lifecycle calls are
            // not repeated.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** The screen the app started last, from that activity (or the application). */
    private <T extends Activity> T opened(Class<T> type, Activity from) {
        // With from null the application's queue is read; that is where
        // StudyGuideActivity.start(app, …) lands. An empty queue gives null, and the next line
        // then throws.
        Intent intent = from != null ? shadowOf(from).getNextStartedActivity() : shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The catalog as request 221 gives it, opened with StudyGuideActivity.start. */
    private void openGuide(int catalogId) {
        // AppHarness.request(221, catalogId) yields the catalog entity as the server serves it, so
        // the guide starts from the same data the app would fetch.
        StudyGuideActivity.start(app, (CourseCatalogEntity) AppHarness.request(221, catalogId));
        guide = opened(StudyGuideActivity.class, null);
        // Rows are added asynchronously, so the helper returns only once at least one level row
        // exists.
        AppHarness.waitFor(() -> rows().getChildCount() > 0);
    }

    private ViewGroup rows() {
        return (ViewGroup) guide.findViewById(R.id.ll_guide);
    }

    private View level(int index, int id) {
        return rows().getChildAt(index).findViewById(id);
    }

    /**
     * Several dialogs may show in turn, such as loading and results, so the wait is for the latest
     * one to be showing and also to contain the requested view.
     */
    private static Dialog dialogWith(int id) {
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theGuideBuildsItsLevelsAndALockedLevelToasts() {
        openGuide(1);
        // Catalog 1 on the server has three resources, giving one row each.
        assertEquals(3, rows().getChildCount());
        assertEquals("熟读 Unit 1", ((TextView) level(0, R.id.tv_chapter_title)).getText().toString());
        // 300 gold: three coins; only the first level is open.
        assertEquals(View.VISIBLE, level(0, R.id.iv_coin2).getVisibility());
        assertEquals(View.GONE, level(0, R.id.iv_coin3).getVisibility());
        assertEquals(View.GONE, level(0, R.id.iv_guide_chapter_lock).getVisibility());
        assertEquals(View.VISIBLE, level(1, R.id.iv_guide_chapter_lock).getVisibility());
        // A locked level shows a toast and starts nothing, which is checked on the guide's own
        // queue.
        level(2, R.id.iv_guide_chapter).performClick();
        assertEquals("还没闯到这里哦，先闯前面的关卡吧！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(guide).getNextStartedActivity());
        // The background (request 144) is fetched; the box (232) names the first level to finish.
        AppHarness.waitFor(() -> new File(DownloadCacheHelper.getLocalPath(1, 0L, server.url() + "files/course_bg.png")).exists());
        level(2, R.id.iv_treasure_box).performClick();
        assertEquals("还有关卡「熟读 Unit 1」没有完成，通过全部关卡才能打开宝箱哦",
                ((TextView) dialogWith(R.id.tv_message).findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void aLevelOpensTheScreenOfItsKind() {
        // The first level was done before: the second is open too.
        server.data().getAsJsonObject("catalogs").getAsJsonObject("1").getAsJsonArray("resources").get(0)
                .getAsJsonObject().addProperty("get_gold", 300);
        openGuide(1);
        // With the first resource's get_gold set to 300 before the guide opens, level 1 is
        // unlocked, and clicking it starts its screen at once with module 102.
        level(1, R.id.iv_guide_chapter).performClick();
        CourseResourceEntity recite = (CourseResourceEntity) shadowOf(guide).getNextStartedActivity().getSerializableExtra("RESOURCE");
        assertEquals(102, recite.module_id);
        // Back one level: the robot walks there, then its screen opens.
        level(0, R.id.iv_guide_chapter).performClick();
        // The walk back takes time, so the start is awaited with peek, which leaves the intent in
        // the queue for the next line to take.
        AppHarness.waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent read = shadowOf(guide).getNextStartedActivity();
        assertEquals(CourseReadBookActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(101, ((CourseResourceEntity) read.getSerializableExtra("RESOURCE")).module_id);
    }

    @Test
    public void leavingWhileTheRobotWalksToTheBoxOpensNothing() throws InterruptedException {
        // Every level was done before, so 232 would open the box; the last one is played again.
        JsonObject catalog = server.data().getAsJsonObject("catalogs").getAsJsonObject("1");
        for (int i = 0; i < 3; i++) {
            catalog.getAsJsonArray("resources").get(i).getAsJsonObject().addProperty("get_gold", 300);
        }
        openGuide(1);
        // The last level is unlocked, so its screen starts at once, and its RESOURCE extra is kept
        // to hand back as if that screen had returned.
        level(2, R.id.iv_guide_chapter).performClick();
        CourseResourceEntity last = (CourseResourceEntity) shadowOf(guide).getNextStartedActivity().getSerializableExtra("RESOURCE");
        // Back from it the robot walks to the box, and the user leaves on the way: the box (232) stays shut.
        screens.get(0).newIntent(new Intent(app, StudyGuideActivity.class).putExtra("RESOURCE", last));
        screens.get(0).pause().stop().destroy();
        // The sleep gives any late request time to reach the server before box_status is read; a
        // value still at 0 shows the box was not opened.
        Thread.sleep(1000);
        assertEquals(0, catalog.get("box_status").getAsInt());
    }

    /** The page of the lesson, once its files are fetched and it is bound. */
    private static BookImageClickView page(Activity screen) {
        ViewGroup pager = (ViewGroup) screen.findViewById(R.id.vp_container);
        // A child view alone may still be loading; the page counts as ready only once its tag is
        // "init".
        AppHarness.waitFor(() -> pager.getChildCount() > 0 && "init".equals(pager.getChildAt(0).getTag()));
        return (BookImageClickView) pager.getChildAt(0);
    }

    /** Starts the exam and reads each sentence into a microphone hearing a tone (amplitude 0: silence). */
    private static void recite(Activity screen, int amplitude) {
        // The returned counter grows as the screen reads audio from the microphone.
        AtomicLong heard = AppHarness.microphoneHears(amplitude);
        BookImageClickView page = page(screen);
        // The exam toggle is clicked only when it is not already selected, so running recite twice
        // on one screen does not switch the exam off.
        if (!screen.findViewById(R.id.tv_right_exam).isSelected()) {
            screen.findViewById(R.id.tv_right_exam).performClick();
        }
        // Each pass records one sentence and waits for the page to move on; the loop ends when the
        // page has no current sentence, and a page that never advances blocks in waitFor.
        while (page.getCurrentBoookEntity() != null) {
            final BookPageDataEntity sentence = page.getCurrentBoookEntity();
            long before = heard.get();
            screen.findViewById(R.id.rv_micphone).performClick();
            // Recording stops only after 16000 more units are heard, so every sentence gets the
            // same amount of audio.
            AppHarness.waitFor(() -> heard.get() >= before + 16000);
            screen.findViewById(R.id.rv_micphone).performClick();
            AppHarness.waitFor(() -> page.getCurrentBoookEntity() != sentence);
        }
    }

    private JsonObject sent(String kind, int id) {
        // Results reach the server asynchronously, keyed by kind and then by the id as a string;
        // deepCopy keeps the returned object from changing with later server edits.
        AppHarness.waitFor(() -> server.data().has(kind) && server.data().getAsJsonObject(kind).has(String.valueOf(id)));
        return server.data().getAsJsonObject(kind).getAsJsonObject(String.valueOf(id)).deepCopy();
    }

    @Test
    public void theReadLevelScoresTheRecordingAndTheGuideMovesOn() {
        openGuide(1);
        level(0, R.id.iv_guide_chapter).performClick();
        AppHarness.waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        CourseReadBookActivity read = opened(CourseReadBookActivity.class, guide);

        // A silent recording followed by the read-again button gives a baseline score.
        recite(read, 0);
        dialogWith(R.id.rb_exam_stars).findViewById(R.id.bt_commit).performClick();   // 再读一遍
        int silent = sent("lesson_results", 3011).get("last_score").getAsInt();
        // Removing lesson_results makes the next sent() wait for a fresh post instead of returning
        // the silent one.
        server.data().remove("lesson_results");
        recite(read, 8000);
        Dialog stars = dialogWith(R.id.rb_exam_stars);
        // A tone of amplitude 8000 must score above silence.
        assertTrue(sent("lesson_results", 3011).get("last_score").getAsInt() > silent);

        stars.findViewById(R.id.bt_restart).performClick();   // 继续学习: 197, 198, back to the guide
        AppHarness.waitFor(() -> shadowOf(read).peekNextStartedActivity() != null);
        // The course result for resource 101 records three stars.
        assertEquals(3, sent("course_results", 101).get("star").getAsInt());
        // Handing the intent to the guide's controller replays the return to the guide.
        screens.get(0).newIntent(shadowOf(read).getNextStartedActivity());
        assertTrue(read.isFinishing());
        // The first level now shows the star drawable, identified by the resource id it was
        // created from.
        assertEquals(R.drawable.guide_chapter_star, shadowOf(((ImageView) level(0, R.id.iv_guide_chapter)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, level(1, R.id.iv_guide_chapter_lock).getVisibility());
        assertEquals(1, statuses.get(0).studyStatus);
        // The robot walks on to the next level and waits there.
        AppHarness.waitFor(() -> guide.findViewById(R.id.iv_study_guide_tip).getVisibility() == View.VISIBLE);
        // The walk ends with the tip shown, and the next level's screen does not start by itself.
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    @Test
    public void aHomeworkReciteLevelSendsTheLessonAndSubmitsTheHomework() {
        // A resource built by hand with homework_id 7, so the screen posts both a lesson result
        // and a homework result under that id.
        CourseResourceEntity resource = new CourseResourceEntity();
        resource.module_id = 102;
        resource.catalog_id = 1;
        resource.title = "背诵 Unit 2";
        resource.source = 2;
        resource.oral_coefficient = 80;
        resource.homework_id = 7;
        resource.content = new ArrayList<>();
        resource.content.add(new CourseResourceEntity.LessonContent());
        resource.content.get(0).lesson_id = 3021;
        ActivityController<CourseReciteBookActivity> controller = Robolectric.buildActivity(CourseReciteBookActivity.class,
                new Intent(app, CourseReciteBookActivity.class).putExtra("RESOURCE", resource)).setup();
        screens.add(controller);

        recite(controller.get(), 8000);
        // audio_span_times joins spans with '￥', so three parts match three recorded sentences, as
        // do the three result_jsons below.
        assertEquals(3, sent("lesson_results", 3021).get("audio_span_times").getAsString().split("￥").length);
        JsonObject homework = sent("homework_results", 7);
        assertEquals(3021, homework.get("lesson_id").getAsInt());
        assertEquals(102, homework.get("course_module_id").getAsInt());
        assertEquals(3, homework.getAsJsonArray("result_jsons").size());
        Dialog done = dialogWith(R.id.tv_message);
        assertEquals("恭喜你，背诵 Unit 2作业已提交成功！", ((TextView) done.findViewById(R.id.tv_message)).getText().toString());
        // The success dialog's positive button finishes the recite screen.
        done.findViewById(R.id.btn_positive).performClick();
        assertTrue(controller.get().isFinishing());
    }

    /** A level's screen opened on its lesson, as the guide opens it. */
    private ActivityController<? extends Activity> lesson(Class<? extends Activity> type, int lessonId) {
        // The resource carries one lesson id, and every other field keeps its default.
        CourseResourceEntity resource = new CourseResourceEntity();
        resource.content = new ArrayList<>();
        resource.content.add(new CourseResourceEntity.LessonContent());
        resource.content.get(0).lesson_id = lessonId;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                new Intent(app, type).putExtra("RESOURCE", resource)).setup();
        screens.add(controller);
        return controller;
    }

    @Test
    public void theLessonScreensSwipeAfterAPageIsFetchedAndTheExamWaitsForThePages() throws IOException {
        List<Class<? extends Activity>> types = Arrays.asList(CourseReadBookActivity.class, CourseReciteBookActivity.class);
        for (Class<? extends Activity> type : types) {
            // Read uses lesson 3011 and recite uses 3021.
            ActivityController<? extends Activity> fetched = lesson(type, type == CourseReadBookActivity.class ? 3011 : 3021);
            // page() blocks until the first page is bound; only then is swipeEnabled checked.
            page(fetched.get());
            assertTrue(((HackyViewPager) fetched.get().findViewById(R.id.vp_container)).swipeEnabled);
            // Destroyed here so the next screen's dialogs and intents are not mixed with this
            // one's; tearDown then skips it.
            fetched.pause().stop().destroy();
        }
        // A server that never answers: back closes the loading dialog, and the exam button only toasts.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            RequestExecutor.setBaseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            for (Class<? extends Activity> type : types) {
                // Lesson 3011 serves for both types, since no page arrives either way.
                Activity waiting = lesson(type, 3011).get();
                // The latest dialog is the loading one shown during the fetch, and back dismisses
                // it.
                ShadowDialog.getLatestDialog().onBackPressed();
                waiting.findViewById(R.id.tv_right_exam).performClick();
                // Only the fixed start of the toast text is checked.
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("本页面没有"));
            }
        }
    }

    @Test
    public void aLockedCatalogOpensOnlyOnceBought() {
        // Catalog 2 is not yet bought, so start shows the lock dialog and launches nothing.
        CourseCatalogEntity catalog = (CourseCatalogEntity) AppHarness.request(221, 2);
        StudyGuideActivity.start(app, catalog);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("该课程尚未开通，开通后即可使用",
                ((TextView) dialogWith(R.id.tv_message).findViewById(R.id.tv_message)).getText().toString());

        // After the purchase the same catalog opens and shows two levels.
        AppHarness.buy("ZHL_CONSOLIDATE_AFTER_CLASS");
        openGuide(2);
        assertEquals(2, rows().getChildCount());
    }
}
