/*
 * Opens a pupil's page through its own start method, for the logged-in user 10001 or for classmate
 * 10002, against the harness server. The tests check the text filled from the server's data, the
 * retry after a failed load, praise toggling both as an EventBus event and in the server's list,
 * and the purchase gate before a PK followed by its downloads and launch. They also cover the
 * loading dialog closing when a PK request fails, and a recording's audio segments playing in
 * order. Every media source reports a 2400 ms length with no preparation delay unless a test
 * installs its own provider.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.study.SpokenPkActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.db.LessonSentenceDao;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.PraiseChangedEvent;
import com.pelbelor.fep.aphone.util.AudioPlayer;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudentInfoTest {
    private AppServer server;
    /**
     * Only the last page opened is kept here. A test that opens a second page destroys the first
     * itself, because teardown reaches only this one.
     */
    private ActivityController<StudentInfoActivity> controller;
    private StudentInfoActivity activity;
    /**
     * Filled by onEventMainThread, so it only grows in the test that registers this instance on
     * the bus.
     */
    private final List<PraiseChangedEvent> praises = new ArrayList<>();

    /**
     * EventBus finds this handler by its name and parameter type and calls it on the main thread
     * for every PraiseChangedEvent posted while this instance is registered.
     */
    public void onEventMainThread(PraiseChangedEvent event) {
        praises.add(event);
    }

    @Before
    public void setUp() {
        server = AppHarness.server();
        // MediaInfo(2400, 0) gives each source a 2400 ms length and no preparation delay, which
        // keeps playback short.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        UserEntity user = new UserEntity();
        user.user_id = 10001;
        // A blank MemberInfo is attached to the user along with the user id.
        user.memberInfo = new UserEntity.MemberInfo();
        OwnApplicationLike.loginUser(user);
    }

    @After
    public void tearDown() {
        // Runs after every test, so no registration carries over into the next one.
        EventBus.getDefault().unregister(this);
        // Null when the test never opened a page.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the pupil's page as its start does; with loaded, waits until the chain has filled it. */
    private void open(long uid, boolean loaded) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Going through start() means the page gets the same extras its real callers build. The
        // intent is taken from the host's queue rather than made by hand.
        StudentInfoActivity.start(host, uid);
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(StudentInfoActivity.class, intent).setup();
        activity = controller.get();
        if (loaded) {
            // The loading overlay hides once the requests have filled the page. With loaded false,
            // the caller checks for a failure itself.
            AppHarness.waitFor(() -> view(R.id.rl_loading).getVisibility() == View.GONE);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void theOwnPageAndAClassmatesPageFillFromTheChainAndAGiftOpensItsAnimation() {
        // The user's own page: it shows the edit button and uses the "my" wording.
        open(10001, true);
        assertEquals("李明", text(R.id.tv_name));
        assertEquals("实验小学 三年级(2)班", text(R.id.tv_school));
        assertEquals("123", text(R.id.tv_gold));
        assertEquals("1", text(R.id.tv_user_prise));
        assertEquals(1, ((ViewGroup) view(R.id.ll_prise_user)).getChildCount());
        assertEquals("3胜 1负 2平", text(R.id.tv_record));
        assertEquals("老师奖励的星星 (4)", text(R.id.tv_star_tip));
        assertEquals("我的闯关录音", text(R.id.tv_audio_tip));
        assertEquals(View.VISIBLE, view(R.id.rl_item1).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_item2).getVisibility());
        assertEquals("我的礼物 (3)", text(R.id.tv_gift_tip));
        assertEquals(View.VISIBLE, view(R.id.ib_edit).getVisibility());
        // Destroyed here because the next open() overwrites the controller field and teardown
        // would never reach this page.
        controller.pause().stop().destroy();

        open(10002, true);
        // A classmate's page uses "TA" wording, hides editing and hides the link to more records.
        assertEquals("TA的空间", text(R.id.tv_title));
        assertEquals("王芳", text(R.id.tv_name));
        assertEquals("TA的闯关录音", text(R.id.tv_audio_tip));
        assertEquals(View.GONE, view(R.id.ib_edit).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_record_more).getVisibility());
        // Three of the four recordings show.
        assertEquals(View.VISIBLE, view(R.id.rl_item3).getVisibility());
        assertEquals("Look at me!", ((TextView) view(R.id.rl_item3).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("TA的礼物 (3)", text(R.id.tv_gift_tip));

        // The gift's animation is fetched first, then shown over the gift.
        GridView gifts = (GridView) view(R.id.gv_gift);
        // Clicks the first gift at position 0 with item id 2.
        gifts.performItemClick(gifts.getChildAt(0), 0, 2);
        AppHarness.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // The image file for id 5002 exists, so the animation was stored before the popup showed
        // it.
        assertTrue(new File(AppConfig.getImagePath(5002)).exists());
    }

    @Test
    public void aFailureInTheChainShowsTheRetryWhichLoadsAgain() {
        // Removing gift_kinds makes one request in the loading chain fail. The removed element is
        // kept so it can be put back.
        JsonElement kinds = server.data().remove("gift_kinds");
        open(10002, false);
        // Reads the overlay's second child as its message TextView, which ties this test to the
        // overlay's layout.
        final TextView message = (TextView) ((ViewGroup) view(R.id.rl_loading)).getChildAt(1);
        AppHarness.waitFor(() -> message.getText().toString().endsWith("点击重试"));
        // Nothing is filled after the failure, not even the name, which comes from a different
        // request.
        assertEquals("", text(R.id.tv_name));

        server.data().add("gift_kinds", kinds);
        // Tapping the overlay reruns the whole chain, which now succeeds with the data restored.
        view(R.id.rl_loading).performClick();
        AppHarness.waitFor(() -> view(R.id.rl_loading).getVisibility() == View.GONE);
        assertEquals("王芳", text(R.id.tv_name));
    }

    @Test
    public void praiseTogglesAndReachesTheServer() {
        // Registered before the page opens, so no event from this page is missed.
        EventBus.getDefault().register(this);
        open(10002, true);
        // The array is held by reference and read again in each wait below.
        JsonArray praisedBy = server.data().getAsJsonObject("students").getAsJsonObject("10002").getAsJsonArray("praised_by");
        TextView praise = (TextView) view(R.id.tv_user_prise);
        assertEquals("0", praise.getText().toString());
        praise.performClick();
        // The toggle and the count change at once, before any server reply; only the server's list
        // needs a wait.
        assertTrue(praise.isSelected());
        assertEquals("1", praise.getText().toString());
        assertTrue(praises.get(0).praised);
        AppHarness.waitFor(() -> praisedBy.size() == 1);
        assertEquals(10001, praisedBy.get(0).getAsLong());

        praise.performClick();
        assertFalse(praise.isSelected());
        assertEquals("0", praise.getText().toString());
        // The second event is at index 1 because praises keeps every event in the order it
        // arrived.
        assertFalse(praises.get(1).praised);
        AppHarness.waitFor(() -> praisedBy.size() == 0);
    }

    @Test
    public void pkNeedsTheOralTestPurchaseThenLoadsTheLessonAndItsAudioAndOpensThePk() {
        open(10002, true);
        view(R.id.ib_pk).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("该课程尚未开通，开通后即可使用", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        // Dismissed so the next getLatestDialog check does not see this dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // The test's own purchase, as the book chooser reads it (request 61).
        AppHarness.buy("ZHL_ORALTEST");

        view(R.id.ib_pk).performClick();
        final Intent[] next = new Intent[1];
        // The lambda cannot assign a local variable, so a one-element array carries the intent
        // out. getNextStartedActivity also removes the intent from the queue.
        AppHarness.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SpokenPkActivity.class.getName(), next[0].getComponent().getClassName());
        // The lesson's two sentences and both of their audio files were stored before the PK
        // screen opened.
        assertEquals(2, LessonSentenceDao.getInstance().queryByLesson(3011).size());
        assertTrue(new File(AppConfig.getAudioPath(6001)).exists());
        assertTrue(new File(AppConfig.getAudioPath(6002)).exists());
        assertTrue(next[0].getStringExtra(NamedScreenActivity.EXTRA_CONTENT).startsWith("对手 10002\n关卡 3011\nHello, I'm Wu Yifan."));
    }

    @Test
    public void aFailedPkRequestClosesItsLoadingDialog() {
        open(10002, true);
        AppHarness.buy("ZHL_ORALTEST");
        // With classmate 10002 gone from the server data, the PK request fails on the server side
        // while the page stays open.
        server.data().getAsJsonObject("students").remove("10002");
        view(R.id.ib_pk).performClick();
        // Counting toasts rather than reading their text tells the first failure apart from the
        // second one below.
        AppHarness.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The second failure is at the connection level: requests go to a local port where nothing
        // is expected to listen.
        RequestExecutor.setBaseUrl("http://127.0.0.1:1/");
        view(R.id.ib_pk).performClick();
        AppHarness.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecordingPlaysItsSegmentsInOrder() {
        final List<String> urls = new ArrayList<>();
        // Builds each segment's URL for the first record of user 10001 the way the server serves
        // files: server url, then files/, then the name.
        for (JsonElement name : server.data().getAsJsonObject("students").getAsJsonObject("10001").getAsJsonArray("records")
                .get(0).getAsJsonObject().getAsJsonArray("audio")) {
            urls.add(server.url() + "files/" + name.getAsString());
        }
        final List<Integer> played = new ArrayList<>();
        // Replaces setUp's provider. Each time the player asks for a source's info, the index of
        // every URL that matches it is recorded, so the list shows which segment was loaded and in
        // what order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (int i = 0; i < urls.size(); i++) {
                if (source.equals(DataSource.toDataSource(urls.get(i)))) {
                    played.add(i);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(2400, 0);
        });
        // Opened after the provider is installed, so every segment the page loads is recorded.
        open(10001, true);
        view(R.id.rl_item1).findViewById(R.id.ib_record_icon).performClick();
        assertTrue(AudioPlayer.getInstance().isPlaying());
        AppHarness.waitFor(() -> played.size() == 3 && !AudioPlayer.getInstance().isPlaying());
        // Indices 0, 1 and 2 in that order show that the segments played one after another, each
        // once.
        assertEquals(java.util.Arrays.asList(0, 1, 2), played);
        assertEquals(AudioPlayer.PlayState.MEDIA_FINISHED, AudioPlayer.getInstance().getState());
    }
}
