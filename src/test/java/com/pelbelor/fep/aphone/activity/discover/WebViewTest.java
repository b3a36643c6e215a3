/*
 * Robolectric tests of the app's web pages. CommonWebViewActivity and WebViewActivity load URLs
 * built by AppConfig, take a right-hand title from the page's JavaScript bridge or from a finished
 * load, and handle back through the web history. setUp logs in the harness server's user directly,
 * so no welcome screen runs. Helpers read the next started intent from an activity or else from
 * the application, expose the ShadowWebView, and fake a page load through the client's
 * onPageFinished. The tests follow launches across screens: the scoring intro and a locked message
 * both lead to the pay centre, whose right title opens the service chat.
 */
package com.pelbelor.fep.aphone.activity.discover;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.dubbing.AudioScoreIntroductionActivity;
import com.pelbelor.fep.aphone.activity.me.MsgDetailActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.DiscoverPageType;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.ProgressWebView;
import com.qiyukf.unicorn.api.ServiceActivity;

import zhl.common.utils.JsonHp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Before
    public void setUp() {
        // The server's user is logged in, as the welcome screen does.
        OwnApplicationLike.loginUser(JsonHp.getGson().fromJson(AppHarness.server().data().get("user"), UserEntity.class));
    }

    /**
     * A start through an activity lands on that activity's queue, while a start through the
     * application context lands on the application's; both are checked, the activity first.
     */
    private static Intent started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((ProgressWebView) activity.findViewById(R.id.web_view));
    }

    /** The page has loaded, as the web view tells its client. */
    private static void loaded(Activity activity) {
        ProgressWebView view = (ProgressWebView) activity.findViewById(R.id.web_view);
        // Robolectric does not run page loads, so onPageFinished is called by hand with the last
        // loaded URL to trigger what the activity does after a load.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    private static CommonWebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class).putExtra("URL", url);
        return Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void aPagesRightTitleLoadsItsPageAndBackGoesThroughHistoryThenCloses() {
        String coupons = AppConfig.getWebUrl("paycenter/mycoupon.html");
        String rules = AppConfig.getWebUrl("paycenter/rules.html");
        CommonWebViewActivity page = open(coupons);
        ShadowWebView web = web(page);
        assertEquals(coupons, web.getLastLoadedUrl());

        ((ProgressWebView.PageBridge) web.getJavascriptInterface("android")).setRightTitle("使用规则", rules);
        TextView right = (TextView) page.findViewById(R.id.tv_RightTitle);
        // The title appears asynchronously, so its visibility is awaited.
        AppHarness.waitFor(() -> right.getVisibility() == View.VISIBLE);
        assertEquals("使用规则", right.getText().toString());
        // Clicking loads the URL given with the title and hides the title again.
        right.performClick();
        assertEquals(rules, web.getLastLoadedUrl());
        assertEquals(View.GONE, right.getVisibility());

        // With two history entries the first back click goes back once and shows the close button
        // instead of finishing; the second back click finishes the page.
        web.pushEntryToHistory(coupons);
        web.pushEntryToHistory(rules);
        page.findViewById(R.id.tv_back).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_close).getVisibility());
        assertFalse(page.isFinishing());
        page.findViewById(R.id.tv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void theLockAndTheScoringIntroOpenThePayCentreWhoseRightTitleOpensTheServiceChat() {
        AudioScoreIntroductionActivity intro = Robolectric.buildActivity(AudioScoreIntroductionActivity.class).setup().get();
        // The open-VIP button starts the pay centre, identified by its URL extra.
        intro.findViewById(R.id.btn_open_vip).performClick();
        assertEquals(AppConfig.getPayCenterUrl(), started(intro).getStringExtra("URL"));
        // a message whose jump needs a feature not bought (the wrong-question book) shows the lock
        MessageEn message = new MessageEn();
        message.title = "错题本";
        message.jump_op = "{\"op_type\":25}";
        MsgDetailActivity.start(RuntimeEnvironment.getApplication(), message);
        // start was called on the application, so its intent is picked up through started()'s
        // application fallback.
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, started(intro)).setup().get();
        detail.findViewById(R.id.tv_tip).performClick();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        assertEquals("该课程尚未开通，开通后即可使用", ((TextView) lock.findViewById(R.id.tv_message)).getText().toString());
        // The lock dialog's positive button starts the pay centre from the detail screen.
        lock.findViewById(R.id.btn_positive).performClick();
        assertEquals(AppConfig.getPayCenterUrl(), started(detail).getStringExtra("URL"));

        CommonWebViewActivity page = open(AppConfig.getPayCenterUrl());
        // The right title is read after the faked page load.
        loaded(page);
        TextView right = (TextView) page.findViewById(R.id.tv_RightTitle);
        assertEquals("在线客服", right.getText().toString());
        right.performClick();
        Intent chat = started(page);
        assertEquals(ServiceActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the same title as its extra.
        assertEquals("在线客服", chat.getStringExtra("title"));
    }

    @Test
    public void theFramesDiscoverTabOpensItsPageAndTheReportPageGetsTheUserId() {
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
        frame.findViewById(R.id.tab_discover).performClick();
        // The discover tab starts WebViewActivity, which is built here from that intent.
        WebViewActivity discover = Robolectric.buildActivity(WebViewActivity.class, started(frame)).setup().get();
        assertEquals(AppConfig.getWebUrl("find/discover.html"), web(discover).getLastLoadedUrl());

        // The REPORT type picks the report page; after its load it runs loadData with the
        // logged-in user's id, 10001 from setUp.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("type", DiscoverPageType.REPORT);
        WebViewActivity report = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        loaded(report);
        assertEquals("javascript:loadData(10001)", web(report).getLastLoadedUrl());
    }
}
