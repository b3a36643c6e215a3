package com.pelbelor.fep.aphone.activity.study;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.ScoreType;
import com.pelbelor.fep.aphone.db.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.BookDownLoadFmDialog;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.event.GoToPageEvent;
import com.pelbelor.fep.aphone.event.NextPageEvent;
import com.pelbelor.fep.aphone.event.ResourceDownloadedEvent;
import com.pelbelor.fep.aphone.fragment.study.ReadContentDFragment;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookPageController;
import com.pelbelor.fep.aphone.ui.book.ReadAllMode;
import com.pelbelor.fep.aphone.ui.book.ReadBookMode;
import com.pelbelor.fep.aphone.ui.book.ReciteMode;
import com.pelbelor.fep.aphone.ui.book.RecitePlainMode;
import com.pelbelor.fep.aphone.ui.book.TranslateMode;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.DownloadKeyUtil;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideOverlay;
import com.pelbelor.fep.aphone.util.KeepScreenOn;
import com.pelbelor.fep.aphone.util.LogUtil;
import com.pelbelor.fep.aphone.util.PrefKeys;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;
import com.pelbelor.fep.aphone.util.media.MediaPlayerController;
import com.pelbelor.fep.aphone.util.record.AudioRecorder;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseRequestActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;

public class ReadBookCampaignActivity extends AppBaseActivity implements RequestCallback
{

    @ViewInject(R.id.vp_container)
    private HackyViewPager          viewPager;
    @ViewInject(R.id.tv_back)
    private TextView backText;                 // 返回
    @ViewInject(R.id.tv_directory)
    private TextView directoryText;             // 目录
    @ViewInject(R.id.tv_read)
    private TextView readText;                 // 诵读
    @ViewInject(R.id.tv_change_book)
    private TextView changeBookText;             // 换书
    @ViewInject(R.id.tv_recitation)
    private TextView recitationText;              // 背诵
    @ViewInject(R.id.iv_download)
    private ImageView downloadIcon;             // 下载或者更新
    @ViewInject(R.id.pb_media_progress)
    private ProgressArc mediaProgressArc;      // 全文朗读播放状态
    @ViewInject(R.id.ll_right_read)
    private LinearLayout rightReadLayout;           // 诵读模式布局
    @ViewInject(R.id.ll_right_recitation)
    private LinearLayout rightRecitationLayout;     // 背诵模式布局
    @ViewInject(R.id.tv_right_translate)
    private TextView translateText;                  // 翻译
    @ViewInject(R.id.tv_right_read_all)
    private TextView readAllText;                    // 全文朗读
    @ViewInject(R.id.tv_right_exam)
    private TextView examText;                       // 考一考
    @ViewInject(R.id.tv_right_retry)
    private TextView retryText;                      // 重试
    @ViewInject(R.id.ll_cycles)
    private LinearLayout cyclesLayout;            // 循环布局
    @ViewInject(R.id.tv_cycle_page)
    private TextView cyclePageText;              // 单页循环
    @ViewInject(R.id.tv_cycle_book)
    private TextView cycleBookText;              // 全书循环
    @ViewInject(R.id.tv_guide)
    private TextView guideText;                      // 指导语
    @ViewInject(R.id.rv_micphone)
    private RecorderVisulizer micVisualizer;
    @ViewInject(R.id.tv_change_speed)
    private TextView changeSpeedText;

