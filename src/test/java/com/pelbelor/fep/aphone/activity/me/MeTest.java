/*
 * Logs in the server's own user, as the welcome screen would, then exercises the me page and its
 * settings against the harness server. It covers the counts and class shown after a user refetch,
 * the navigation to settings, a web entry and recharge, and clearing the cache of a loaded book
 * and a large audio file. It also covers logging out and back in through the welcome screen, and
 * the version check for both a current and a newer version. Helpers read TextViews, pop started
 * intents once they appear, open settings and confirm a row's dialog.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.fep.aphone.activity.recharge.RechargeMoneyActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ContentDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.BookDataLoader;

import appserver.AppServer;

import zhl.common.utils.JsonHp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeTest {
    private AppServer server;

    @Before
    public void setUp() {
        server = AppHarness.server();
        // The server's user is logged in, as the welcome screen does.
        OwnApplicationLike.loginUser(JsonHp.getGson().fromJson(server.data().get("user"), UserEntity.class));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(android.app.Activity activity) {
        Intent[] next = new Intent[1];
        // Waits until some start is queued, then removes it, so each call returns the next
        // activity started, in order.
        AppHarness.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static MeSettingActivity settings() {
        // Each call builds a fresh settings screen with no intent.
        return Robolectric.buildActivity(MeSettingActivity.class).setup().get();
    }

    /** Taps the row, then the confirming dialog's positive button. */
    private static void confirm(android.app.Activity activity, int row) {
        activity.findViewById(row).performClick();
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Only the positive button is tapped; the dialog's other buttons are not exercised.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void theMePageShowsTheUsersCountsAndOpensSettingsAndAWebEntry() {
        // The user has moved class since logging in.
        server.data().getAsJsonObject("user").addProperty("class_name", "三年级(3)班");
        MeMainActivity me = Robolectric.buildActivity(MeMainActivity.class).setup().get();
        // Counts from 173, 174 and 215; the class from the user that UserSync fetched again.
        AppHarness.waitFor(() -> text(me, R.id.tv_coupon).equals("2") && text(me, R.id.tv_star).equals("4")
                && text(me, R.id.tv_dub).equals("3") && text(me, R.id.tv_class).equals("三年级(3)班"));
        // The gold and member text show straight after the wait.
        assertEquals("125", text(me, R.id.tv_gold));
        assertEquals("未开通", text(me, R.id.tv_member));
        assertEquals("提分课", text(me, R.id.tv_intervention_class));

        me.findViewById(R.id.ll_setting).performClick();
        // Each click is paired with a started() call that removes its intent, so the next check
        // sees only the next start.
        assertEquals(MeSettingActivity.class.getName(), started(me).getComponent().getClassName());
        me.findViewById(R.id.ll_coupon).performClick();
        Intent web = started(me);
        assertEquals(CommonWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(AppConfig.getWebUrl("paycenter/mycoupon.html"), web.getStringExtra("URL"));
        me.findViewById(R.id.ll_money).performClick();
        assertEquals(RechargeMoneyActivity.class.getName(), started(me).getComponent().getClassName());
    }

    @Test
    public void clearingTheCacheEmptiesTheDatabaseAndTheFiles() throws Exception {
        // Loads one book so the database tables and the cache have rows that clearing must remove.
        BookDataLoader.obtain(3, 1, 1, 0, 2).load();
        AppHarness.waitFor(() -> !ContentDao.getInstance().query(3, 1, 1, 0, 2).isEmpty());
        File audio = new File(AppConfig.getAudioPath(1));
        RandomAccessFile file = new RandomAccessFile(audio, "rw");
        // 2 × 1024 × 1024 = 2,097,152 bytes, which the settings screen shows as "2兆".
        file.setLength(2 * 1024 * 1024);
        file.close();

        MeSettingActivity settings = settings();
        // Waits because the cache size is worked out after the screen opens.
        AppHarness.waitFor(() -> text(settings, R.id.tv_cache_size).equals("2兆"));
        confirm(settings, R.id.rl_clear_cache);
        AppHarness.waitFor(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0兆", text(settings, R.id.tv_cache_size));
        // Each store is checked separately: pages, content, resource files and the cached version
        // for the same book key.
        assertTrue(BookPageDao.getInstance().query(3, 1, 1, 0, 2).isEmpty());
        assertTrue(ContentDao.getInstance().query(3, 1, 1, 0, 2).isEmpty());
        assertTrue(ResourceFileDao.getInstance().findBook(3, 1, 1, 0, 2).isEmpty());
        assertEquals(null, BookPageCache.getInstance().queryVersion(3, 1, 1, 0, 2));
        assertFalse(audio.exists());
    }

    @Test
    public void loggingOutClearsTheUserAndTheWelcomeScreenFetchesItAgain() {
        MeSettingActivity settings = settings();
        confirm(settings, R.id.tv_exit);
        // Confirming logout finishes settings and starts the welcome screen, checked below.
        AppHarness.waitFor(settings::isFinishing);
        assertFalse(OwnApplicationLike.isLoggedIn());
        Intent welcome = started(settings);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        // Giving the server user a grade and volume means the user that the welcome screen fetches
        // again has both set.
        server.data().getAsJsonObject("user").addProperty("grade_id", 3);
        server.data().getAsJsonObject("user").addProperty("volume", 1);
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        assertEquals(FrameActivity.class.getName(), started(screen).getComponent().getClassName());
        // The user id is back, so the welcome screen logged the server's user in again.
        assertEquals(10001, OwnApplicationLike.getUserId());
    }

    @Test
    public void theVersionCheckSaysLatestOrOpensTheNewVersion() {
        MeSettingActivity settings = settings();
        settings.findViewById(R.id.rl_setting_version).performClick();
        AppHarness.waitFor(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Raising the server's version_code turns the next check into an update.
        server.data().getAsJsonObject("apk_version").addProperty("version_code", 2);
        settings.findViewById(R.id.rl_setting_version).performClick();
        assertEquals(ApkUpdateActivity.class.getName(), started(settings).getComponent().getClassName());
        // The new-version marker shows once the newer version is known.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_new).getVisibility());
    }
}
