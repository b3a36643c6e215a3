/*
 * Runs the user settings screen: it shows the app version and checks for a newer one, toggles the
 * stored Wi-Fi tip preference, measures and clears the local media cache, and opens the about
 * page, the app market, sharing and logout. onCreate injects the views, registers for EventBus
 * events, fills in the values and then wires the listeners, after which taps go through onClick.
 * Network requests come back through onRequestSuccess or onRequestFailure and are routed by
 * request type; manualVersionCheck decides whether version-check results and failures are shown to
 * the user. Cache work runs on plain threads and posts its UI updates through handler, sharing the
 * static cacheSizeMb.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiyukf.unicorn.api.Unicorn;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.DiscoverPageType;
import com.pelbelor.fep.aphone.db.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ContentDao;
import com.pelbelor.fep.aphone.db.RecordDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.dialog.MeExitDialogfragment;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.event.UserEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.SwitchView;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.EventLogger;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.RJReaderHelper;
import com.pelbelor.fep.aphone.util.ShareListenerAdapter;
import com.pelbelor.fep.aphone.util.config.ConfigLoader;

import java.io.File;
import java.util.List;

import zhl.common.base.BaseRequestActivity;
import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;
import zhl.common.utils.SharedPrefsHelper;

/**
 * Description :  系统设置
 */
public class MeSettingActivity extends AppBaseActivity implements RequestCallback {
    /**
     * The annotated views stay null until ViewUtils.inject runs in onCreate, so nothing may touch
     * them before that call.
     */
    @ViewInject(R.id.tv_back)
    private View backView;

    @ViewInject(R.id.rl_setting_version)
    private RelativeLayout versionLayout;
    @ViewInject(R.id.tv_version)
    private TextView versionLabel;
    @ViewInject(R.id.tv_version_value)
    private TextView versionValue;
    @ViewInject(R.id.iv_new)
    private ImageView newBadge;

    @ViewInject(R.id.rl_about)
    private RelativeLayout aboutLayout;
    @ViewInject(R.id.rl_mark)
    private RelativeLayout markLayout;
    @ViewInject(R.id.rl_share)
    private RelativeLayout shareLayout;

    @ViewInject(R.id.rl_clear_cache)
    private RelativeLayout clearCacheLayout;
    @ViewInject(R.id.tv_cache_size)
    private TextView cacheSizeText;

    @ViewInject(R.id.tv_exit)
    private TextView exitText;

    @ViewInject(R.id.view_switch)
    private SwitchView wifiSwitch;

    /**
     * Static, so a measured size is kept across instances of this screen within the process.
     * refreshCacheSize rescans only while it is 0, and clearCache sets it back to 0 so the next
     * visit measures again.
     */
    private static int cacheSizeMb;
    /**
     * True only after the version row is tapped; the automatic check in initComponentValue sets it
     * false. While it is false, "up to date" notices and failure messages are not shown.
     */
    private boolean manualVersionCheck;
    private UMShareListener shareListener;
    /**
     * Created in initComponentEvent, cleared with the cache, consulted on logout and released in
     * onDestroy.
     */
    private RJReaderHelper readerHelper;

