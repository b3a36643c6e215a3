/*
 * Opens the word recitation screen either for a homework or without one, taking the intent that a
 * plain host activity was asked to start. The tests check the browse and think pages of its
 * ViewPager, audio fetched ahead of time and played from storage, the think modes, and the exam
 * button switching to the result after a HomeworkEvent. They also check that a chosen unit is kept
 * between visits and shown even while the list of units is still being fetched. Every media source
 * the player loads is recorded in order.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.HomeworkEvent;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.PrefKeys;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeworkReciteWordsTest {
    /**
     * Every source the player loads, in order. The latest entry is the one last played.
     */
    private final List<DataSource> played = new ArrayList<>();
    private AppServer server;
    private Activity host;
    private ActivityController<HomeworkReciteWordsActivity> controller;
    private HomeworkReciteWordsActivity activity;

    @Before
    public void setUp() {
        server = AppHarness.server();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2400, 0);
        });
        UserEntity user = new UserEntity();
        user.user_id = 10001;
        // Grade 3, volume 1 decide which words the screen fetches; the kept-unit preference key
        // also includes them.
        user.grade_id = 3;
        user.volume = 1;
        OwnApplicationLike.loginUser(user);
        // A bare activity whose started intents the tests take as the recitation screen's.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The screen that the host was asked to open, once its words show. */
    private void open() {
        // Must follow a start call on the host, because it removes the intent that call queued.
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(HomeworkReciteWordsActivity.class, intent).setup();
        activity = controller.get();
        // The words are shown once the loading overlay hides.
        AppHarness.waitFor(() -> activity.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.vp_pager);
    }

    /** A view of the page at that item id (browse pages count from 1, think pages from -1), once it shows. */
    private View page(long itemId, int viewId) {
        AppHarness.waitFor(() -> {
            // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and
            // the item id, so item 1 is found under "android:switcher:" + R.id.vp_pager + ":1".
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_pager + ":" + itemId);
            // A view with a parent has been attached inside the pager, so the page is actually
            // showing.
            return page != null && page.getView() != null && page.getView().getParent() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_pager + ":" + itemId)
                .getView().findViewById(viewId);
    }

    private String text(long itemId, int viewId) {
        return ((TextView) page(itemId, viewId)).getText().toString();
    }

    /** What the paper test screen was handed: the paper's kind, id and value. */
    private String openedPaper() {
        // Removes the started intent, so each exam tap can be read only once.
        Intent paper = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaperTestActicity.class.getName(), paper.getComponent().getClassName());
        return paper.getStringExtra(NamedScreenActivity.EXTRA_CONTENT);
    }

    @Test
    public void aHomeworksWordsTurnAndPlayInBrowseAndThinkPagesAndItsScoreShowsTheResult() {
        HomeworkEntity homework = new HomeworkEntity();
        homework.home_work_id = 7;
        // Three word ids give three pages and three dots below.
        homework.words_ids = new String[]{"3202", "3101", "3303"};
        HomeworkReciteWordsActivity.startWithHomework(host, homework);
        open();
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.ll_bottom_yellow_points)).getChildCount());
        // The unit setting is hidden when the words come from a homework.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_setting).getVisibility());
        assertEquals("考一考", ((TextView) activity.findViewById(R.id.tv_exam)).getText().toString());
        assertEquals("green", text(1, R.id.tv_word));
        assertEquals("绿色", text(1, R.id.tv_meaning));

        // The words' audio is fetched beforehand; turning the page plays the new word from storage.
        String audio = DownloadCacheHelper.getLocalPath(2, 0, server.url() + "files/g3b_p1.wav");
        AppHarness.waitFor(() -> new File(audio).exists());
        // Index 1 is the second page, whose browse item id is 2, so "ruler" is checked under item
        // 2.
        pager().setCurrentItem(1);
        AppHarness.waitFor(() -> AudioPlayer.getInstance().isPlaying());
        // The last source played is the local file, not the server URL, so playback came from
        // storage.
        assertEquals(DataSource.toDataSource(audio), played.get(played.size() - 1));
        assertEquals("ruler", text(2, R.id.tv_word));

        // Think pages: read shows the word, image the picture, dictation the meaning; 看答案 shows all.
        activity.findViewById(R.id.tv_model_think).performClick();
        assertEquals(View.VISIBLE, page(-2, R.id.tv_word).getVisibility());
        assertEquals(View.GONE, page(-2, R.id.tv_meaning).getVisibility());
        activity.findViewById(R.id.btn_img_model).performClick();
        assertEquals(View.VISIBLE, page(-2, R.id.iv_word_image).getVisibility());
        assertEquals(View.GONE, page(-2, R.id.tv_word).getVisibility());
        activity.findViewById(R.id.btn_comment_model).performClick();
        assertEquals(View.VISIBLE, page(-2, R.id.tv_meaning).getVisibility());
        assertEquals(View.GONE, page(-2, R.id.tv_word).getVisibility());
        page(-2, R.id.tv_show_answer).performClick();
        assertEquals(View.VISIBLE, page(-2, R.id.tv_word).getVisibility());

        // The word test's score comes back: the exam button shows the result, with that score.
        EventBus.getDefault().post(new HomeworkEvent(HomeworkEvent.Type.Homework_words, 7, 90));
        // The text changes immediately after the post, with no wait.
        assertEquals("查看结果", ((TextView) activity.findViewById(R.id.tv_exam)).getText().toString());
        activity.findViewById(R.id.tv_exam).performClick();
        assertTrue(openedPaper().startsWith("Homework_Words, id 7, 90"));
    }

    @Test
    public void withoutAHomeworkTheChosenUnitsWordsShowAndTheUnitIsKept() {
        // Without a homework, the screen shows the setting icon and opens on the current unit.
        HomeworkReciteWordsActivity.start(host);
        open();
        assertEquals("ruler", text(1, R.id.tv_word));

        activity.findViewById(R.id.iv_setting).performClick();
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup units = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_options);
        assertEquals(3, units.getChildCount());
        // The first unit starts selected and shows "ruler" first.
        assertTrue(units.getChildAt(0).isSelected());
        units.getChildAt(1).performClick();
        // Choosing another unit reloads, so this waits for the overlay again before reading the
        // page.
        AppHarness.waitFor(() -> activity.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
        assertEquals("red", text(1, R.id.tv_word));

        // Leaving keeps the unit: the next time its words show.
        controller.pause().stop().destroy();
        HomeworkReciteWordsActivity.start(host);
        open();
        assertEquals("red", text(1, R.id.tv_word));
        activity.findViewById(R.id.tv_exam).performClick();
        // peek leaves the intent queued, so openedPaper can still remove and check it.
        AppHarness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(openedPaper().contains(", 9032"));
    }

    @Test
    public void aKeptUnitShowsItsWordsWhileTheUnitsAreStillToBeFetched() {
        // The key holds user 10001, grade 3 and volume 1 from setUp, with 32 stored as the kept
        // unit.
        PrefKeys.putInt(host, "KEY_WOED_UNIT_10001_3_1", 32);
        HomeworkReciteWordsActivity.start(host);
        open();
        assertEquals("red", text(1, R.id.tv_word));
    }
}
