/*
 * Shows a book in landscape, one page per BookImageClickView inside a ViewPager, and lets the user
 * switch between reading modes (plain reading, translation, continuous read-all playback) and
 * recitation modes (plain recitation and a recorded, scored exam). Page lists come from the local
 * BookPageDao cache or are fetched by BookDataLoader, whose progress and outcome arrive as
 * EventBus events handled on the main thread. A page's missing image and audio files are
 * downloaded before its view is initialised. The selected state of the tab and side-panel views is
 * the shared state: click handlers change selection first, then call refreshPlayerMode, which
 * installs the matching mode on the BookPageController singleton. In the exam, each recorded click
 * entry is tracked until every region is recorded and every recording has a score or is skipped;
 * then per-lesson results are built, sent as requests and shown in a result dialog.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseRequestActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;

public class ReadBookActivity extends AppBaseActivity implements RequestCallback {

    /**
     * Intent extra keys read in initComponentEvent; start(Context, int, int, int) writes all
     * three.
     */
    private static final String BOOK_TYPE_KEY = "book_type";
    public static final String GRADE_ID_KEY = "KEY_GRADE_ID";
    public static final String VOLUME_KEY = "KEY_VOLUME";
    /**
     * These views are bound by ViewUtils.inject in onCreate, so they are only usable after
     * setContentView and inject have run.
     */
    @ViewInject(R.id.iv_download)
    private ImageView downloadIcon;
    @ViewInject(R.id.vp_container)
    private HackyViewPager viewPager;
    @ViewInject(R.id.tv_back)
    private TextView backText;
    @ViewInject(R.id.tv_directory)
    private TextView directoryText;
    @ViewInject(R.id.tv_read)
    private TextView readText;
    @ViewInject(R.id.tv_change_book)
    private TextView changeBookText;
    @ViewInject(R.id.tv_recitation)
    private TextView recitationText;
    @ViewInject(R.id.pb_media_progress)
    private ProgressArc progressArc;
    @ViewInject(R.id.tv_change_speed)
    private TextView changeSpeedText;
    @ViewInject(R.id.ll_right_read)
    private LinearLayout readLayout;
    @ViewInject(R.id.ll_right_recitation)
    private LinearLayout recitationLayout;
    @ViewInject(R.id.tv_right_translate)
    private TextView translateText;
    @ViewInject(R.id.tv_right_read_all)
    private TextView readAllText;
    @ViewInject(R.id.tv_right_exam)
    private TextView examText;
    @ViewInject(R.id.tv_right_retry)
    private TextView examRetryText;
    @ViewInject(R.id.ll_cycles)
    private LinearLayout cyclesLayout;
    @ViewInject(R.id.tv_cycle_page)
    private TextView cyclePageText;
    @ViewInject(R.id.tv_cycle_book)
    private TextView cycleBookText;
    @ViewInject(R.id.tv_guide)
    private TextView guideText;
    @ViewInject(R.id.rv_micphone)
    private RecorderVisulizer recorderVisualizer;
    /**
     * Exam result dialog and its child views are created together by createExamDialog the first
     * time showExamResult needs them.
     */
    private Dialog examResultDialog;
    private Button examCommitButton;
    private Button examRestartButton;
    private ImageView examCloseIcon;
    private TextView examResultText;
    private RatingBar examStarsBar;
    private SeekBarDialog seekBarDialog;
    // control view
    private int startIconRes = R.drawable.media_start_orange;
    private int pauseIconRes = R.drawable.media_pause_orange;
    /**
     * Both are read by the progress polling thread, hence volatile; each new polling thread
     * replaces the old one, and the old loop exits because progressThread no longer equals it.
     */
    private volatile boolean playing = false;
    private volatile Thread progressThread;
    /**
     * Adapter position to live page view; filled in createPageView, emptied in destroyItem, and
     * read by the NextPageEvent handler to start read-all on the following page.
     */
    private HashMap<Integer, BookImageClickView> pageViewMap = new HashMap<>();
    /**
     * Set in setPrimaryItem; click handlers and recorder callbacks dereference it, so they rely on
     * the pager having made at least one page primary.
     */
    private BookImageClickView currentPageView;
    /**
     * Whether cyclesLayout was last slid out, so setCyclesVisible animates only when the requested
     * state differs.
     */
    private boolean cyclesHidden = false;
    /**
     * Page id, not pager position, restored from preferences; 0 means nothing saved and
     * restoreLastPage then picks a default.
     */
    private int lastPageId = 0;
    // data
    private BookPagerAdapter pagerAdapter;
    private MediaPlayerController mediaController;
    private MediaPlayerController.PlayerListener playerListener;
    // arguments
    private int bookType = OwnApplicationLike.getUserInfo().book_type;
    private int gradeId;
    private int volume;
    /**
     * Not reassigned in this class; it is part of every data query and of the saved-page
     * preference key.
     */
    private int exerciseType = 0;
    private ArrayList<BookPageEntity> pageList;
    private BookDownloadInfoEntity downloadInfo;
    /**
     * Region index reported by the current page view; -1 means its last region has been recorded.
     * resetExam sets it back to 1.
     */
    private int currentRegion = 1;
    /**
     * Entries whose recording started in this exam, kept in insertion order for buildResultMap;
     * being a set, re-recording one entry counts once. scoredPages holds the entries that have a
     * score or were skipped, and submission waits until both sets have the same size.
     */
    private Set<BookPageDataEntity> recordedPages = new LinkedHashSet<>();
    private Set<BookPageDataEntity> scoredPages = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());
    private DownProgressDialog downProgressDialog;
    /**
     * False when no cached version existed at start; the loading hint's button then opens the
     * general loading dialog.
     */
    private boolean hasLocalData = false;
    /**
     * Set once the current page reports region -1; together with the set sizes it gates
     * submitIfAllScored.
     */
    private boolean allRecorded;
    private ConfirmDialog networkErrorDialog;
    /**
     * Stops repeated download failure events from stacking several error dialogs; cleared when the
     * user picks either button.
     */
    private boolean networkErrorShown;
    private ConfirmDialog loadingHintDialog;
    /**
     * Held so slideIn can cancel a slide-out that is still running.
     */
    private ObjectAnimator hideAnimator;
    private ObjectAnimator showAnimator;
    private BookDownLoadFmDialog bookDownloadDialog;
    private AudioRecorder recorderController;
    private boolean firstPageBound = false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Starts without extras, so initComponentEvent falls back to the user's grade, volume and book
     * type.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ReadBookActivity.class);
        context.startActivity(intent);
    }

    /**
     * Starting an activity from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK;
     * the check adds it for every context that is not a BaseRequestActivity.
     */
    public static void start(Context context, int gradeId, int volume, int bookType) {
        Intent intent = new Intent(context, ReadBookActivity.class);
        intent.putExtra(GRADE_ID_KEY, gradeId);
        intent.putExtra(VOLUME_KEY, volume);
        intent.putExtra(BOOK_TYPE_KEY, bookType);
        if (!(context instanceof BaseRequestActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Every evaluation error that does not open the course lock dialog ends here, offering retry
     * or skip for that entry.
     */
    private void onRecordError(Object tag) {
        showRecordFailDialog(tag);
    }

    /**
     * 保存录音评测结果
     */
    private void saveRecordResult(String lastResultJson, String lastAudioPath, Object tag) {
        // If parsing throws, this empty instance is used instead, so the entry is still stored and
        // counted as scored.
        PCResult pcResult = new PCResult();
        try {
            pcResult = JsonHp.getGson().fromJson(lastResultJson, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The tag is the entity handed to recorderController.record in startRecording, so the cast
        // matches what was recorded.
        BookPageDataEntity entity = (BookPageDataEntity) tag;
        entity.last_result_json = lastResultJson;
        entity.last_audio_path = lastAudioPath;
        entity.last_audio_score = 0;
        // The entry score is the mean of the line scores scaled by 100: lines scored 0.8 and 0.6
        // give 80 + 60 = 140, divided by 2 lines = 70. With no lines it stays 0.
        if (pcResult.lines != null && pcResult.lines.size() != 0) {
            for (int i = 0; i < pcResult.lines.size(); i++) {
                entity.last_audio_score += pcResult.lines.get(i).score * 100.0;
            }
            entity.last_audio_score /= pcResult.lines.size();
        }
        // Adding here, before updateRecordingState runs in the success callback, keeps the
        // pending-score comparison there accurate.
        scoredPages.add(entity);
        recorderController.updateScore(entity.last_audio_score / 100);
    }

    /**
     * 显示录音失败对话框
     */
    private void showRecordFailDialog(final Object tag) {
        // Non-cancelable so the user must pick a button; only the second button marks the entry
        // done.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Skipping stores the entry with empty result, empty path and score 0 and counts it as
        // scored, so the exam can still reach submission without this recording.
        dialog.setNegativeButton("继续", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookPageDataEntity entity = (BookPageDataEntity) tag;
                entity.last_result_json = "";
                entity.last_audio_path = "";
                entity.last_audio_score = 0;
                scoredPages.add(entity);
                updateRecordingState();
                submitIfAllScored();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 全部录完并且全部打分，则提交
     */
    private void submitIfAllScored() {
        // Submits only when every region is recorded and every recorded entry has a result.
        // Example: 5 recorded and 4 scored waits; the fifth score or skip calls this again and
        // passes. buildResultMap also sends one request per lesson before the dialog shows.
        if (allRecorded && (scoredPages.size() == recordedPages.size())) {
            FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            showExamResult(buildResultMap());
        }
    }

    /**
     * 更新录音状态
     */
    private void updateRecordingState() {
        // The page view advances its own region as recordings finish; -1 is its signal that none
        // are left.
        currentRegion = currentPageView.getCurrentRegion();
        if (currentRegion == -1) {
            // 本页面录音完成
            allRecorded = true;
            recorderVisualizer.setVisibility(View.GONE);
            guideText.setVisibility(View.GONE);
            // Scores still outstanding: show a loading dialog, which submitIfAllScored hides when
            // the last one arrives.
            if (recordedPages.size() > scoredPages.size()) {
                showLoadingDialog("正在打分");
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        EventBus.getDefault().register(this);
        setContentView(R.layout.read_book_activity);
        KeepScreenOn.getInstance().setKeepOn(true);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        // On screens at most 480 px high, both side panels get a 20 dp top margin.
        if (DensityUtils.getScreenHeight(this) <= 480) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) readLayout.getLayoutParams();
            params.topMargin = DensityUtils.dp2px(this, 20f);
            readLayout.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) recitationLayout.getLayoutParams();
            params.topMargin = DensityUtils.dp2px(this, 20f);
            recitationLayout.setLayoutParams(params);
        }

        // Missing extras default to the user's profile values.
        gradeId = getIntent().getIntExtra(GRADE_ID_KEY, OwnApplicationLike.getUserInfo().grade_id);
        volume = getIntent().getIntExtra(VOLUME_KEY, OwnApplicationLike.getUserInfo().volume);
        bookType = getIntent().getIntExtra(BOOK_TYPE_KEY, OwnApplicationLike.getUserInfo().book_type);

        // One invalid value (0 or -1) replaces all three with profile values, so intent and
        // profile values are never mixed. Example: gradeId 3 with volume 0 gives all three from
        // the profile.
        if (gradeId == -1 || gradeId == 0
                || volume == -1 || volume == 0
                || bookType == -1 || bookType == 0) {
            gradeId = OwnApplicationLike.getUserInfo().grade_id;
            volume = OwnApplicationLike.getUserInfo().volume;
            bookType = OwnApplicationLike.getUserInfo().book_type;
        }

        // Must follow the three assignments above because they are part of the preference key.
        lastPageId = loadSavedPage();

        guideText.setVisibility(View.GONE);
        initProgressArc();
        hideRecorder();
        initTabs();
        // getCount reads pageList, which may still be null here, giving zero pages until
        // refreshPages runs.
        pagerAdapter = new BookPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        bindClickListeners();

        // Each callback acts only in ReadAllMode. It also writes the state tag on progressArc,
        // which togglePlayback reads to choose between pause and resume.
        playerListener = new MediaPlayerController.PlayerListener() {
            @Override
            public void onPlayFinish() {
                if (BookPageController.get().getMode() instanceof ReadAllMode) {
                    LogUtil.debug("mediaPlayer", "finish");
                    progressArc.setTag("finished");
                    progressArc.setForegroundResource(startIconRes);
                    progressArc.setStyle(-1);
                    progressArc.setProgress(0, false);
                    playing = false;
                }
            }

            @Override
            public void onPlayStart() {
                if (BookPageController.get().getMode() instanceof ReadAllMode) {
                    LogUtil.debug("mediaPlayer", "start");
                    progressArc.setTag("started");
                    progressArc.setForegroundResource(pauseIconRes);
                    progressArc.setStyle(0);
                    playing = true;
                    // Polls every 100 ms and sets the arc to position / duration; 3000 ms into a
                    // 12000 ms clip gives 0.25. Duration -1 or no playback skips the update but
                    // keeps polling.
                    progressThread = new Thread() {
                        @Override
                        public void run() {
                            while (playing && progressThread == this) {
                                if (mediaController.isPlaying() && (mediaController.getDuration() != -1)) {
                                    float progress = ReadBookActivity.this.mediaController
                                            .getCurrentPosition() * 1.0f / ReadBookActivity.this.mediaController.getDuration();
                                    progressArc.setProgress(progress, true);
                                }

                                SystemClock.sleep(100);
                            }
                        }
                    };
                    progressThread.start();
                }
            }

            @Override
            public void onPlayPause() {
                if (BookPageController.get().getMode() instanceof ReadAllMode) {
                    LogUtil.debug("mediaPlayer", "pause");
                    progressArc.setTag("paused");
                    progressArc.setForegroundResource(startIconRes);
                    progressArc.setStyle(1);
                }
            }

            @Override
            public void onPlayStop() {
                if (BookPageController.get().getMode() instanceof ReadAllMode) {
                    progressArc.setTag("stoped");
                    LogUtil.debug("mediaPlayer", "stop");
                    progressArc.setForegroundResource(startIconRes);
                    progressArc.setStyle(-1);
                    progressArc.setProgress(0, false);
                    playing = false;
                }
            }
        };
        // Shared AudioPlayer singleton; the same controller is handed to page views, the speed
        // dialog and onDestroy.
        mediaController = AudioPlayer.getInstance();
        mediaController.addListener(playerListener);
    }

    /**
     * 绑定点击监听器
     */
    private void bindClickListeners() {
        backText.setOnClickListener(this);
        readText.setOnClickListener(this);
        changeBookText.setOnClickListener(this);
        translateText.setOnClickListener(this);
        cycleBookText.setOnClickListener(this);
        cyclePageText.setOnClickListener(this);
        directoryText.setOnClickListener(this);
        readAllText.setOnClickListener(this);
        recitationText.setOnClickListener(this);
        examText.setOnClickListener(this);
        examRetryText.setOnClickListener(this);
        progressArc.setOnClickListener(this);
        downloadIcon.setOnClickListener(this);
        changeSpeedText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {

        // The recorder drives the exam through the callbacks below: start records the entry, score
        // success or failure updates the sets, and complete checks for submission.
        recorderController = new AudioRecorder(this, recorderVisualizer);
        recorderController.setEnabled(true);
        recorderController.setNormalBackground(R.drawable.recorder_green_normal);
        recorderController.setPressedBackground(R.drawable.recorder_green_press);
        recorderController.setCallback(new AudioRecorder.RecorderCallback() {
            @Override
            public void onPrepareRecord() {
                // No current click entry means there is nothing to score, so the recorder is reset
                // instead of recording.
                if (currentPageView.getCurrentBoookEntity() == null) {
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    // reset
                    recorderController.resetState();
                }
            }

            @Override
            public void onStartRecord() {
                startRecording();
            }

            @Override
            public void onStopRecord() {

            }

            @Override
            public void onRecordDuration(int duration) {
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = duration;
                }
            }

            @Override
            public void onScoreFailed(SpeechEvaluator engine, EvalError comp_err, SpeechEvaluator.EvalRequest request,
                    SpeechEvaluator.EvalResult result, Object tag, int durationMs) {
                if (comp_err != null) {
                    // Error codes -1001 and -1002 open the course lock dialog; other errors and
                    // failures without an error object offer retry or skip.
                    if (comp_err.code == -1001 || comp_err.code == -1002) {
                        CourseLockDialog.show(ReadBookActivity.this);
                    } else {
                        onRecordError(tag);
                    }
                } else {
                    // 记录录音时长
                    if (currentPageView.getCurrentBoookEntity() != null) {
                        currentPageView.getCurrentBoookEntity().audio_span_time = durationMs;
                    }
                    onRecordError(tag);
                }
            }

            @Override
            public void onScoreSuccess(String lastResultJson, String lastAudioPath,
                    SpeechEvaluator.EvalResult result, Object tag, int spanTimeMs) {
                // 记录录音时长
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = spanTimeMs;
                }
                // Saving first puts the entry in scoredPages, so updateRecordingState compares
                // sizes that already include it.
                saveRecordResult(lastResultJson, lastAudioPath, tag);
                updateRecordingState();
            }

            @Override
            public void onScoreComplete() {
                // Submission is checked here and after a skip, not after each success, so it waits
                // for the recorder's completion signal.
                submitIfAllScored();
            }

        });
        // request data.
        if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2) == null) {
            hasLocalData = false;
            showLoadingHint();
            BookDataLoader.obtain(gradeId, volume, bookType, exerciseType, 2).load();
        } else {
            if (BookDataLoader.needsRefresh(gradeId, volume, bookType, exerciseType, 2)) {
                BookDataLoader.obtain(gradeId, volume, bookType, exerciseType, 2).load();
            }
            pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType,
                    exerciseType, 2);
            if (pageList == null || pageList.size() == 0) {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
                return;
            }
            refreshPages();
        }
        // downloadInfo must exist before updateDownloadIcon reads its flags.
        loadBookInfo();
        // The download icon shows only in the plain reading and translation modes.
        if (BookPageController.get().getMode() instanceof ReadBookMode
                || BookPageController.get().getMode() instanceof TranslateMode) {
            updateDownloadIcon(true);
        } else {
            updateDownloadIcon(false);
        }

        // Speed dialog acts on the same player used for page audio.
        seekBarDialog = SeekBarDialog.create();
        seekBarDialog.setPlayerController(mediaController);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any recording when the activity is no longer visible.
        recorderController.stop();
    }

    private void loadBookInfo() {
        // When nothing is stored, a new entity with the same keys is built so later flag reads and
        // writes have a target.
        downloadInfo = BookDownloadInfoDao.getInstance().query(gradeId, volume, bookType, exerciseType, 2);
        if (downloadInfo == null) {
            downloadInfo = new BookDownloadInfoEntity();
            downloadInfo.grade_id = gradeId;
            downloadInfo.volume = volume;
            downloadInfo.book_type = bookType;
            downloadInfo.exercise_type = exerciseType;
            downloadInfo.business_id = 2;
        }
    }

    /**
     * Created on demand; dismissLoadingHint nulls the field, so a later show builds a new dialog.
     */
    private void showLoadingHint() {
        if (loadingHintDialog == null) {
            createLoadingHint();
        }
        loadingHintDialog.show();
    }

    private void createLoadingHint() {
        loadingHintDialog = new ConfirmDialog(this);
        loadingHintDialog.setCancelable(false);
        loadingHintDialog.setPositiveButton("知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissLoadingHint();
                // While the first load has no local data, the hint is replaced by the general
                // loading dialog.
                if (!hasLocalData) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingDialog();
                        }
                    });
                }
            }
        });
        // Starts at 0%; BookDownloadEvent LOADING events call updateLoadingHint with the real
        // percentage.
        loadingHintDialog.setMessage(
                Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>0%</font>的数据"));
    }

    /**
     * Nulling the field makes later progress updates no-ops and lets showLoadingHint build a new
     * dialog.
     */
    private void dismissLoadingHint() {
        if (loadingHintDialog != null) {
            loadingHintDialog.dismiss();
            loadingHintDialog = null;
        }
    }

    /**
     * Ignored once the hint is dismissed, so late progress events change nothing.
     */
    private void updateLoadingHint(int progress) {
        if (loadingHintDialog != null) {
            Spanned msg = Html.fromHtml(
                    "第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + progress + "%</font>的数据");
            loadingHintDialog.setMessage(msg);
        }
    }

    /**
     * With no saved page, the first page that has click data becomes the target. If no page has
     * any, lastPageId stays 0 and refreshPages finds no match.
     */
    private void restoreLastPage() {
        if (lastPageId == 0) {
            for (BookPageEntity book : pageList) {
                if (book.click_data != null && book.click_data.size() != 0) {
                    lastPageId = book.id;
                    break;
                }
            }
        }
    }

    /**
     * 初始化导航游览
     */
    private void initTabs() {
        // Start state: page cycle chosen, cycle panel slid out, read tab selected with its side
        // panel in, recitation panel gone.
        cyclePageText.setSelected(true);
        setCyclesVisible(false);
        cyclesHidden = true;
        readText.setSelected(true);
        slideIn(readLayout);
        recitationLayout.setVisibility(View.GONE);
    }

    private void hideRecorder() {
        recorderVisualizer.setVisibility(View.GONE);
    }

    /**
     * Non-cancelable; restart and close route back to onClick by their view ids.
     */
    private void createExamDialog() {
        examResultDialog = new Dialog(this, R.style.TalkPauseDialog);
        examResultDialog.setContentView(R.layout.read_exam_result_dialog);
        examResultDialog.setCanceledOnTouchOutside(false);
        examResultDialog.setCancelable(false);
        examCommitButton = (Button) examResultDialog.findViewById(R.id.bt_commit);
        examRestartButton = (Button) examResultDialog.findViewById(R.id.bt_restart);
        examCloseIcon = (ImageView) examResultDialog.findViewById(R.id.iv_close);
        examResultText = (TextView) examResultDialog.findViewById(R.id.tv_exam_result);
        examStarsBar = (RatingBar) examResultDialog.findViewById(R.id.rb_exam_stars);
        examRestartButton.setOnClickListener(this);
        examCloseIcon.setOnClickListener(this);
    }

    /**
     * Style -1 is the idle look used on stop, finish and reset; the player listener switches to 0
     * while playing and 1 when paused.
     */
    private void initProgressArc() {
        progressArc.setStyle(-1);//进度指示条模式
        progressArc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
        progressArc.setIntervalDP(3);//弧与进度条间的像素距离
        progressArc.setLineWidthDP(2);//弧线的宽度
        progressArc.setForegroundResource(startIconRes);//设置中间要显示的图片
        progressArc.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Most branches only change selection states and then call refreshPlayerMode, which turns
        // those states into a page mode.
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;

            case R.id.tv_change_speed:
                seekBarDialog.show(this);
                break;

            case R.id.tv_right_exam:
                toggleExam();
                break;

            case R.id.tv_right_retry:
                // Retry only acts while the exam is running.
                if (examText.isSelected()) {
                    resetExam();
                }
                break;

            case R.id.tv_directory:
                // The directory fragment gets the current pager position to mark it.
                ReadContentDFragment.newInstance(gradeId, volume, bookType, exerciseType)
                        .show(this, viewPager.getCurrentItem());
                break;

            // Closing the result leaves the exam: restores the button label and top buttons, then
            // switches back to plain recitation.
            case R.id.iv_close:
                examResultDialog.dismiss();
                examRetryText.setVisibility(View.GONE);
                examText.setText("考一考");
                examText.setSelected(false);
                setTopButtonsVisibility(View.VISIBLE);
                refreshPlayerMode();
                break;

            case R.id.tv_read:
                showRead(view);
                break;

            case R.id.tv_recitation:
                showRecitation(view);
                break;

            case R.id.pb_media_progress:
                togglePlayback();
                break;

            case R.id.iv_download:
                // The previous download dialog is released before a new one is built with the
                // current downloaded flag.
                if (bookDownloadDialog != null) {
                    bookDownloadDialog.release();
                    bookDownloadDialog = null;
                }
                bookDownloadDialog = BookDownLoadFmDialog.create(gradeId, volume, bookType, exerciseType,
                        (downloadInfo.if_download == 1));
                bookDownloadDialog.show(this);
                break;

            case R.id.tv_right_translate:
                GuideOverlay.show(this, (ViewGroup) getWindow().getDecorView());
                // Toggles translation; refreshPlayerMode then picks TranslateMode, or passes the
                // flag into ReadAllMode if read-all is on.
                translateText.setSelected(!translateText.isSelected());
                refreshPlayerMode();
                break;

            case R.id.tv_right_read_all:
                toggleReadAll();
                break;

            case R.id.tv_cycle_page:
                // Page and book cycle act as a radio pair: clicking the selected one keeps it,
                // clicking the other swaps the selection.
                if (!view.isSelected()) {
                    if (cycleBookText.isSelected()) {
                        cycleBookText.setSelected(false);
                    }
                    cyclePageText.setSelected(true);
                }
                refreshPlayerMode();
                break;

            case R.id.tv_cycle_book:
                if (!view.isSelected()) {
                    if (cyclePageText.isSelected()) {
                        cyclePageText.setSelected(false);
                    }
                    cycleBookText.setSelected(true);
                }
                refreshPlayerMode();
                break;

            // Restart clears the previous attempt and starts a new exam on the same page.
            case R.id.bt_restart:
                examResultDialog.dismiss();
                resetExam();
                refreshPlayerMode();
                break;

            default:
                break;

        }

    }

    private void toggleExam() {
        // Acts only on an initialised page (tag "init" set by initPageView) that has click data
        // and recitable text.
        if (currentPageView.getTag() != null && currentPageView.getTag().equals("init")) {
            if (hasClickData() && currentPageView.hasRecitableText()) {
                examText.setSelected(!examText.isSelected());
                // Entering: refreshPlayerMode installs ReciteMode and locks swiping, then
                // resetExam clears old results and shows the recorder. Leaving hides the exam
                // views and goes back to plain recitation.
                if (examText.isSelected()) {
                    refreshPlayerMode();
                    resetExam();
                    examText.setText("退出");
                    setTopButtonsVisibility(View.GONE);
                } else {
                    guideText.setVisibility(View.GONE);
                    recorderVisualizer.setVisibility(View.GONE);
                    examRetryText.setVisibility(View.GONE);
                    examText.setText("考一考");
                    setTopButtonsVisibility(View.VISIBLE);
                    refreshPlayerMode();
                }
            } else {
                DensityUtils.showToast(this, "本页没有背诵的课文哦！");
            }
        }
    }

    /**
     * 切换全文朗读
     */
    private void toggleReadAll() {
        // The arc is reset before toggling, so a later press on it starts from the first region
        // rather than resuming.
        GuideOverlay.dismiss(this, (ViewGroup) getWindow().getDecorView());
        resetProgressArc();
        if (currentPageView.getTag() != null && currentPageView.getTag().equals("init")) {
            readAllText.setSelected(!readAllText.isSelected());
            if (readAllText.isSelected()) {
                readAllText.setText("退出\n播放");
            } else {
                readAllText.setText("全文\n朗读");
            }
            refreshPlayerMode();
        }
    }

    /**
     * 点击背诵
     */
    private void showRecitation(View view) {
        // Only acts when recitation is not already selected; leaving the exam state here means
        // refreshPlayerMode installs plain recitation.
        if (!view.isSelected()) {
            readText.setSelected(false);
            recitationText.setSelected(true);
            examRetryText.setVisibility(View.GONE);
            guideText.setVisibility(View.GONE);
            recorderVisualizer.setVisibility(View.GONE);
            changeSpeedText.setVisibility(View.GONE);
            slideOut(readLayout);
            slideIn(recitationLayout);
            recitationLayout.setVisibility(View.VISIBLE);
            examText.setSelected(false);
            refreshPlayerMode();
        }
    }

    /**
     * 点击阅读
     */
    private void showRead(View view) {
        // The read panel slides in only if the current page has click data; otherwise it stays
        // hidden.
        if (!view.isSelected()) {

            recitationText.setSelected(false);
            readText.setSelected(true);

            if (hasClickData()) {
                slideIn(readLayout);
                slideOut(recitationLayout);
            }
            guideText.setVisibility(View.GONE);
            recorderVisualizer.setVisibility(View.GONE);
            recitationLayout.setVisibility(View.GONE);
            changeSpeedText.setVisibility(View.VISIBLE);
            refreshPlayerMode();
        }
    }

    /**
     * 更新下载/更新图标
     */
    private void updateDownloadIcon(boolean isVisible) {
        // Icon shows only when visibility is requested and the book is not downloaded or has an
        // update; not downloaded wins. Example: if_download 0 and if_update 0 gives the download
        // image.
        if (isVisible && (downloadInfo.if_download == 0 || downloadInfo.if_update == 0)) {
            if (downloadInfo.if_download == 0) {
                downloadIcon.setImageResource(R.drawable.read_book_download_selector);
            } else if (downloadInfo.if_update == 0) {
                downloadIcon.setImageResource(R.drawable.read_book_update_selector);
            }
            downloadIcon.setVisibility(View.VISIBLE);
        } else {
            downloadIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 设置顶部按钮可见性
     */
    private void setTopButtonsVisibility(int visibility) {
        backText.setVisibility(visibility);
        directoryText.setVisibility(visibility);
        readText.setVisibility(visibility);
    }

    /**
     * Checks the page at the pager's current position, not currentPageView.
     */
    private boolean hasClickData() {
        return !(pageList.get(viewPager.getCurrentItem()).click_data == null
                || pageList.get(viewPager.getCurrentItem()).click_data.size() == 0);
    }

    private void startRecording() {
        // The entry joins recordedPages before recording starts, so it counts as pending before
        // its score callback arrives. Its English text is the reference and the oral-test ratio is
        // passed along.
        BookPageDataEntity entity = currentPageView.getCurrentBoookEntity();
        recordedPages.add(entity);
        recorderController.record(entity, entity.english_text, "", ScoreAdjustUtil.getOralTestRatio());
    }

    /**
     * Deletes earlier recordings and clears both sets, so a new attempt starts from zero recorded
     * and zero scored.
     */
    private void resetExam() {
        FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
        examRetryText.setVisibility(View.VISIBLE);
        guideText.setVisibility(View.VISIBLE);
        recorderVisualizer.setVisibility(View.VISIBLE);
        scoredPages.clear();
        recordedPages.clear();
        allRecorded = false;
        currentRegion = 1;

        refreshPlayerMode();

        GuideOverlay.showGuide(this, (ViewGroup) getWindow().getDecorView(), "READ_BOOK_GUIDE");
    }

    /**
     * Decision table: read tab uses ReadAllMode (new instance carrying the cycle and translate
     * flags), TranslateMode or ReadBookMode; recitation tab uses ReciteMode in the exam, with
     * swiping locked, or RecitePlainMode. The progress arc shows only in read-all on a page with
     * click data.
     */
    private void refreshPlayerMode() {
        if (readText.isSelected()) {
            viewPager.swipeEnabled = true;

            if (readAllText.isSelected()) {
                updateDownloadIcon(false);
                setCyclesVisible(true);
                ReadAllMode mode = new ReadAllMode();
                if (hasClickData()) {
                    progressArc.setVisibility(View.VISIBLE);
                }
                mode.setCycle(cyclePageText.isSelected());
                mode.setTranslate(translateText.isSelected());
                BookPageController.get().setMode(mode);
            } else if (translateText.isSelected()) {
                progressArc.setVisibility(View.GONE);
                setCyclesVisible(false);
                updateDownloadIcon(true);
                BookPageController.get().setMode(TranslateMode.instance());
            } else {
                updateDownloadIcon(true);
                setCyclesVisible(false);
                progressArc.setVisibility(View.GONE);
                BookPageController.get().setMode(ReadBookMode.instance());
            }
        } else if (recitationText.isSelected()) {
            progressArc.setVisibility(View.GONE);
            updateDownloadIcon(false);
            if (examText.isSelected()) {
                viewPager.swipeEnabled = false;
                BookPageController.get().setMode(ReciteMode.instance());
            } else {
                viewPager.swipeEnabled = true;
                BookPageController.get().setMode(RecitePlainMode.instance());
            }
        }

    }

    private void togglePlayback() {
        // Tag "started" pauses and "paused" resumes; any other tag does nothing. No tag, set by
        // resetProgressArc, starts playback at the page's first region.
        if (progressArc.getTag() != null) {
            if (progressArc.getTag().equals("started")) {
                mediaController.pause();
            } else if (progressArc.getTag().equals("paused")) {
                mediaController.resume();
            }
        } else {
            currentPageView.setRegion(currentPageView.getFristRegion());
        }

    }

    /**
     * Animates only on a real change, using cyclesHidden to avoid sliding an already hidden panel
     * again.
     */
    private void setCyclesVisible(boolean isCycleVisible) {
        if (isCycleVisible && cyclesHidden) {
            slideIn(cyclesLayout);
            cyclesHidden = false;
        } else if (!isCycleVisible && !cyclesHidden) {
            slideOut(cyclesLayout);
            cyclesHidden = true;
        }
    }

    private void resetProgressArc() {
        progressArc.setTag(null);
        progressArc.setStyle(-1);
        progressArc.setForegroundResource(startIconRes);
        progressArc.setProgress(0, false);
    }

    private void slideOut(final View target) {
        // Only a visible view slides 60 dp right over 300 ms and then becomes INVISIBLE, so it
        // keeps its layout space.
        if (target.getVisibility() == View.VISIBLE) {
            hideAnimator = ObjectAnimator.ofFloat(target, "translationX",
                    new float[]{0, DensityUtils.dp2px(this, 60)});
            hideAnimator.setDuration(300);
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    target.setVisibility(View.INVISIBLE);
                    hideAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            hideAnimator.start();
        }
    }

    private void slideIn(final View target) {
        // cancel() also fires the hide listener's onAnimationEnd, which makes that view INVISIBLE,
        // so the check below can slide it straight back in.
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (target.getVisibility() == View.GONE || target.getVisibility() == View.INVISIBLE) {
            showAnimator = ObjectAnimator.ofFloat(target, "translationX",
                    new float[]{DensityUtils.dp2px(this, 60), 0});
            showAnimator.setDuration(300);
            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    target.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    target.setVisibility(View.VISIBLE);
                    showAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            showAnimator.start();
        }
    }

    @Override
    public void onPause() {
        // Saves the current page id for the next visit; playback stops and the page view releases
        // unless the exam's ReciteMode is active.
        if (pageList != null && pageList.size() != 0) {
            savePage(pageList.get(viewPager.getCurrentItem()).id);
            if (!(BookPageController.get().getMode() instanceof ReciteMode)) {
                mediaController.stop();
                currentPageView.release();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Resets the shared BookPageController so the next book starts without this activity's
        // views and mode, then frees the player, recorder and event registration.
        BookPageController.get().reset();
        mediaController.stop();
        mediaController.release();
        KeepScreenOn.getInstance().setKeepOn(false);
        if (currentPageView != null) {
            currentPageView.release();
        }
        if (recorderController != null) {
            recorderController.release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void setCurrentPage(int pageCode) {
        // Jumps without a scroll animation.
        viewPager.setCurrentItem(pageCode, false);
    }

    private void loadPageResources(BookImageClickView view, int pageCode) {
        // Resources present: initialise at once. Otherwise the page id becomes the download key
        // and completion comes back as DownloadEvent.
        ArrayList<ResourceFileEn> resources = collectMissingResources(pageCode);
        if (resources.size() == 0) {
            // 已经下载完成
            initPageView(view, pageCode);
        } else {
            showDownloadProgress();
            downloadingPageId = pageList.get(pageCode).id;
            DownloadCacheHelper.get(downloadingPageId).download(resources, ReadBookActivity.this);
        }
    }

    private void showDownloadProgress() {
        // An earlier progress dialog is replaced, and swiping is disabled until
        // dismissDownloadProgress.
        if (downProgressDialog != null) {
            downProgressDialog.dismiss();
        }

        downProgressDialog = DownProgressDialog.create();
        viewPager.setPagingScroll(false);
        downProgressDialog.show(this);
        downProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Back during a download cancels it and closes the activity instead of leaving a
                // half-loaded page.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    DownloadCacheHelper.get(downloadingPageId).cancel();
                    finish();
                    consumed = true;
                }
                return consumed;
            }
        });
    }

    private void dismissDownloadProgress() {
        if (downProgressDialog != null) {
            downProgressDialog.dismiss();
            viewPager.setPagingScroll(true);
        }
    }

    /**
     * 初始化页面
     */
    private void initPageView(BookImageClickView view, int pageCode) {
        // The tag guard initialises each view once; the "init" tag is what toggleExam and
        // toggleReadAll check before acting.
        if (view.getTag() == null) {
            view.setBookPage(pageList.get(pageCode));
            view.setMediaPlayerController(mediaController);
            view.setTag("init");
            BookPageController.get().addView(view);
        }
        if (!firstPageBound) {
            firstPageBound = true;
        }
    }

    /**
     * 收集需要下载的资源
     */
    private ArrayList<ResourceFileEn> collectMissingResources(int pageCode) {
        ArrayList<ResourceFileEn> resources = new ArrayList<>();
        BookPageEntity page = pageList.get(pageCode);
        // A missing image is queued only if the resource table has a record for it (type 1);
        // missing audio files are looked up in one batch (type 2). Files without a record are left
        // out, so an empty result can still mean missing files.
        if (!new File(AppConfig.getImagePath(page.image)).exists()) {
            ResourceFileEn resource = ResourceFileDao.getInstance().findOne(page.image, 1);
            if (resource != null) {
                resources.add(resource);
            }
        }
        ArrayList<Long> mediaIds = new ArrayList<>();
        for (int j = 0; page.click_data != null && j < page.click_data.size(); j++) {
            BookPageDataEntity clickData = page.click_data.get(j);
            if (!new File(AppConfig.getAudioPath(clickData.audio_id)).exists()) {
                mediaIds.add(clickData.audio_id);
            }
        }
        if (mediaIds.size() != 0) {
            ArrayList<ResourceFileEn> allMedias = ResourceFileDao.getInstance().findList
                    (mediaIds, 2);
            if (allMedias != null) {
                resources.addAll(allMedias);
            }
        }
        return resources;
    }

    /**
     * Groups recorded entries by lesson_id, joining JSON, paths and span times with a ￥ separator
     * and summing scores. Example: lesson 7 with scores 80 and 60 and spans 1200 and 900 gives
     * "1200￥900" and 140 / 2 = 70.
     */
    private SparseArray<LessonResultEntity> buildResultMap() {
        SparseArray<LessonResultEntity> resultMap = new SparseArray<>();
        for (BookPageDataEntity entity : recordedPages) {
            int id = entity.lesson_id;
            LessonResultEntity lesson = resultMap.get(id);
            if (lesson == null) {
                lesson = new LessonResultEntity();
                lesson.lesson_id = id;
                lesson.last_score_jsons = "";
                lesson.last_score_urls = "";
                lesson.last_score = 0;
                lesson.audio_span_times = "";
                resultMap.put(id, lesson);
            }
            lesson.last_score_jsons += entity.last_result_json + "￥";
            lesson.last_score_urls += entity.last_audio_path + "￥";
            lesson.audio_span_times += entity.audio_span_time + "￥";
            lesson.last_score += entity.last_audio_score;
        }

        for (int i = 0; i < resultMap.size(); i++) {
            LessonResultEntity lesson = resultMap.get(resultMap.keyAt(i));
            // Lessons with id 0 are neither trimmed nor sent, though they stay in the returned map
            // and in the total.
            if (lesson == null || lesson.lesson_id == 0) {
                continue;
            }
            // 去掉最后一个“￥”
            lesson.audio_span_times = lesson.audio_span_times.substring(0, lesson.audio_span_times.length() - 1);
            lesson.last_score_jsons = lesson.last_score_jsons.substring(0, lesson.last_score_jsons.length() - 1);
            lesson.last_score_urls = lesson.last_score_urls.substring(0, lesson.last_score_urls.length() - 1);
            // The entry count is taken from the number of span-time pieces after trimming the
            // trailing separator.
            lesson.last_score /= lesson.audio_span_times.split("￥").length;
            lesson.star = ScoreAdjustUtil.getScoreLevel(lesson.last_score / 100.0f, ScoreAdjustUtil.ModuleType.Recite);
            // Sends one request of type 108 per lesson; failures of this type are only logged in
            // onRequestFailure.
            execute(RequestFactory.create(108, lesson,
                    ScoreType.Recite, (int) (ScoreAdjustUtil.getOralTestRatio() * 100)), this);
        }
        return resultMap;
    }

    private void showExamResult(SparseArray<LessonResultEntity> resultMap) {
        // Star level comes from the mean lesson score scaled to 0..1: lessons at 70 and 90 give
        // 160 / (100 * 2) = 0.8. One star or more is shown as a pass.
        int totalScore = 0;
        for (int i = 0; i < resultMap.size(); i++) {
            totalScore += resultMap.get(resultMap.keyAt(i)).last_score;
        }

        int starLevel = ScoreAdjustUtil.getScoreLevel(totalScore / (100.0f * resultMap.size()),
                ScoreAdjustUtil.ModuleType.Recite);

        if (examResultDialog == null) {
            createExamDialog();
        }
        examResultDialog.show();
        examStarsBar.setRating(starLevel);
        if (starLevel >= 1) {
            examResultText.setText("合格");
        } else {
            examResultText.setText("不合格");
        }

        // hide commit button...
        examCommitButton.setVisibility(View.GONE);
    }

    @Override
    public void onRequestSuccess(RequestInfo requestInfo, RequestResponse requestResponse) {
        // A successful type 111 response closes the progress and the activity; any unsuccessful
        // response shows its message and closes both loading dialogs.
        if (requestResponse != null && requestResponse.isSuccess()) {
            switch (requestInfo.getType()) {
                case 111:
                    dismissDownloadProgress();
                    finish();
                    break;
            }
        } else {
            if (requestResponse != null) {
                toast(requestResponse.getMessage());
            }
            hideLoadingDialog();
            dismissLoadingHint();
        }
    }

    /**
     * Confirming starts a refresh behind the loading dialog; the result returns as a
     * BookDownloadEvent.
     */
    private void showUpdateDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showLoadingDialog();
                BookDataLoader.obtain(gradeId, volume, bookType, exerciseType, 2).refresh();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestFailure(RequestInfo requestInfo, String error) {
        // Type 108 result uploads fail quietly. Other failures clear dialogs, and a failed type
        // 104 request falls back to cached pages when a cached version exists; otherwise the user
        // is offered a retry.
        if (requestInfo.getType() == 108) {
            LogUtil.debug("msg", error);
        } else {
            hideLoadingDialog();
            toast(error);
            dismissLoadingHint();

            // 加载失败
            if (requestInfo.getType() == 104
                    && BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2) != null) {
                pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType,
                        exerciseType, 2);
                refreshPages();
            } else {
                showRetryLoadDialog();
            }
        }
    }

    /**
     * Retry calls update() on the loader; cancel closes the activity.
     */
    private void showRetryLoadDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("请求数据失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                BookDataLoader.obtain(gradeId, volume, bookType, exerciseType, 2).update();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Key of the page download now running, set in loadPageResources and on retry, and used to
     * find its DownloadTask and cancel it.
     */
    private int downloadingPageId;

    /**
     * Any download event is handled here: whole-book success is checked first, then the state of
     * the current page's task drives the progress dialog.
     */
    public void onEventMainThread(DownloadEvent e) {
        if (e.state == DownloadEvent.DownloadState.SUCCESS) {
            onDownloadSuccess(e);
        }
        DownloadTask task = DownloadTask.find(downloadingPageId);
        if (task != null && task.getState().equals(DownloadEvent.DownloadState.LOADING)) {
            downProgressDialog.setProgress(task.getProgress());
        } else if (task != null && task.getState().equals(DownloadEvent.DownloadState.FAILURE)) {
            dismissDownloadProgress();
            // A new error dialog is built only when none is showing.
            if (!networkErrorShown) {
                networkErrorDialog = new ConfirmDialog(this);
                networkErrorDialog.setCanceledOnTouchOutside(false);
                networkErrorDialog
                        .setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
                networkErrorDialog.setPositiveButton("重试", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        networkErrorDialog.dismiss();
                        networkErrorShown = false;
                        showDownloadProgress();
                        // Retries the task for the page shown now and reopens the progress dialog.
                        downloadingPageId = pageList.get(viewPager.getCurrentItem()).id;
                        DownloadCacheHelper.get(downloadingPageId).retry();
                    }
                });
                networkErrorDialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        networkErrorDialog.dismiss();
                        networkErrorShown = false;
                        finish();
                    }
                });
                networkErrorDialog.show();
                networkErrorShown = true;
            }
        } else if (task != null && task.getState().equals(DownloadEvent.DownloadState.PAUSE)) {

        } else if (task != null && task.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
            // Page download done: close the progress dialog, initialise the current view and drop
            // the finished task.
            downProgressDialog.setProgress(100);
            dismissDownloadProgress();
            initPageView(currentPageView, viewPager.getCurrentItem());
            DownloadTask.remove(downloadingPageId);
        }
    }

    private void onDownloadSuccess(DownloadEvent e) {
        // Whole-book tasks are keyed by grade, volume and either 1 or the profile's exercise type;
        // if either has succeeded, the resource-downloaded handler is called directly rather than
        // through EventBus.
        DownloadTask mediaTask = DownloadTask.find(DownloadKeyUtil.keyOf(gradeId, volume, 1));
        DownloadTask audioTask = DownloadTask.find(DownloadKeyUtil.keyOf(gradeId, volume,
                OwnApplicationLike.getUserInfo().exercise_type));
        if (mediaTask != null && mediaTask.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
            onEventMainThread(new ResourceDownloadedEvent(gradeId, volume, bookType, exerciseType));
        } else if (audioTask != null && audioTask.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
            onEventMainThread(new ResourceDownloadedEvent(gradeId, volume, bookType, exerciseType));
        }
    }

    public void onEventMainThread(GoToPageEvent e) {
        // Out-of-range page numbers are clamped to the last page; e.g. 40 in a 30-page list goes
        // to position 29.
        int pageCode = e.page;
        if (pageCode >= pageList.size()) {
            pageCode = pageList.size() - 1;
        }
        setCurrentPage(pageCode);
    }

    public void onEventMainThread(NextPageEvent e) {
        int current = viewPager.getCurrentItem();
        // Used by read-all to move on. A next page without click data stops read-all by simulating
        // a tap on its button, which runs toggleReadAll; otherwise that page's view starts
        // reading.
        if (current + 1 < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(current + 1);
            if (pageList.get(current + 1).click_data == null || pageList.get(current + 1).click_data.isEmpty()) {
                toast("本页没有可朗读内容，停止全文朗读");
                readAllText.performClick();
            } else {
                pageViewMap.get(current + 1).readAll();
            }
        }
    }

    public void onEventMainThread(ResourceDownloadedEvent e) {
        // Only a match on all four keys counts; the book is marked downloaded and current, and the
        // icon and dialog go away.
        if (gradeId == e.gradeId && volume == e.volume && bookType == e.bookType && exerciseType == e.exerciseType) {
            updateDownloadIcon(false);
            downloadInfo.if_download = 1;
            downloadInfo.if_update = 1;
            if (bookDownloadDialog != null) {
                bookDownloadDialog.dismiss();
                bookDownloadDialog.release();
                bookDownloadDialog = null;
            }
            toast("资源已下载完成");
        }
    }

    public void onEventMainThread(BookDownloadEvent event) {
        // Events for other books are ignored. LOADING updates the hint; FAILURE and NO_DATA fall
        // back to cached pages if a version exists; UPDATE asks whether to refresh; SUCCESS
        // reloads book info and pages.
        if (event.gradeId == gradeId && event.volume == volume && event.bookType == bookType
                && event.exerciseType == exerciseType) {
            if (event.state.equals(BookDownloadEvent.BookDownloadState.LOADING)) {
                updateLoadingHint(event.progress);
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.FAILURE)) {
                dismissLoadingHint();
                hideLoadingDialog();
                // 加载失败
                if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2) != null) {
                    pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume,
                            bookType, exerciseType, 2);
                    refreshPages();
                } else {
                    showRetryLoadDialog();
                }
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.NO_DATA)) {
                dismissLoadingHint();
                hideLoadingDialog();
                if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, exerciseType, 2) != null) {
                    pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume,
                            bookType, exerciseType, 2);
                    refreshPages();
                } else {
                    showCourseNotOpen();
                }
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.UPDATE)) {
                dismissLoadingHint();
                hideLoadingDialog();
                showUpdateDialog();
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.SUCCESS)) {
                loadBookInfo();
                if (BookPageController.get().getMode() instanceof ReadBookMode
                        || BookPageController.get().getMode() instanceof TranslateMode) {
                    updateDownloadIcon(true);
                } else {
                    updateDownloadIcon(false);
                }
                hideLoadingDialog();
                dismissLoadingHint();
                pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType,
                        exerciseType, 2);
                if (pageList != null) {
                    refreshPages();
                } else {
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            }
        }
    }

    private void showCourseNotOpen() {
        // Non-cancelable; its only button closes the activity.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("课程开发中，敬请期待");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dialog.show();
    }

    private void refreshPages() {
        // Notifying first lets the pager see the new list; with POSITION_NONE every page view is
        // rebuilt.
        pagerAdapter.notifyDataSetChanged();
        if (pageList != null) {
            restoreLastPage();
            for (int i = 0; i < pageList.size(); i++) {
                if (pageList.get(i).id == lastPageId) {
                    // The position is natural_code - 1, so natural_code counts from 1 in list
                    // order; natural_code 5 gives position 4.
                    setCurrentPage(pageList.get(i).natural_code - 1);
                    break;
                }
            }
        }
    }

    public void savePage(int pageId) {
        // Key joins user id, grade, volume, book type and exercise type: user 12, grade 3, volume
        // 1, type 2, exercise 0 gives "KEY_READ_PAGE_12_3_1_2_0".
        PrefKeys.putInt(OwnApplicationLike.getOauthApplicationContext(), "KEY_READ_PAGE_"
                + OwnApplicationLike.getUserId() + "_" + gradeId + "_" + volume + "_"
                + bookType + "_" + exerciseType, pageId);
    }

    /**
     * Returns 0 when nothing is saved, which restoreLastPage treats as "pick a default".
     */
    public int loadSavedPage() {
        return PrefKeys.getInt(OwnApplicationLike.getOauthApplicationContext(), "KEY_READ_PAGE_"
                + OwnApplicationLike.getUserId() + "_" + gradeId + "_" + volume + "_"
                + bookType + "_" + exerciseType, 0);
    }

    /**
     * 页面适配器
     */
    private class BookPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly; the body runs only when a different view becomes
            // current.
            if (currentPageView == null || !currentPageView.equals(object)) {
                if (object instanceof BookImageClickView) {
                    currentPageView = (BookImageClickView) object;

                    BookPageController.get().setCurrentView((BookImageClickView) object);
                    // A page without click data hides the read panel and the arc; otherwise the
                    // panel returns on the read tab and the arc in read-all.
                    if (!hasClickData()) {
                        slideOut(readLayout);
                        progressArc.setVisibility(View.INVISIBLE);
                    } else {
                        if (readText.isSelected()) {
                            slideIn(readLayout);
                        }
                        if (BookPageController.get().getMode() instanceof ReadAllMode) {
                            progressArc.setVisibility(View.VISIBLE);
                        }
                    }
                    // A view still untagged had missing resources at creation; its download starts
                    // only once it is the current page.
                    if (currentPageView.getTag() == null) {
                        loadPageResources(currentPageView, position);
                    }
                    // Resetting the arc means a press on it starts the new page from its first
                    // region.
                    resetProgressArc();
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return pageList != null ? pageList.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "页头信息";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as changed, so notifyDataSetChanged rebuilds all views for the
            // new pageList.
            return POSITION_NONE;
        }

        /**
         * create view from page data.
         */
        public View createPageView(ViewGroup container, int position) {
            // A view whose resources are all present is initialised here; otherwise it stays
            // untagged until setPrimaryItem starts its download.
            BookImageClickView view = (BookImageClickView) View.inflate(
                    ReadBookActivity.this,
                    R.layout.read_book_pager_item, null);
            container.addView(view);
            ArrayList<ResourceFileEn> resources = collectMissingResources(position);
            if (resources.size() == 0) {
                initPageView(view, position);
            }
            pageViewMap.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is also removed from the controller so it no longer receives mode changes.
            container.removeView((View) object);
            if (object instanceof BookImageClickView) {
                pageViewMap.remove(position);
                BookPageController.get().removeView((BookImageClickView) object);
            }
        }
    }

}
