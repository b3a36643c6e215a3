/*
 * Drives the book chooser screen under Robolectric against the harness's local server. It checks
 * how the grade, edition and exercise-book picks gate the save button, how a stored choice and a
 * failed load are shown, and what a save writes to the user, the server and the book cache. Each
 * test starts with user 10001 logged in and a chooser opened with show_type 1. The helpers open a
 * picker by its row, tap an option by its text, and read TextViews. Every chooser opened is kept,
 * so teardown can destroy them all and then wait for requests still in flight.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.study.ReadBookActivity;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.entity.UserEntity;

import appserver.AppServer;
import zhl.common.request.RequestExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseBookTest {
    /**
     * The most recently opened chooser; each call to open() replaces it, and the helpers always
     * act on this one.
     */
    private ChooseBookActivity activity;
    /**
     * Holds every controller, not only the latest, because tests open several choosers and each
     * must be destroyed in teardown.
     */
    private final List<ActivityController<ChooseBookActivity>> opened = new ArrayList<>();
    /**
     * The harness server; tests read and edit its data() JSON to set up cases and to check what a
     * save sent.
     */
    private AppServer server;

    @Before
    public void setUp() {
        server = AppHarness.server();
        // Only user_id is set, so the first chooser starts with no stored grade, edition or
        // exercise book.
        UserEntity user = new UserEntity();
        user.user_id = 10001;
        OwnApplicationLike.loginUser(user);
        open();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its views and first
        // requests exist once this returns.
        ActivityController<ChooseBookActivity> controller = Robolectric.buildActivity(ChooseBookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseBookActivity.class).putExtra("show_type", 1)).setup();
        // Recorded straight away, so that teardown still destroys this chooser if the test fails
        // later.
        opened.add(controller);
        activity = controller.get();
    }

    /** Opens a picker by its row and taps the option with that name. */
    private void pick(int row, String option) {
        if (row == R.id.rl_business_version) {
            // Waits until the edition list has loaded, so the dialog about to open has options to
            // tap.
            AppHarness.waitFor(() -> !activity.publishList.isEmpty());
        }
        activity.findViewById(row).performClick();
        // Waits for the dialog to be showing, so getLatestDialog below is this picker and not an
        // older one.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            // Options match on their exact text. Each match is tapped, and if none matches nothing
            // is tapped.
            if (((TextView) options.getChildAt(i)).getText().toString().equals(option)) {
                options.getChildAt(i).performClick();
            }
        }
        // Waiting for the dialog to close keeps the next pick from finding this dialog still
        // showing and tapping inside it.
        AppHarness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingGradeEditionAndExerciseBookEnablesSaveAndAnEmptyEditionListClearsTheGrade() {
        View save = activity.findViewById(R.id.btn_save);
        // No choice has been made yet, so save starts disabled.
        assertFalse(save.isEnabled());

        // The server has no editions for this grade, so the chooser shows a toast and clears the
        // grade it just took.
        pick(R.id.rl_grade, "一年级上册");
        AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("暂无对应的教材版本，请选择其他年级", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.tv_book));
        // A plain click rather than pick(), because with no book chosen no dialog opens; only the
        // toast answers.
        activity.findViewById(R.id.rl_business_version).performClick();
        assertEquals("请先选择课本", ShadowToast.getTextOfLatestToast());

        pick(R.id.rl_grade, "三年级上册");
        assertEquals("三年级上册", text(R.id.tv_book));
        pick(R.id.rl_business_version, "人教版(PEP)");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_exercise_name).getVisibility());
        // This edition offers more than one exercise book, so save stays disabled until one is
        // picked.
        assertFalse(save.isEnabled());
        pick(R.id.rl_exercise_name, "同步练习册");
        assertEquals("同步练习册", text(R.id.tv_exercise_name));
        assertTrue(save.isEnabled());

        // An edition with a single exercise book takes it without asking.
        pick(R.id.rl_business_version, "外研版");
        assertEquals(View.GONE, activity.findViewById(R.id.rl_exercise_name).getVisibility());
        assertTrue(save.isEnabled());
    }

    @Test
    public void aStoredBookWithoutEditionsDisablesSaveAndAFailedLoadUncoversThePage() {
        // The stored user names a grade and volume that have no editions, so reopening should
        // repeat the empty-edition toast on its own.
        UserEntity user = OwnApplicationLike.getUserInfo();
        user.grade_id = 1;
        user.volume = 1;
        user.business_id = 1;
        user.exercise_type = 2;
        OwnApplicationLike.loginUser(user);
        open();
        // Waits for that exact text instead of for any toast.
        AppHarness.waitFor(() -> "暂无对应的教材版本，请选择其他年级".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.findViewById(R.id.btn_save).isEnabled());

        // Points later requests at a local port where nothing is expected to listen, so the next
        // chooser's load fails.
        RequestExecutor.setBaseUrl("http://127.0.0.1:1/");
        open();
        View loading = activity.findViewById(R.id.rl_loading);
        // The test passes only once the loading overlay hides, which shows that a failed load does
        // not leave the page covered.
        AppHarness.waitFor(() -> loading.getVisibility() == View.GONE);
    }

    /**
     * Closes the test's choosers, so that none hears the next test's grade, and lets the requests
     * still out (a save's book loaders) come back, so that none is left busy for the next test.
     */
    @After
    public void tearDown() {
        for (ActivityController<ChooseBookActivity> controller : opened) {
            // Each controller goes through pause, stop and destroy in lifecycle order, including
            // choosers that a save has already finished.
            controller.pause().stop().destroy();
        }
        // The deadline is fixed before the wait, so the condition is a plain one-second timer:
        // started at time t, the wait ends once the clock passes t + 1000 ms.
        long end = System.currentTimeMillis() + 1000;
        AppHarness.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Chooses 三年级上册 with its first edition and exercise book, saves, and returns the frame it opens. */
    private Intent save() {
        // These three picks are the shortest path to an enabled save, as the first test shows for
        // this grade and edition.
        pick(R.id.rl_grade, "三年级上册");
        pick(R.id.rl_business_version, "人教版(PEP)");
        pick(R.id.rl_exercise_name, "同步练习册");
        activity.findViewById(R.id.btn_save).performClick();

        // Saving finishes the chooser, so waiting on isFinishing waits for the save to complete.
        AppHarness.waitFor(activity::isFinishing);
        // getNextStartedActivity removes the intent it returns from the queue, so calling it twice
        // does not give the same intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savingUpdatesTheUserLoadsTheBooksAndOpensTheFrame() {
        Intent next = save();
        assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
        UserEntity user = OwnApplicationLike.getUserInfo();
        // Grade 3, volume 1, edition 1 and exercise type 2 are the values the three picks in
        // save() lead to.
        assertEquals(3, user.grade_id);
        assertEquals(1, user.volume);
        assertEquals(1, user.business_id);
        assertEquals("人教版(PEP)", user.business_name);
        assertEquals(2, user.exercise_type);
        // The server's own user record changed too, so the save reached the server and not only
        // local state.
        assertEquals(3, server.data().getAsJsonObject("user").get("grade_id").getAsInt());

        // Both loaders store their book: the textbook and the exercise book.
        AppHarness.waitFor(() -> BookPageCache.getInstance().queryVersion(3, 1, 1, 0, 2) != null
                && BookPageCache.getInstance().queryVersion(3, 1, 0, 2, 2) != null);
    }

    @Test
    public void theFramesBookTabOpensTheBookOnlyOnceBought() {
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, save()).setup().get();
        frame.findViewById(R.id.tab_book).performClick();
        // With no purchase, the book tab shows a dialog and starts nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(frame).getNextStartedActivity());

        // bought: the next save's request 61 lists it
        server.grant("ZHL_DIANDU_BOOK");
        // The first chooser finished while saving, so a fresh one is opened; it joins the opened
        // list and teardown destroys it.
        open();
        frame = Robolectric.buildActivity(FrameActivity.class, save()).setup().get();
        frame.findViewById(R.id.tab_book).performClick();
        assertEquals(ReadBookActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
    }
}