    /**
     * A context that is not a BaseRequestActivity gets FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when an activity is started from a non-activity context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MeSettingActivity.class);
        if (!(context instanceof BaseRequestActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_setting_activity);
        // Must run before initComponentValue and initComponentEvent, which dereference the
        // injected views.
        ViewUtils.inject(this);
        // Needed for onEventMainThread to receive UserEvent; paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);

        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);

        versionLayout.setOnClickListener(this);

        aboutLayout.setOnClickListener(this);
        markLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        exitText.setOnClickListener(this);

        clearCacheLayout.setOnClickListener(this);

        // Each callback sets the switch state itself and saves it through CourseLockDialog, so the
        // saved value is what initComponentValue reads on the next visit.
        wifiSwitch.setOnStateChangedListener(new SwitchView.SwitchStateListener() {
            @Override
            public void onOpened(View v) {
                wifiSwitch.setOpened(true);
                toast("已开启wifi提示");
                CourseLockDialog.setWifiTipEnabled(context, true);
            }

            @Override
            public void onClosed(View v) {
                wifiSwitch.setOpened(false);
                toast("已关闭wifi提示");
                CourseLockDialog.setWifiTipEnabled(context, false);
            }
        });

        // Logs an APP_SHARE event only when a share reports a result; it is passed to ShareHelper
        // in the type 27 branch of onRequestSuccess.
        shareListener = new ShareListenerAdapter() {
            @Override
            public void onStart(SHARE_MEDIA media) {
            }

            @Override
            public void onResult(SHARE_MEDIA media) {
                EventLogger.log(EventLogger.EventType.APP_SHARE, 0, 0);
            }
        };

        ConfigLoader.load();
        this.readerHelper = new RJReaderHelper(this);
    }

    @Override
    public void initComponentValue() {
        // The switch mirrors the stored Wi-Fi tip setting each time the screen opens.
        if(CourseLockDialog.isWifiTipEnabled(this)){
            wifiSwitch.setOpened(true);
        }else{
            wifiSwitch.setOpened(false);
        }

        // The installed version name is inserted into the format string from resources.
        versionValue.setText(String.format(getResources().getString(R.string.me_setting_version_value),
                DensityUtils.getVersionName(this)));
        //自动检测新版本
        if (!SharedPrefsHelper.getBoolean(this, "KEY_IS_APK_UPDATE", false)) {
            //之前没有新版本
            execute(RequestFactory.create(24), this);
            // An automatic request goes out only while KEY_IS_APK_UPDATE is still false; with the
            // flag false, its "latest version" and error results stay silent.
            manualVersionCheck = false;
            newBadge.setVisibility(View.INVISIBLE);
        }else{
            // A newer version was already recorded, so the badge is shown without a request;
            // nothing in this class sets the key back to false.
            newBadge.setVisibility(View.VISIBLE);
        }

        refreshCacheSize();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back://返回

                finish();
                break;
            case R.id.rl_setting_version://版本更新
                // Set before the request so the callbacks report both the up-to-date case and
                // failures to the user.
                manualVersionCheck = true;
                // Both request callbacks call hideLoadingDialog, which closes the dialog this call
                // opens.
                executeLoadingCanStop(RequestFactory.create(24), this);
                break;
            case R.id.rl_clear_cache://清理缓存
                showClearCacheDialog();
                break;
            case R.id.rl_about://关于我们
                WebViewActivity.start(this, DiscoverPageType.ABOUT);
                break;
            case R.id.rl_mark://五星好评
                openMarket();
                break;
            case R.id.rl_share://分享给朋友
                // Fetches the share content; the list that comes back is handled in the type 27
                // branch of onRequestSuccess.
                executeLoadingCanStop(RequestFactory.create(27, 1), this);
                break;
            case R.id.tv_exit:
                MeExitDialogfragment.newInstance().show(this);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is deleted unless the positive button is pressed; cancel only closes the dialog.
     */
    private void showClearCacheDialog(){
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(true);

        dialog.setTitle("提示");
        dialog.setMessage("清理缓存后，所有课本图片、音频、视频数据将会被删除，点读课本时需要重新加载数据。是否立即清理缓存数据？");
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                clearCache();
            }
        });

        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Does all deletion on a worker thread in this order: database tables, download cache and
     * running tasks, media folders, directory setup, request cache and reader cache. UI changes
     * happen only in the posted runnable at the end.
     */
    private void clearCache() {
        showLoadingDialog("正在清理");
        new Thread() {
            @Override
            public void run() {
                // Pauses the worker for half a second, so the loading dialog stays up at least
                // that long.
                SystemClock.sleep(500);
                //数据库
                BookDownloadInfoDao.getInstance().deleteAll();
                ResourceFileDao.getInstance().deleteAll();
                ContentDao.getInstance().deleteAll();
                BookPageCache.getInstance().deleteAll();
                // Only this DAO call declares DbException; catching it lets the remaining cleanup
                // steps still run.
                try {
                    BookPageDao.getInstance().deleteAll();
                } catch (DbException e) {
                    e.printStackTrace();
                }
                RecordDao.getInstance().deleteAll();
                //下载缓存
                DownloadCacheHelper.clearAll();
                DownloadTask.cancelAll();
                //本地数据清理
                FileUtils.deleteDirectory(DensityUtils.getSdcardDir() + "/zhlenglish/image/");
                FileUtils.deleteDirectory(DensityUtils.getSdcardDir() + "/zhlenglish/audio/");
                FileUtils.deleteDirectory(DensityUtils.getSdcardDir() + "/zhlenglish/videos/Android/data/");
                FileUtils.deleteDirectory(DensityUtils.getSdcardDir() + "/zhlenglish/dubbing/");
                FileUtils.deleteDirectory(DensityUtils.getSdcardDir() + "/zhlenglish/srt/");

                // Called after the deletions, so the directories it sets up exist again before
                // later downloads.
                AppConfig.createDirectories();
                //请求缓存
                RequestExecutor.clearRequestCache();
                readerHelper.clearCache();

                // Views may only be changed on the main thread, so the reset size, the label, the
                // dialog and the toast are posted through handler.
                if (handler != null && this != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Zero makes the next refreshCacheSize rescan instead of reusing a
                            // stale value.
                            cacheSizeMb = 0;
                            cacheSizeText.setText("0兆");
                            hideLoadingDialog();
                            toast("清理完成");
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * 打开应用市场
     */
    private void openMarket(){
        // The market URI carries this app's package name. If no installed app handles it,
        // startActivity throws, and the catch shows a hint instead.
        String market = "market://details?id=" + getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(market));
            startActivity(intent);
        } catch (Exception e) {
            toast(R.string.me_market_tip);
        }
    }

    /**
     * 计算并显示缓存大小（兆）
     */
    private void refreshCacheSize() {
        // Also rescans on every visit while a previous result truncated to 0, meaning less than 1
        // MB.
        if (cacheSizeMb == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each folder size is divided by 1024 twice to get megabytes, the five values
                    // are summed as floats, and the cast truncates. For example, 716800 + 409600
                    // bytes gives about 1.07, which is shown as 1.
                    cacheSizeMb = (int) (FileUtils.getDirectorySize(new File(DensityUtils.getSdcardDir() + "/zhlenglish/image/")) / 1024f / 1024f
                            + FileUtils.getDirectorySize(new File(DensityUtils.getSdcardDir() + "/zhlenglish/audio/")) / 1024f / 1024f
                            + FileUtils.getDirectorySize(new File(DensityUtils.getSdcardDir() + "/zhlenglish/videos/Android/data/")) / 1024f / 1024f
                            + FileUtils.getDirectorySize(new File(DensityUtils.getSdcardDir() + "/zhlenglish/dubbing/")) / 1024f / 1024f
                            + FileUtils.getDirectorySize(new File(DensityUtils.getSdcardDir() + "/zhlenglish/srt/")) / 1024f / 1024f);

                    // The scan runs off the main thread, so the label update is posted back
                    // through handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (this != null) {
                                    cacheSizeText.setText(cacheSizeMb + "兆");
                                }
                            }
                        });
                    }
                }
            }).start();
        } else {
            cacheSizeText.setText(cacheSizeMb + "兆");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the reader helper created in initComponentEvent, then unregisters from
        // EventBus.
        if(readerHelper != null){
            readerHelper.release();
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestSuccess(RequestInfo request, RequestResponse response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case 24://版本检测
                    ApkVersionInfoEntity versionEntity = (ApkVersionInfoEntity) response.getData();
                    int versionCode = DensityUtils.getVersionCode(this);
                    // An update exists only when the server's version_code is greater than the
                    // installed code. The flag is then stored so later visits show the badge
                    // without asking again, and the update screen opens.
                    if (versionEntity != null && versionCode < versionEntity.version_code) {
                        newBadge.setVisibility(View.VISIBLE);
                        SharedPrefsHelper.putBoolean(this, "KEY_IS_APK_UPDATE", true);
                        ApkUpdateActivity.start(hostActivity, versionEntity);
                    } else {
                        newBadge.setVisibility(View.INVISIBLE);
                        if(manualVersionCheck){
                            DensityUtils.showToast(this, "当前已经是最新版本");
                        }
                    }
                    break;
                case 27:
                    // A single entry is shared directly, while several entries go through
                    // ShareHelper.shareList; an empty or null list shows a retry message.
                    List<SocializeShareEntity> shareInfoList = (List<SocializeShareEntity>) response.getData();
                    if(shareInfoList != null && shareInfoList.size() > 0){
                        if(shareInfoList.size() == 1){
                            ShareHelper.share(shareInfoList.get(0), this, shareListener);
                        }else{
                            ShareHelper.shareList(shareInfoList, this, shareListener);
                        }
                    }else{
                        toast("分享内容获取失败，请重试！");
                    }
                    break;

                default:
                    break;
            }
        } else if (request.getType() != 24 || manualVersionCheck) {
            // Unsuccessful responses are shown for every request type except a version check that
            // the user did not start.
            toast(response.getMessage());
        }

        // Reached on every path, so the loading dialog opened by executeLoadingCanStop always
        // closes.
        hideLoadingDialog();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRequestFailure(RequestInfo request, String message) {
        hideLoadingDialog();

        // Any failed request, including a share request, shows its message only while
        // manualVersionCheck is true.
        if(manualVersionCheck){
            toast(message);
        }
    }

    public void onEventMainThread(UserEvent event) {
        switch (event.type) {
            case LOGIN_OUT:
                // Local logout runs only if the reader helper reports its own logout succeeded.
                if(readerHelper.logout()){
                    logout();
                }

                break;
        }
    }

    /**
     * Clears the app session and the Unicorn customer-service session, then drops download caches
     * and running downloads before returning to the welcome screen. finish() comes last so this
     * screen leaves the back stack.
     */
    private void logout() {
        hideLoadingDialog();
        OwnApplicationLike.loginOut(this);
        Unicorn.logout();
        Unicorn.updateOptions(null);
        DownloadCacheHelper.clearAll();
        DownloadTask.cancelAll();
        WelcomeActivity.start(MeSettingActivity.this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Umeng's share API needs the activity result forwarded so share callbacks reach
        // shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