    private BookPagerAdapter        pagerAdapter;                                               // 页面适配器
    private int                     playIconRes  = R.drawable.media_start_orange;            // 播放图标
    private int                     pauseIconRes = R.drawable.media_pause_orange;            // 暂停图标
    private BookImageClickView      currentPageView;                                            // 当前页View
    /**
     * Volatile because the progress thread polls it while the player listener callbacks on another
     * thread set and clear it.
     */
    private volatile boolean        playing      = false;                                               // 是否正在播放
    /**
     * The polling loop compares this field with itself, so storing a newer thread here makes any
     * older loop end on its next pass.
     */
    private volatile Thread         playbackThread;                                             // 播放线程
    /**
     * Held so that slideIn can cancel a pending slide-out before sliding a view back in; cleared
     * when the animation ends.
     */
    private ObjectAnimator          hideAnimator;                                          // 滑出的动画
    private ObjectAnimator          showAnimator;                                         // 滑入的动画
    private MediaPlayerController.PlayerListener playbackListener;                            // 播放监听器
    private MediaPlayerController   mediaController;                                            // 播放控件
    private ConfirmDialog           loadingTipDialog;                                           // 加载提示的窗口
    private Dialog                  resultDialog;                                               // 考一考结果窗口
    private TextView                examResultText;                                             // 考试结果文本
    private Button                  commitButton;                                               // 提交按钮
    private Button                  restartButton;                                              // 重新背诵
    private ImageView               resultCloseIcon;                                            // 结果窗口的关闭图标
    private RatingBar               resultRatingBar;                                            // 考试结果的评分
    private DownProgressDialog      downProgressDialog;                                         // 下载的进度条对话框
    /**
     * Keyed by adapter position. Filled in createPageView and removed in destroyItem, so it holds
     * only pages the pager currently keeps alive. NextPageEvent reads it to start read-all on the
     * next page.
     */
    private HashMap<Integer, BookImageClickView> pageViews    = new HashMap<Integer, BookImageClickView>();          // 书本页面集合
    /**
     * Tracks whether cyclesLayout is slid out, so setCyclesVisible animates only when the
     * requested state differs from the current one.
     */
    private boolean                 hidden       = false;                                       // 循环布局是否隐藏
    /**
     * Page id of the page whose files are downloading; it is the key for DownloadCacheHelper and
     * DownloadTask.find, so it must be set before a download starts or is retried.
     */
    private int                     currentPageId;                                              // 当前页的ID
    private int                     gradeId;                                                    // 年级ID
    /**
     * Keeps repeated FAILURE events from stacking several retry dialogs; it is reset by either
     * button of the dialog.
     */
    private boolean                 retryShown;                                                 // 重试对话框是否在显示
    private ConfirmDialog           retryDialog;                                                // 重试对话框
    /**
     * A page id, not a pager position. Zero means nothing was saved, and resolveStartPage then
     * replaces it with the first page that has click data.
     */
    private int                     savedPageId  = 0;                                                // 保存的页面ID
    private ArrayList<BookPageEntity> pageList;                                           // 书本页面信息
    private int                     volume;                                                     // 册数
    /**
     * Starts at 0 and is not reassigned in this class, yet it is part of every cache, DAO, loader
     * and event key used here.
     */
    private int                     bookType          = 0;
    private int                     exerciseType;
    /**
     * One-based sentence number shown in the guide text. It is taken from getCurrentRegion after
     * each score, and -1 there ends the recitation.
     */
    private int                     currentSentence   = 1;                                         // 标识当前是第几句
    /**
     * A LinkedHashSet keeps the recording order for the joined upload strings and drops
     * duplicates, so re-recording the same sentence still counts it once.
     */
    private Set<BookPageDataEntity>   recordedResults    = new LinkedHashSet<BookPageDataEntity>();               // 存储用户录音过的背诵数据
    private BookDownloadInfoEntity    downloadInfo;                                           // 书本下载信息
    private BookDownLoadFmDialog      downloadDialog;                                         // 书本下载对话框
    private CountDownDialog           countDownDialog;                                      // 考试倒计时窗口
    private boolean                 hasLocalData = false;                                     // 是否有本地数据
    private boolean                 pageInitialized      = false;                             // View是否初始化
    private boolean                 flagDefault  = true;
    /**
     * Synchronized because entities are added from the score callback; its size is compared with
     * recordedResults to tell when every recorded sentence has a score.
     */
    private Set<BookPageDataEntity>   completedRecords    = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());             // 已经评分的背诵数据
    private boolean                 recitationDone;                                             // 背诵是否完成
    private int                     pendingCount;
    private SeekBarDialog           seekBarDialog;                                              // seek bar窗口
    private FileOutputStream        outputStream;
    private long                    lastActionTime;
    private int                     scoreThreshold = 50;
    private AudioRecorder           audioRecorder;                                              // 录音评测
    private static final String KEY_BOOK_TYPE = "book_type";
    private static final String GRADE_ID_KEY = "KEY_GRADE_ID";
    private static final String VOLUME_KEY = "KEY_VOLUME";

    /**
     * Starts the activity without extras, so initComponentEvent falls back to the grade, volume
     * and exercise type in the user's profile.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, ReadBookCampaignActivity.class);
        context.startActivity(intent);
    }

    public static void startWithIds (Context context, int grade_id, int volume, int book_type)
    {
        Intent intent = new Intent(context, ReadBookCampaignActivity.class);

        intent.putExtra(GRADE_ID_KEY,grade_id);
        intent.putExtra(VOLUME_KEY,volume);
        intent.putExtra(KEY_BOOK_TYPE,book_type);


        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an activity; here the flag is added whenever the context is not a
        // BaseRequestActivity.
        if (!(context instanceof BaseRequestActivity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Landscape orientation and the full-screen flag are requested before setContentView, as
        // the inline note requires.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏--一定要在 setContentView()之前调用

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Registers the onEventMainThread handlers for download, page and paging events; it is
        // balanced by unregister in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.read_book_campaign_activity);
        KeepScreenOn.getInstance().setKeepOn(true);

        // Must come after setContentView so the @ViewInject fields resolve; both init methods
        // below dereference them.
        ViewUtils.inject(this);

        // The order matters: initComponentEvent creates pagerAdapter and mediaController, which
        // initComponentValue then uses through refreshPages and the seek-bar dialog.
        initComponentEvent();
        initComponentValue();
    }

    /**
     * 绑定事件
     */
    @Override
    public void initComponentEvent()
    {
        // On screens 480 px high or less, both right-hand panels get a smaller 20 dp top margin so
        // they fit.
        if (DensityUtils.getScreenHeight(this) <= 480)
        {
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) rightReadLayout.getLayoutParams();
            layout.topMargin = DensityUtils.dp2px(this, 20);
            rightReadLayout.setLayoutParams(layout);
            layout = (RelativeLayout.LayoutParams) rightRecitationLayout.getLayoutParams();
            layout.topMargin = DensityUtils.dp2px(this, 20);
            rightRecitationLayout.setLayoutParams(layout);
        }
        Intent data = getIntent();

        // Each value comes from the launching intent, falling back to the user's profile when the
        // extra is absent.
        gradeId = data.getIntExtra(GRADE_ID_KEY, OwnApplicationLike.getUserInfo().grade_id);
        volume = data.getIntExtra(VOLUME_KEY, OwnApplicationLike.getUserInfo().volume);
        exerciseType = data.getIntExtra(KEY_BOOK_TYPE, OwnApplicationLike.getUserInfo().exercise_type);

        // If any one of the three is 0 or -1, all three are replaced from the profile together, so
        // the set stays consistent. For example, grade 3 with volume 0 becomes the profile's
        // grade, volume and exercise type.
        if (gradeId == -1 || gradeId == 0 || volume == -1 || volume == 0 || exerciseType == -1 || exerciseType == 0) {
            gradeId = OwnApplicationLike.getUserInfo().grade_id;
            volume = OwnApplicationLike.getUserInfo().volume;
            exerciseType = OwnApplicationLike.getUserInfo().exercise_type;
        }

        // Must run after the three ids are final, because the preference key is built from them.
        savedPageId = loadSavedPage();

        guideText.setVisibility(View.GONE);
        initProgressArc();
        initMicVisualizer();
        initCountDownDialog();
        initReadMode();
        pagerAdapter = new BookPagerAdapter();
        viewPager.setAdapter(pagerAdapter);


        // 设置点击监听器
        bindClickListeners();
        // Each callback acts only in ReadAllMode. The tag strings it stores are what
        // onMediaProgressClicked reads to choose between pause and resume.
        playbackListener = new MediaPlayerController.PlayerListener()
        {
            @Override
            public void onPlayStop()
            {
                if (BookPageController.get().getMode() instanceof ReadAllMode)
                {
                    // A click while in this tag state does nothing in onMediaProgressClicked,
                    // which handles only the started and paused tags.
                    mediaProgressArc.setTag("stoped");
                    LogUtil.debug("mediaPlayer", "stop");
                    mediaProgressArc.setForegroundResource(playIconRes);
                    mediaProgressArc.setStyle(-1);
                    mediaProgressArc.setProgress(0, false);
                    playing = false;
                }
            }

            @Override
            public void onPlayStart()
            {
                if (BookPageController.get().getMode() instanceof ReadAllMode)
                {
                    LogUtil.debug("mediaPlayer", "start");
                    mediaProgressArc.setTag("started");
                    mediaProgressArc.setForegroundResource(pauseIconRes);
                    mediaProgressArc.setStyle(0);
                    playing = true;
                    // A fresh progress thread is made on every start; storing it in playbackThread
                    // retires any previous loop.
                    playbackThread = new Thread()
                    {

                        @Override
                        public void run()
                        {
                            // The loop polls every 100 ms until onStop or onFinish clears playing,
                            // or a later start replaces this thread.
                            // Progress is position / duration. For example, 30000 / 120000 ms
                            // gives 0.25.
                            while (playing && playbackThread == this)
                            {
                                // Progress is updated only while playing and with a known
                                // duration, so the division never uses the -1 duration.
                                if (mediaController.isPlaying() && mediaController.getDuration() != -1)
                                    mediaProgressArc.setProgress(mediaController.getCurrentPosition() * 1.0f / mediaController.getDuration(), true);
                                SystemClock.sleep(100);
                            }
                        }
                    };
                    playbackThread.start();
                }
            }

            @Override
            public void onPlayPause()
            {
                if (BookPageController.get().getMode() instanceof ReadAllMode)
                {
                    LogUtil.debug("mediaPlayer", "pause");
                    mediaProgressArc.setTag("paused");
                    mediaProgressArc.setForegroundResource(playIconRes);
                    mediaProgressArc.setStyle(1);
                }
            }

            @Override
            public void onPlayFinish()
            {
                if (BookPageController.get().getMode() instanceof ReadAllMode)
                {
                    LogUtil.debug("mediaPlayer", "finish");
                    mediaProgressArc.setTag("finished");
                    mediaProgressArc.setForegroundResource(playIconRes);
                    mediaProgressArc.setStyle(-1);
                    mediaProgressArc.setProgress(0, false);
                    playing = false;
                }
            }
        };
        // The shared AudioPlayer instance drives all page audio; this activity only adds its
        // listener to it.
        mediaController = AudioPlayer.getInstance();
        mediaController.addListener(playbackListener);
    }

    /**
     * Every button routes to onClick, which dispatches on the view id.
     */
    private void bindClickListeners()
    {
        backText.setOnClickListener(this);
        readText.setOnClickListener(this);
        recitationText.setOnClickListener(this);
        translateText.setOnClickListener(this);
        cycleBookText.setOnClickListener(this);
        cyclePageText.setOnClickListener(this);
        directoryText.setOnClickListener(this);
        readAllText.setOnClickListener(this);
        examText.setOnClickListener(this);
        retryText.setOnClickListener(this);
        micVisualizer.setOnClickListener(this);
        mediaProgressArc.setOnClickListener(this);
        downloadIcon.setOnClickListener(this);
        changeSpeedText.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    @Override
    public void initComponentValue()
    {
        // The recorder takes over rv_micphone's clicks: each one records the sentence in turn, and its
        // score moves the exam on.
        audioRecorder = new AudioRecorder(this, micVisualizer);
        audioRecorder.setEnabled(true);
        audioRecorder.setCallback(new AudioRecorder.RecorderCallback()
        {
            @Override
            public void onPrepareRecord() {}

            @Override
            public void onStartRecord()
            {
                // The sentence recorded is the page's current region; it is added to
                // recordedResults before scoring starts, so a pending score holds back
                // submitIfAllScored.
                BookPageDataEntity entity = currentPageView.getCurrentBoookEntity();
                recordedResults.add(entity);
                // The entity is passed as the tag, which comes back in onScoreSuccess so the score
                // is stored on the right sentence.
                audioRecorder.record(entity, entity.english_text, "", ScoreAdjustUtil.getOralTestRatio());
            }

            @Override
            public void onStopRecord() {}

            @Override
            public void onRecordDuration(int durationMs) {}

            @Override
            public void onScoreFailed(SpeechEvaluator engine, EvalError error, SpeechEvaluator.EvalRequest request,
                    SpeechEvaluator.EvalResult result, Object tag, int durationMs)
            {
                // Only a toast is shown; neither set changes here.
                toast(getString(R.string.record_fail_check_retry));
            }

            @Override
            public void onScoreSuccess(String resultJson, String audioPath, SpeechEvaluator.EvalResult result, Object tag, int spanTimeMs)
            {
                BookPageDataEntity entity = (BookPageDataEntity) tag;
                entity.last_result_json = resultJson;
                entity.last_audio_path = audioPath;
                entity.audio_span_time = spanTimeMs;
                // the mean of its lines' scores, in hundredths, as ReadBookActivity keeps it
                List<PCLine> lines = JsonHp.getGson().fromJson(resultJson, PCResult.class).lines;
                // Reset before summing so a re-record does not add to an old score. For example,
                // line scores 0.8 and 0.9 give 0.8 × 100 / 2 + 0.9 × 100 / 2 = 40 + 45 = 85.
                entity.last_audio_score = 0;
                for (PCLine line : lines) {
                    entity.last_audio_score += line.score * 100.0 / lines.size();
                }
                // Marking the entity as scored is what submitIfAllScored counts against
                // recordedResults.
                completedRecords.add(entity);
                // The recorder is given the score divided by 100.
                audioRecorder.updateScore(entity.last_audio_score / 100);
                // After a score the page has moved to its next region; -1 means no sentence is
                // left, which ends the exam.
                currentSentence = currentPageView.getCurrentRegion();
                guideText.setText("点击开始第" + currentSentence + "句录音");
                recitationDone = currentSentence == -1;
                if (recitationDone)
                {
                    micVisualizer.setVisibility(View.GONE);
                    guideText.setVisibility(View.GONE);
                }
                // Called after every score, but it submits only when the last sentence is done and
                // all recorded sentences are scored.
                submitIfAllScored();
            }

            @Override
            public void onScoreComplete() {}
        });
        // A null cached version means the book was never loaded. The first-load tip is then shown
        // and a load starts, whose progress and outcome arrive as BookDownloadEvent.
        if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2) == null)
        {
            hasLocalData = false;
            showLoadingTip();
            BookDataLoader.obtain(gradeId, volume, bookType, exerciseType, 2).load();
        } else
        {
            // With a cached book, the cached pages are shown at once and a background load runs
            // only when the loader reports the cache needs refreshing.
            if (BookDataLoader.needsRefresh(gradeId, volume, bookType, exerciseType, 2))
                BookDataLoader.obtain(gradeId, volume, bookType, exerciseType, 2).load();
            pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, exerciseType, 2);
            // An empty or missing page list shows a toast and closes the activity; the return
            // skips the download info and seek-bar setup.
            if (pageList == null || pageList.size() == 0)
            {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
                return;
            }
            refreshPages();
        }

        loadDownloadInfo();

        // The download icon is offered only in the plain read and translate modes of the shared
        // controller; setDownloadButtonVisible then also checks the download flags.
        if (BookPageController.get().getMode() instanceof ReadBookMode || BookPageController.get().getMode() instanceof TranslateMode)
        {
            setDownloadButtonVisible(true);
        } else
            setDownloadButtonVisible(false);
        // The seek-bar dialog drives the same player instance that the pages play through.
        seekBarDialog = SeekBarDialog.create();
        seekBarDialog.setPlayerController(mediaController);
    }

    /**
     * 加载下载信息
     */
    private void loadDownloadInfo()
    {
        // When no download record exists, an entity is built with the same key fields as the
        // query, so later flag checks always have an object to read.
        downloadInfo = BookDownloadInfoDao.getInstance().query(gradeId, volume, bookType, exerciseType, 2);
        if (downloadInfo == null)
        {
            downloadInfo = new BookDownloadInfoEntity();
            downloadInfo.grade_id = gradeId;
            downloadInfo.volume = volume;
            downloadInfo.book_type = bookType;
            downloadInfo.exercise_type = exerciseType;
            downloadInfo.business_id = 2;
        }
    }

    /**
     * 加载数据的提示
     */
    private void showLoadingTip()
    {
        // Built on demand. dismissLoadingTip nulls the field, so the next show builds a fresh
        // dialog.
        if (loadingTipDialog == null)
            createLoadingTip();
        loadingTipDialog.show();
    }

    private void createLoadingTip()
    {
        loadingTipDialog = new ConfirmDialog(this);
        loadingTipDialog.setCancelable(false);
        loadingTipDialog.setPositiveButton("知道了", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissLoadingTip();
                // When there is no local data, dismissing the tip replaces it with the general
                // loading dialog until the load finishes.
                if (!hasLocalData)
                {   // 没有数据的话显示加载框
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showLoadingDialog();
                        }

                    });
                }
            }
        });
        // The message starts at 0%; updateLoadingPercent rewrites it as BookDownloadEvent progress
        // arrives.
        loadingTipDialog
                .setMessage(Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>0%</font>的数据"));
    }

    /**
     * 关闭显示数据加载框
     */
    private void dismissLoadingTip()
    {
        if (loadingTipDialog != null)
        {
            loadingTipDialog.dismiss();
            // Nulled so that later progress events are ignored and the next show recreates the
            // dialog.
            loadingTipDialog = null;
        }
    }

    /**
     * 更新加载百分比
     *
     * @param percent 已加载的百分比
     */
    private void updateLoadingPercent(int percent)
    {
        // Progress that arrives after the tip is dismissed is dropped.
        if (loadingTipDialog != null)
        {
            Spanned description = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + percent
                    + "%</font>的数据");
            loadingTipDialog.setMessage(description);
        }
    }

    /**
     * 解析开始翻页数
     */
    private void resolveStartPage()
    {
        // 0 is the default returned by loadSavedPage when nothing was saved. In that case the
        // start page is the first page that has click data.
        if (savedPageId == 0)
        {
            // If no page has click data, savedPageId stays 0 and refreshPages finds no matching
            // page, so the pager stays where it is.
            for (BookPageEntity pageEn : pageList)
            {
                if (pageEn.click_data != null && pageEn.click_data.size() != 0)
                {
                    savedPageId = pageEn.id;
                    break;
                }
            }
        }
    }

    /**
     * 初始化阅读模式控件
     */
    private void initReadMode()
    {
        // Starts in read mode with the single-page loop chosen. Since hidden starts false,
        // setCyclesVisible(false) slides the loop row out and already sets hidden to true.
        cyclePageText.setSelected(true);
        setCyclesVisible(false);
        hidden = true;
        readText.setSelected(true);
        // slideIn animates only if the panel is not already visible.
        slideIn(rightReadLayout);
        rightRecitationLayout.setVisibility(View.GONE);
    }

    /**
     * 初始化麦克风显示
     */
    private void initMicVisualizer()
    {
        // The mic stays hidden until a countdown finishes and the exam begins.
        micVisualizer.setBackgroudnResource(R.drawable.bg_mic_orange2);
        micVisualizer.setmProgressLineWidthDP(2);
        micVisualizer.setIntervalDP(3);
        micVisualizer.setProgressClockwise(true);
        micVisualizer.setmProgressColor(getResources().getColor(R.color.common_txt_orange));
        micVisualizer.setVisibility(View.GONE);
    }

    /**
     * 初始化倒计时显示
     */
    private void initCountDownDialog()
    {
        countDownDialog = new CountDownDialog(this, R.style.FullScreenTimeCountDownDialog,
                R.drawable.bg_time_count_green_shape);
        // When the countdown ends, the exam restarts from sentence 1: the record directory and
        // both result sets are cleared, recitationDone is reset and the mode is recomputed.
        countDownDialog.setListener(new CountDownDialog.CountDownListener()
        {
            @Override
            public void onCountDownFinish()
            {
                FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
                retryText.setVisibility(View.VISIBLE);
                guideText.setVisibility(View.VISIBLE);
                micVisualizer.setProgress(0);
                micVisualizer.setVisibility(View.VISIBLE);
                guideText.setText("点击开始第 1句录音");
                completedRecords.clear();
                recordedResults.clear();
                recitationDone = false;
                currentSentence = 1;
                refreshMediaState();
                GuideOverlay.showGuide(ReadBookCampaignActivity.this, (ViewGroup) getWindow().getDecorView(), "READ_BOOK_GUIDE");
            }
        });
    }

    /**
     * 初始化考一考结果窗口
     */
    private void createResultDialog()
    {
        // Built on first use by showExamResult. It cannot be cancelled by touch or back, so only
        // the restart and close buttons, both routed to onClick, leave it.
        resultDialog = new Dialog(this, R.style.TalkPauseDialog);
        resultDialog.setContentView(R.layout.read_exam_result_dialog);
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.setCancelable(false);
        commitButton = (Button) resultDialog.findViewById(R.id.bt_commit);
        restartButton = (Button) resultDialog.findViewById(R.id.bt_restart);
        resultCloseIcon = (ImageView) resultDialog.findViewById(R.id.iv_close);
        examResultText = (TextView) resultDialog.findViewById(R.id.tv_exam_result);
        resultRatingBar = (RatingBar) resultDialog.findViewById(R.id.rb_exam_stars);

        restartButton.setOnClickListener(this);
        resultCloseIcon.setOnClickListener(this);
    }

    /**
     * 初始化图片进度弧
     */
    private void initProgressArc()
    {
        mediaProgressArc.setStyle(-1);
        mediaProgressArc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
        mediaProgressArc.setIntervalDP(3);
        mediaProgressArc.setLineWidthDP(2);
        mediaProgressArc.setForegroundResource(playIconRes);
        mediaProgressArc.setVisibility(View.GONE);
    }

    /**
     * 点击事件集合
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_back: // 返回按钮响应事件
                finish();
                break;
            case R.id.tv_change_speed:
                seekBarDialog.show(this);
                break;
            case R.id.tv_right_exam: // 考一考响应事件
                toggleExam();
                break;
            case R.id.tv_right_retry: // 重试响应事件
                // Retry does something only while the exam is running; it hides the mic and guide
                // and reruns the countdown, whose finish resets the exam.
                if (examText.isSelected())
                {
                    guideText.setVisibility(View.GONE);
                    micVisualizer.setVisibility(View.GONE);
                    startCountDown();
                }
                break;
            case R.id.tv_directory: // 目录响应事件
                // Opens the table of contents positioned at the current page; a choice comes back
                // as a GoToPageEvent.
                ReadContentDFragment.newInstance(gradeId, volume, bookType, exerciseType).show(this, viewPager.getCurrentItem());
                break;
            case R.id.iv_close: // 结果窗口关闭事件
                // Closing the result deselects the exam, so refreshMediaState moves back to
                // RecitePlainMode and enables swiping again.
                resultDialog.dismiss();
                retryText.setVisibility(View.GONE);
                examText.setText("考一考");
                examText.setSelected(false);
                setReadControlsVisibility(View.VISIBLE);
                refreshMediaState();
                break;
            case R.id.tv_read: // 诵读响应事件
                switchToRead(v);
                break;
            case R.id.tv_recitation: // 背诵响应事件
                switchToRecitation(v);
                break;
            case R.id.pb_media_progress: // 全文朗读进度图标
                onMediaProgressClicked();
                break;
            case R.id.iv_download: // 下载图标
                // Any previous download dialog is released before a new one is made; the new one
                // is told whether the book is already downloaded (if_download equal to 1).
                if (downloadDialog != null)
                {
                    downloadDialog.release();
                    downloadDialog = null;
                }
                downloadDialog = BookDownLoadFmDialog.create(gradeId, volume, bookType, exerciseType,
                        downloadInfo.if_download == 1 ? true : false);
                downloadDialog.show(this);
                break;
            case R.id.tv_right_translate: // 翻译响应事件
                GuideOverlay.show(this, (ViewGroup) getWindow().getDecorView());
                // Toggling translation only flips the selection; refreshMediaState picks
                // TranslateMode unless read-all is on, which takes priority.
                translateText.setSelected(!translateText.isSelected());
                refreshMediaState();
                break;
            case R.id.tv_right_read_all: // 全文朗读响应事件
                toggleReadAll();
                break;
            case R.id.tv_cycle_page: // 单页循环响应事件
                // The two loop options act as radio buttons: clicking the selected one keeps it
                // selected, and clicking the other swaps them. The ReadAllMode built next takes
                // its loop flag from cyclePageText.
                if (!v.isSelected())
                {
                    if (cycleBookText.isSelected())
                        cycleBookText.setSelected(false);
                    cyclePageText.setSelected(true);
                }
                refreshMediaState();
                break;
            case R.id.tv_cycle_book: // 全书循环响应事件
                if (!v.isSelected())
                {
                    if (cyclePageText.isSelected())
                        cyclePageText.setSelected(false);
                    cycleBookText.setSelected(true);
                }
                refreshMediaState();
                break;
            case R.id.bt_restart:  //重新背诵按钮监听事件
                // Restarting reruns the countdown; its finish clears the previous attempt's
                // recordings and scores.
                resultDialog.dismiss();
                startCountDown();
                refreshMediaState();
                break;
        }
    }

    /**
     * 考一考事件
     */
    private void toggleExam()
    {
        // Works only on a page whose view was initialised (tag "init"), that is, one whose image
        // and audio are on disk.
        if (currentPageView.getTag() == null || !currentPageView.getTag().equals("init"))
            return;
        if (hasClickData() && currentPageView.hasRecitableText())
        {
            // On entry, refreshMediaState runs first so ReciteMode is set and swiping is off
            // before the countdown shows; on exit the countdown is dismissed and the read controls
            // come back.
            examText.setSelected(!examText.isSelected());
            if (examText.isSelected())
            {
                refreshMediaState();
                startCountDown();
                examText.setText("退出");
                setReadControlsVisibility(View.GONE);
            } else
            {
                countDownDialog.dismiss();
                guideText.setVisibility(View.GONE);
                micVisualizer.setVisibility(View.GONE);
                retryText.setVisibility(View.GONE);
                examText.setText("考一考");
                setReadControlsVisibility(View.VISIBLE);
                refreshMediaState();
            }
        } else
        {
            // Shown when the page has no click data or the view reports no recitable text.
            DensityUtils.showToast(this, "本页没有背诵的课文哦！");
        }
    }

    /**
     * 全文朗读事件
     */
    private void toggleReadAll()
    {
        // The guide overlay is dismissed and the progress arc reset before the init check, so
        // these happen even when the toggle is ignored.
        GuideOverlay.dismiss(this, (ViewGroup) getWindow().getDecorView());
        resetProgress();
        if (currentPageView.getTag() == null || !currentPageView.getTag().equals("init"))
            return;
        // The label switches between entering and leaving read-all; refreshMediaState then builds
        // or drops ReadAllMode.
        readAllText.setSelected(!readAllText.isSelected());
        if (readAllText.isSelected())
            readAllText.setText("退出\n播放");
        else
            readAllText.setText("全文\n朗读");
        refreshMediaState();
    }

    /**
     * 切换背诵事件
     */
    private void switchToRecitation(View v)
    {
        // Ignored when recitation is already selected, so repeated taps do not rerun the slide
        // animations.
        if (v.isSelected())
            return;

        readText.setSelected(false);
        recitationText.setSelected(true);
        retryText.setVisibility(View.GONE);

        guideText.setVisibility(View.GONE);
        micVisualizer.setVisibility(View.GONE);

        slideOut(rightReadLayout);
        slideIn(rightRecitationLayout);
        rightRecitationLayout.setVisibility(View.VISIBLE);
        // The exam always starts off here, so refreshMediaState chooses RecitePlainMode with
        // swiping on.
        examText.setSelected(false);
        refreshMediaState();
    }

    /**
     * 切换阅读事件
     */
    private void switchToRead(View v)
    {

        // Ignored when read mode is already selected.
        if (v.isSelected())
            return;

        recitationText.setSelected(false);


        readText.setSelected(true);
        // The read panel slides in only when the current page has click data, matching what
        // setPrimaryItem does on page change.
        if (hasClickData())
        {
            slideIn(rightReadLayout);
            slideOut(rightRecitationLayout);
        }
        guideText.setVisibility(View.GONE);
        micVisualizer.setVisibility(View.GONE);

        rightRecitationLayout.setVisibility(View.GONE);
        refreshMediaState();
    }

    /**
     * 重置进程事件
     */
    private void resetProgress()
    {
        // A null tag makes the next arc click start read-all from the page's first region instead
        // of pausing or resuming.
        mediaProgressArc.setTag(null);
        mediaProgressArc.setStyle(-1);
        mediaProgressArc.setForegroundResource(playIconRes);
        mediaProgressArc.setProgress(0, false);
    }

    /**
     * 向右滑出并隐藏
     */
    private void slideOut(final View v)
    {
        // Only a visible view is animated: it moves 60 dp to the right over 300 ms and becomes
        // INVISIBLE, keeping its layout space.
        if (v.getVisibility() == View.VISIBLE)
        {
            hideAnimator = ObjectAnimator.ofFloat(v, "translationX",
                    new float[]{0, DensityUtils.dp2px(this, 60)});
            hideAnimator.setDuration(300).addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator arg0)
                {

                }

                @Override
                public void onAnimationRepeat(Animator arg0)
                {

                }

                @Override
                public void onAnimationEnd(Animator arg0)
                {
                    v.setVisibility(View.INVISIBLE);
                    hideAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator arg0)
                {

                }
            });
            hideAnimator.start();
        }
    }

    /**
     * 从右侧滑入并显示
     */
    private void slideIn(final View v)
    {
        // Cancelling an ObjectAnimator also runs its end listener, which makes the hidden view
        // INVISIBLE and clears hideAnimator, so the visibility check below then slides that view
        // back in.
        if (hideAnimator != null)
            hideAnimator.cancel();
        if (v.getVisibility() == View.GONE || v.getVisibility() == View.INVISIBLE)
        {
            showAnimator = ObjectAnimator.ofFloat(v, "translationX",
                    new float[]{DensityUtils.dp2px(this, 60), 0});
            showAnimator.setDuration(300).addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator arg0)
                {
                    // The view is made visible as the slide begins, so it is seen moving in from
                    // 60 dp off to the right.
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator arg0)
                {

                }

                @Override
                public void onAnimationEnd(Animator arg0)
                {
                    v.setVisibility(View.VISIBLE);
                    showAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator arg0)
                {

                }
            });

            showAnimator.start();

        }
    }

    /**
     * 恢复时更新指导语
     */
    @Override
    protected void onResume()
    {
        // The guide text is refreshed only while the exam mode is active.
        if (BookPageController.get().getMode() instanceof ReciteMode)
            guideText.setText("点击开始第" + currentSentence + "句录音");
        super.onResume();
    }

    /**
     * 保存当前页并停止录音或播放
     */
    @Override
    public void onPause()
    {
        // Skipped before any pages are loaded. Otherwise the current page's id is saved, and
        // either the recorder (exam) or the player and the page view are stopped.
        if (pageList != null && pageList.size() != 0)
        {
            savePage(pageList.get(viewPager.getCurrentItem()).id);
            if (BookPageController.get().getMode() instanceof ReciteMode)
            {
                audioRecorder.stop();
            } else
            {
                mediaController.stop();
                currentPageView.release();

            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The controller is reset because it is a shared singleton that outlives this activity;
        // the player is stopped and released for the same reason.
        BookPageController.get().reset();
        mediaController.stop();
        mediaController.release();
        KeepScreenOn.getInstance().setKeepOn(false);
        if (currentPageView != null)
            currentPageView.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 跳转页数事件
     *
     * @param position 页面位置
     */
    public void goToPage(int position)
    {
        // Jumps without smooth scrolling; setPrimaryItem then loads the page's resources if
        // needed.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * 加载第几页的资源
     */
    private void loadPageResources(BookImageClickView clickView, int position)
    {
        // A page whose files are all present is initialised at once. Otherwise its page id becomes
        // the download key, and DownloadEvent later initialises it.
        ArrayList<ResourceFileEn> enList = collectMissingResources(position);
        if (enList.size() == 0)
        {
            initPageView(clickView, position);
        } else
        {

            showDownloadProgress();
            currentPageId = pageList.get(position).id;
            DownloadCacheHelper.get(currentPageId).download(enList, this);
        }
    }

    /**
     * 显示下载进度
     */
    private void showDownloadProgress()
    {
        // Any older progress dialog is replaced, and paging is disabled until
        // hideDownloadProgress. Back cancels this page's download and closes the activity.
        if (downProgressDialog != null)
            downProgressDialog.dismiss();
        downProgressDialog = DownProgressDialog.create();
        viewPager.setPagingScroll(false);
        downProgressDialog.show(this);
        downProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    DownloadCacheHelper.get(currentPageId).cancel();
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 隐藏下载进度
     */
    private void hideDownloadProgress()
    {
        // Paging is re-enabled only when a progress dialog exists.
        if (downProgressDialog != null)
        {
            downProgressDialog.dismiss();
            viewPager.setPagingScroll(true);
        }
    }

    /**
     * 初始化页面
     */
    private void initPageView(BookImageClickView clickView, int position)
    {
        // A null tag means the view was never bound. Binding sets the page, the player and the
        // "init" tag, which toggleExam and toggleReadAll require, and registers the view with the
        // controller.
        if (clickView.getTag() == null)
        {
            clickView.setBookPage(pageList.get(position));
            clickView.setMediaPlayerController(mediaController);
            clickView.setTag("init");
            BookPageController.get().addView(clickView);
        }
        if (!pageInitialized)
        {
            pageInitialized = true;
        }
    }

    /**
     * 收集需要下载的资源
     *
     * @param position 页面位置
     * @return 本地缺少的资源
     */
    private ArrayList<ResourceFileEn> collectMissingResources(int position)
    {
        // Only files missing on disk are collected: the image is looked up with type 1 and the
        // audio with type 2. Files without a DAO row are left out. For example, with the image
        // present and 3 of 5 audio files missing, at most 3 entries come back.
        ArrayList<ResourceFileEn> enList = new ArrayList<ResourceFileEn>();
        BookPageEntity bookPage = pageList.get(position);

        File file = new File(AppConfig.getImagePath(bookPage.image));
        if (!file.exists())
        {
            ResourceFileEn fileEn = ResourceFileDao.getInstance().findOne(bookPage.image, 1);
            if (fileEn != null)
                enList.add(fileEn);
        }

        // 收集音频下载
        ArrayList<Long> mediaIds = new ArrayList<Long>();
        for (int i = 0; bookPage.click_data != null && i < bookPage.click_data.size(); i++)
        {
            BookPageDataEntity clickData = bookPage.click_data.get(i);
            if (!new File(AppConfig.getAudioPath(clickData.audio_id)).exists())
            {
                mediaIds.add(clickData.audio_id);
            }
        }

        // 获取音频下载的资源
        if (mediaIds.size() != 0)
        {
            ArrayList<ResourceFileEn> fileEns = ResourceFileDao.getInstance().findList(mediaIds, 2);
            if (fileEns != null)
                enList.addAll(fileEns);

        }
        return enList;
    }

    /**
     * 提交课程练习结果
     * @return 上传的背诵数据集合
     */
    private SparseArray<LessonResultEntity> submitLessonResults()
    {
        // Recordings are grouped by lesson_id. Each lesson's JSONs, paths and span times are
        // joined with "￥", and its scores are summed. For example, spans 1200 and 1500 in one
        // lesson become "1200￥1500" once the trailing separator is cut.
        SparseArray<LessonResultEntity> resultArray = new SparseArray<LessonResultEntity>();
        LessonResultEntity en = null;
        for (BookPageDataEntity entity : recordedResults)
        {
            int key = entity.lesson_id;
            en = resultArray.get(key);
            if (en == null)
            {
                en = new LessonResultEntity();
                en.lesson_id = key;
                en.last_score_jsons = "";
                en.last_score_urls = "";
                en.audio_span_times = "";
                en.last_score = 0;
                resultArray.put(key, en);
            }
            en.last_score_jsons += entity.last_result_json + "￥";
            en.last_score_urls += entity.last_audio_path + "￥";
            en.audio_span_times += entity.audio_span_time + "￥";
            en.last_score += entity.last_audio_score;
        }

        for (int i = 0; i < resultArray.size(); i++)
        {
            en = resultArray.get(resultArray.keyAt(i));
            // Lesson id 0 is not uploaded and its strings are not trimmed, but it stays in the
            // returned array and counts toward the total in showExamResult.
            if (en != null && en.lesson_id != 0)
            {
                en.audio_span_times = en.audio_span_times.substring(0, en.audio_span_times.length() - 1);
                en.last_score_jsons = en.last_score_jsons.substring(0, en.last_score_jsons.length() - 1);
                en.last_score_urls = en.last_score_urls.substring(0, en.last_score_urls.length() - 1);
                // Averages the summed score over the number of recordings in this lesson, counted
                // as the pieces of the separator-joined span times. For example, two recordings
                // scoring 8000 and 9000 give 17000 / 2 = 8500.
                en.last_score /= en.audio_span_times.split("￥").length;
                // The star level is computed from the average in points. For example, 8500
                // becomes 85.
                en.star = ScoreAdjustUtil.getScoreLevel(en.last_score / 100f, ScoreAdjustUtil.ModuleType.Recite);
                // Each lesson is posted as a type 108 request; onRequestFailure only logs failures
                // of that type.
                execute(
                        RequestFactory.create(108, en, ScoreType.Recite, (int) (ScoreAdjustUtil.getOralTestRatio() * 100)),
                        this);
            }
        }
        return resultArray;
    }

    /**
     * 显示考试结果
     * @param resultArray 结果
     */
    private void showExamResult(SparseArray<LessonResultEntity> resultArray)
    {
        // The total is the sum of the per-lesson averages. The dialog is built on the UI thread
        // because score callbacks can reach this method off it.
        int total = 0;
        for (int i = 0; i < resultArray.size(); i++)
        {
            total += resultArray.get(resultArray.keyAt(i)).last_score;
        }
        // Every lesson counts as 100 points, so the total is divided by lessons × 100. For
        // example, lesson averages of 8500 and 7500 give 16000 / 200 = 80.
        final int level = ScoreAdjustUtil.getScoreLevel(total / (resultArray.size() * 100f), ScoreAdjustUtil.ModuleType.Recite);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (resultDialog == null)
                    createResultDialog();
                resultDialog.show();

                resultRatingBar.setRating(level);
                // Any level of 1 or more counts as a pass; the commit button is always hidden in
                // this dialog.
                if (level >= 1)
                    examResultText.setText("合格");
                else
                    examResultText.setText("不合格");
                commitButton.setVisibility(View.GONE);
            }
        });
    }


    /***
     * 错误提示
     */
    @Override
    public void onRequestFailure(RequestInfo request, String msg)
    {
        // Failed type 108 uploads are only logged. Any other failure closes the loading dialogs
        // and shows the message; a type 104 failure falls back to the cached pages when a cached
        // version exists, and every other case asks to retry.
        if (request.getType() == 108)
            LogUtil.debug("msg", msg);
        else
        {
            hideLoadingDialog();
            toast(msg);
            dismissLoadingTip();
            if (request.getType() == 104
                    && BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2) != null)
            {
                pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType,
                        exerciseType, 2);
                refreshPages();
            } else
                showRetryPrompt();

        }
    }

    /**
     * 请求返回之后的处理
     */
    @Override
    public void onRequestSuccess(RequestInfo request, RequestResponse response)
    {
        // Of successful responses only type 111 is acted on: it hides the download progress and
        // closes the activity. An unsuccessful response shows its message and closes both loading
        // dialogs.
        if (response != null && response.isSuccess())
        {
            switch (request.getType())
            {
                case 111:
                    hideDownloadProgress();
                    finish();
                    break;
            }
        } else
        {
            if (response != null)
                toast(response.getMessage());
            hideLoadingDialog();
            dismissLoadingTip();
        }
    }

    /**
     * 显示更新提示
     */
    private void showUpdatePrompt()
    {
        // Confirming shows the loading dialog and forces a refresh; its outcome returns as a
        // BookDownloadEvent.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                showLoadingDialog();
                BookDataLoader.obtain(gradeId, volume, bookType, exerciseType,
                        2).refresh();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 显示失败的提示框
     */
    private void showRetryPrompt()
    {
        // Not cancellable: the user either retries the forced refresh or leaves the activity.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("请求数据失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                BookDataLoader.obtain(gradeId, volume, bookType, exerciseType,
                        2).refresh();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 显示开发中的提示
     */
    private void showDevelopingPrompt()
    {
        // The only button closes the activity, because there is no cached book to fall back to.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("课程开发中，敬请期待");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 接收通知刷新界面
     */
    public void onEventMainThread(DownloadEvent event)
    {
        // Success events first check the book-level tasks. The current page's task then drives the
        // progress dialog: LOADING updates the bar, FAILURE offers one retry dialog, and SUCCESS
        // binds the page.
        if (event.state == DownloadEvent.DownloadState.SUCCESS)
            handleDownloadEvent(event);


        DownloadTask task = DownloadTask.find(currentPageId);
        if (task != null && task.getState().equals(DownloadEvent.DownloadState.LOADING))
        {
            downProgressDialog.setProgress(task.getProgress());
        } else if (task != null && task.getState().equals(DownloadEvent.DownloadState.FAILURE))
        {
            hideDownloadProgress();
            if (!retryShown)
            {
                retryDialog = new ConfirmDialog(this);
                retryDialog.setCanceledOnTouchOutside(false);
                retryDialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
                retryDialog.setPositiveButton("重试", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        retryDialog.dismiss();
                        retryShown = false;
                        showDownloadProgress();
                        // Re-read from the current item, because paging was re-enabled when the
                        // progress dialog was hidden.
                        currentPageId = pageList.get(viewPager.getCurrentItem()).id;
                        DownloadCacheHelper.get(currentPageId).retry();
                    }
                });
                retryDialog.setNegativeButton("取消", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        retryDialog.dismiss();
                        retryShown = false;
                        finish();
                    }
                });
                retryDialog.show();
                retryShown = true;
            }
        } else if (task != null && task.getState().equals(DownloadEvent.DownloadState.SUCCESS))
        {
            downProgressDialog.setProgress(100);
            hideDownloadProgress();
            initPageView(currentPageView, viewPager.getCurrentItem());
            // The finished task is removed so that later DownloadEvents do not bind the page
            // again.
            DownloadTask.remove(currentPageId);
        }
    }

    /**
     * 处理下载事件
     *
     * @param event 下载事件
     */
    private void handleDownloadEvent(DownloadEvent event)
    {
        // Looks up two book-level tasks, one keyed with type 1 and one with the profile's exercise
        // type. If either has succeeded, the downloaded handler is called directly instead of
        // being posted.
        DownloadTask task = DownloadTask.find(DownloadKeyUtil.keyOf(gradeId, volume, 1));
        DownloadTask exerciseTask = DownloadTask.find(DownloadKeyUtil.keyOf(gradeId, volume,
                OwnApplicationLike.getUserInfo().exercise_type));

        if (task != null && task.getState().equals(DownloadEvent.DownloadState.SUCCESS))
        {
            onEventMainThread(new ResourceDownloadedEvent(gradeId, volume, bookType, exerciseType));
        } else if (exerciseTask != null && exerciseTask.getState().equals(DownloadEvent.DownloadState.SUCCESS))
        {
            onEventMainThread(new ResourceDownloadedEvent(gradeId, volume, bookType, exerciseType));
        }
    }


    /**
     * 接收进入指定页面事件
     */
    public void onEventMainThread(GoToPageEvent event)
    {
        // Positions past the end are clamped to the last page. For example, 12 with 10 pages
        // becomes 9.
        int pageCode = event.page;
        if (pageCode >= pageList.size())
            pageCode = pageList.size() - 1;

        goToPage(pageCode);
    }


    /**
     * 接收通知进入下一个页面事件
     */
    public void onEventMainThread(NextPageEvent event)
    {
        // At the last page nothing happens. Otherwise the pager advances and read-all continues on
        // the next page's cached view. A page without click data instead ends read-all by clicking
        // its toggle, which also resets the label and mode.
        int current = viewPager.getCurrentItem();
        if (current + 1 < pagerAdapter.getCount())
        {
            viewPager.setCurrentItem(current + 1);
            if (pageList.get(current + 1).click_data != null && !pageList.get(current + 1).click_data.isEmpty())
                pageViews.get(current + 1).readAll();
            else
            {
                toast("本页没有可朗读内容，停止全文朗读");
                readAllText.performClick();
            }
        }
    }

    /**
     * 资源下载完成后，隐藏下载图标并标记为已下载
     */
    public void onEventMainThread(ResourceDownloadedEvent event)
    {
        // The event must match all four keys. Setting both flags to 1 keeps
        // setDownloadButtonVisible from showing the icon again.
        if (gradeId == event.gradeId && volume == event.volume && bookType == event.bookType
                && exerciseType == event.exerciseType)
        {
            setDownloadButtonVisible(false);
            downloadInfo.if_download = 1;
            downloadInfo.if_update = 1;
            if (downloadDialog != null)
            {
                downloadDialog.dismiss();
                downloadDialog.release();
                downloadDialog = null;
            }
            toast("资源已下载完成");
        }
    }

    /**
     * 处理下载的事件
     */
    public void onEventMainThread(BookDownloadEvent event)
    {
        // LOADING updates the first-load percentage. FAILURE and NO_DATA fall back to cached pages
        // when a version exists, else they show the retry or in-development prompt. UPDATE asks
        // before refreshing, and SUCCESS reloads the download record and the pages.
        if (event.gradeId == gradeId && event.volume == volume && bookType == event.bookType
                && exerciseType == event.exerciseType)
        {
            if (event.state.equals(BookDownloadEvent.BookDownloadState.LOADING))
            {
                updateLoadingPercent(event.progress);
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.FAILURE))
            {
                dismissLoadingTip();
                hideLoadingDialog();
                if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2) != null)
                {
                    pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType,
                            exerciseType, 2);
                    refreshPages();
                } else
                    showRetryPrompt();
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.NO_DATA))
            {
                dismissLoadingTip();
                hideLoadingDialog();
                if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2) != null)
                {
                    pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType,
                            exerciseType, 2);
                    refreshPages();
                } else
                    showDevelopingPrompt();
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.UPDATE))
            {
                dismissLoadingTip();
                hideLoadingDialog();
                showUpdatePrompt();
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.SUCCESS))
            {
                loadDownloadInfo();
                if (BookPageController.get().getMode() instanceof ReadBookMode || BookPageController.get().getMode() instanceof TranslateMode)
                {
                    setDownloadButtonVisible(true);
                } else
                    setDownloadButtonVisible(false);

                hideLoadingDialog();
                dismissLoadingTip();
                pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, exerciseType, 2);
                // A null list closes the activity; a non-null list goes to refreshPages.
                if (pageList != null)
                    refreshPages();
                else
                {
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            }
        }
    }

    /**
     * 刷新页面布局和ViewPager
     */
    private void refreshPages()
    {
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page view. The pager
        // then jumps to the saved page; natural_code is one-based, so page id 57 with natural_code
        // 5 goes to position 4.
        pagerAdapter.notifyDataSetChanged();
        // 跳转页
        if (pageList != null)
        {
            resolveStartPage();
            // 跳转页码
            for (int i = 0; i < pageList.size(); i++)
            {
                if (pageList.get(i).id == savedPageId)
                {
                    goToPage(pageList.get(i).natural_code - 1);
                }
            }
        }
    }

    /**
     * 保存页码
     *
     * @param id 页面ID
     */
    public void savePage(int id)
    {
        // The key is scoped by user, grade, volume, book type and exercise type, so each book
        // keeps its own last page. It must match loadSavedPage.
        String key = "KEY_READ_PAGE_" + OwnApplicationLike.getUserId() + "_" + gradeId + "_"
                + volume + "_" + bookType + "_" + exerciseType;
        // Saved with the application context, so the value lasts beyond this activity.
        PrefKeys.putInt(OwnApplicationLike.getOauthApplicationContext(), key, id);
    }

    /**
     * 读取页码
     *
     * @return 保存的页面ID
     */
    public int loadSavedPage()
    {
        // This must build exactly the same key as savePage. The default is 0, meaning no
        // saved page.
        String key = "KEY_READ_PAGE_" + OwnApplicationLike.getUserId() + "_" + gradeId + "_"
                + volume + "_" + bookType + "_" + exerciseType;
        return PrefKeys.getInt(OwnApplicationLike.getOauthApplicationContext(), key, 0);
    }


    /**
     * 所有录音评分完成后提交结果并显示
     */
    private void submitIfAllScored()
    {
        // Both conditions must hold. For example, with 6 sentences recorded and 5 scored, the
        // sixth score sets recitationDone and makes both sizes 6, which triggers the upload and
        // result dialog.
        if (ReadBookCampaignActivity.this.recitationDone
                && completedRecords.size() == recordedResults.size())
        {
            FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            // 提交结果
            showExamResult(submitLessonResults());
        }
    }

    /**
     * 书本阅读适配器
     */
    private class BookPagerAdapter extends PagerAdapter
    {
        public View createPageView(ViewGroup container, int position)
        {

            // The view is added to the container before binding. A page with missing files stays
            // unbound until setPrimaryItem starts its download.
            BookImageClickView clickView = (BookImageClickView) View.inflate(ReadBookCampaignActivity.this,
                    R.layout.read_book_pager_item, null);
            container.addView(clickView);
            // 资源齐全时才初始化页面
            if (collectMissingResources(position).size() == 0)
                initPageView(clickView, position);
            // 缓存页面View
            pageViews.put(position, clickView);
            return clickView;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return "页头信息";
        }

        @Override
        public int getCount()
        {
            // Zero until a page list has been loaded, so the pager stays empty before then.
            return pageList != null ? pageList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0.equals(arg1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Besides removing the view, the position is dropped from pageViews and the view is
            // unregistered from the controller, so neither keeps a destroyed page.
            container.removeView((View) object);
            if (object instanceof BookImageClickView)
            {
                pageViews.remove(position);
                BookPageController.get().removeView((BookImageClickView) object);
            }
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Makes notifyDataSetChanged recreate every page, so a reloaded page list always gets
            // fresh views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            return createPageView(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            // Acts only when the primary page changes. The new view becomes the controller's
            // current view, the read panel and arc follow the page's click data, an unbound page
            // starts its download, and progress is reset.
            if (currentPageView == null || !currentPageView.equals(object))
            {
                if (object instanceof BookImageClickView)
                {
                    currentPageView = (BookImageClickView) object;
                    BookPageController.get().setCurrentView((BookImageClickView) object);
                    if (!hasClickData())
                    {
                        slideOut(rightReadLayout);
                        mediaProgressArc.setVisibility(View.INVISIBLE);
                    } else
                    {
                        if (readText.isSelected())
                            slideIn(rightReadLayout);
                        if (BookPageController.get().getMode() instanceof ReadAllMode)
                            mediaProgressArc.setVisibility(View.VISIBLE);
                    }
                    if (currentPageView.getTag() == null)
                        loadPageResources(currentPageView, position);
                    resetProgress();
                }
            }

            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * 是否有点击数据
     */
    private boolean hasClickData()
    {
        // Reads the page at the pager's current item, not currentPageView, so it matches the page
        // being shown; it throws if pageList is null.
        return !(pageList.get(viewPager.getCurrentItem()).click_data == null || pageList
                .get(viewPager.getCurrentItem()).click_data.size() == 0);
    }

    /**
     * 刷新媒体状态
     */
    private void refreshMediaState()
    {
        if (readText.isSelected())
        {
            // In read mode swiping is allowed. Read-all takes priority over translate, and a new
            // ReadAllMode is built on every call so its loop and translate flags match the current
            // selections.
            viewPager.swipeEnabled = true;
            // 全文朗读播放时
            if (readAllText.isSelected())
            {
                setDownloadButtonVisible(false);
                setCyclesVisible(true);
                ReadAllMode readAll = new ReadAllMode();
                // 如果大图有点读就显示朗读进度，没有就隐藏
                if (hasClickData())
                    mediaProgressArc.setVisibility(View.VISIBLE);
                readAll.setCycle(cyclePageText.isSelected());
                readAll.setTranslate(translateText.isSelected());
                BookPageController.get().setMode(readAll);

            }
            // 翻译
            else if (translateText.isSelected())
            {
                mediaProgressArc.setVisibility(View.GONE);
                setCyclesVisible(false);
                setDownloadButtonVisible(true);

                BookPageController.get().setMode(TranslateMode.instance());
            } else
            {
                setDownloadButtonVisible(true);
                setCyclesVisible(false);
                mediaProgressArc.setVisibility(View.GONE);
                BookPageController.get().setMode(ReadBookMode.instance());
            }
        } else if (recitationText.isSelected())
        {
            mediaProgressArc.setVisibility(View.GONE);
            setDownloadButtonVisible(false);
            // 考一考
            if (examText.isSelected())
            {
                viewPager.swipeEnabled = false;
                BookPageController.get().setMode(ReciteMode.instance());
            } else
            {
                viewPager.swipeEnabled = true;
                BookPageController.get().setMode(RecitePlainMode.instance());
            }
        }
    }

    /**
     * 全文朗读的事件
     */
    private void onMediaProgressClicked()
    {
        // With no tag, the first click starts read-all at the page's first region. Afterwards the
        // player callbacks set the tag, and later clicks pause when started and resume when
        // paused.
        if (mediaProgressArc.getTag() != null)
        {
            // 如果状态为播放
            if (mediaProgressArc.getTag().equals("started"))
                mediaController.pause();
                // 状态为暂停
            else if (mediaProgressArc.getTag().equals("paused"))
            {
                mediaController.resume();
            }
        } else
        {
            currentPageView.setRegion(currentPageView.getFristRegion());
        }
    }

    /**
     * 设置下载是否可见
     *
     * @param visible 是否可见
     */
    private void setDownloadButtonVisible(boolean visible)
    {
        // Shown only when asked for and the book is not downloaded or not updated; the download
        // image wins over the update image. For example, if_download 1 with if_update 0 shows the
        // update icon.
        if (visible && (downloadInfo.if_download == 0 || downloadInfo.if_update == 0))
        {
            if (downloadInfo.if_download == 0)
                downloadIcon.setImageResource(R.drawable.read_book_download_selector);
            else if (downloadInfo.if_update == 0)
                downloadIcon.setImageResource(R.drawable.read_book_update_selector);
            downloadIcon.setVisibility(View.VISIBLE);
        } else
        {
            downloadIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 设置 返回,目录,诵读,换书 控件是否可见
     *
     * @param visible 可见性
     */
    private void setReadControlsVisibility(int visible)
    {
        // Hides or shows the navigation texts together; the exam hides them so the user cannot
        // leave mid-attempt.
        backText.setVisibility(visible);
        directoryText.setVisibility(visible);
        readText.setVisibility(visible);
        changeBookText.setVisibility(visible);
    }
    /**
     * 设置循环是否可见
     *
     * @param visible 是否可见
     */
    private void setCyclesVisible(boolean visible)
    {
        // Only a change of state is animated, using the hidden flag; repeated calls with the same
        // value do nothing.
        if (visible && hidden)
        {
            slideIn(cyclesLayout);
            hidden = false;
        } else if (!visible && !hidden)
        {
            slideOut(cyclesLayout);
            hidden = true;
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountDown()
    {
        // The exam proper begins only when this countdown's finish callback resets state and shows
        // the mic.
        countDownDialog.show();
    }

}
