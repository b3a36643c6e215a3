/*
 * Shows one lesson's textbook pages in a landscape, full-screen pager, with two modes: a read mode
 * where tapping a page plays its audio, and a recite mode where each paragraph is recorded and
 * scored by a speech evaluator. Startup sends request 194 for the lesson's book info.
 * `loadBookPages` then either reads cached pages or starts `BookDataLoader`, whose progress
 * arrives as `BookDownloadEvent`s; `onPagesLoaded` filters the pages down to this lesson. The
 * adapter builds page views, and when a page's image or audio is missing, its download progress
 * arrives as `DownloadEvent`s. Recorder callbacks fill `recitedPages` and `scoredPages`. When a
 * recite pass is complete, per-lesson results are uploaded, followed by either the score dialog
 * (requests 197 then 198) or a homework submission (request 237).
 */
package com.pelbelor.fep.aphone.activity.course;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.ScoreType;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.ScoreStarFragment;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.LessonHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.course.LessonBookEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.event.CourseUpdatedEvent;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.event.GoToPageEvent;
import com.pelbelor.fep.aphone.event.HomeworkSubmitFailedEvent;
import com.pelbelor.fep.aphone.event.NextPageEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.LessonHeaderBar;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookMode;
import com.pelbelor.fep.aphone.ui.book.BookModeFactory;
import com.pelbelor.fep.aphone.ui.book.BookPageController;
import com.pelbelor.fep.aphone.ui.book.ReadBookMode;
import com.pelbelor.fep.aphone.ui.book.ReciteMode;
import com.pelbelor.fep.aphone.ui.book.ReciteTouchHandler;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideOverlay;
import com.pelbelor.fep.aphone.util.KeepScreenOn;
import com.pelbelor.fep.aphone.util.LessonLoader;
import com.pelbelor.fep.aphone.util.LogUtil;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;
import com.pelbelor.fep.aphone.util.media.MediaPlayerController;
import com.pelbelor.fep.aphone.util.record.AudioRecorder;
import com.pelbelor.fep.aphone.util.record.StudyTimer;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import java.io.File;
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

/**
 * 阅读课文
 */
public class CourseReadBookActivity extends BaseRequestActivity implements RequestCallback {
    /**
     * Swiping is switched off through `swipeEnabled` in recite mode and through `setPagingScroll`
     * while a page download runs, so in those states only code can change the page.
     */
    @ViewInject(R.id.vp_container)
    private HackyViewPager pager;
    @ViewInject(R.id.iv_back)
    private ImageView backButton;
    @ViewInject(R.id.ll_header)
    private LinearLayout headerLayout;
    @ViewInject(R.id.header_bar)
    private LessonHeaderBar headerBar;
    /**
     * The selected state of this button is the flag for recite mode; `onClick`, `refreshPagerMode`
     * and `dismissDownloadProgress` all read it.
     */
    @ViewInject(R.id.tv_right_exam)
    private TextView examButton;
    @ViewInject(R.id.tv_right_retry)
    private TextView retryButton;
    @ViewInject(R.id.tv_guide)
    private TextView guideText;
    @ViewInject(R.id.rv_micphone)
    private RecorderVisulizer recorderView;
    @ViewInject(R.id.tv_right_read)
    private TextView readButton;
    @ViewInject(R.id.tv_change_speed)
    private TextView speedButton;

    /**
     * The pager's current primary page, assigned in `setPrimaryItem`; it stays null until the
     * first page is shown, and the recorder callbacks and `checkRecitationComplete` dereference
     * it.
     */
    private BookImageClickView currentPageView;
    private ConfirmDialog guideDialog;
    private BookPageAdapter pagerAdapter;
    private ArrayList<BookPageEntity> pages;
    private DownProgressDialog downloadDialog;
    /**
     * Id of the `BookPageEntity` whose missing files are being downloaded; the `DownloadEvent`
     * handler looks up its `DownloadTask` by this id.
     */
    private int downloadingPageId;
    private CourseResourceEntity resource;
    private LessonLoader lessonLoader;
    // 普通阅读模式
    private BookMode readMode = BookModeFactory.create();

    private SeekBarDialog seekBarDialog;
    private MediaPlayerController mediaPlayer;

    /**
     * Keyed by adapter position: `createPageView` adds to it and `destroyItem` removes from it, so
     * it holds only the views the pager currently keeps alive, and a lookup for any other position
     * returns null.
     */
    private HashMap<Integer, BookImageClickView> pageViews = new HashMap<Integer, BookImageClickView>(); // 所有页

    /**
     * These three start from the user profile and are overwritten by the request 194 response
     * before any page query runs.
     */
    private int gradeId = OwnApplicationLike.getUserInfo().grade_id;
    private int volume = OwnApplicationLike.getUserInfo().volume;
    private int bookType = OwnApplicationLike.getUserInfo().book_type;
    /**
     * Stays 0 here; together with the constant 2 it forms the cache, DAO and loader key, and it is
     * matched against `event.exerciseType` in the book download handler.
     */
    private int unitId = 0;
    private int lessonId;
    private AudioRecorder audioRecorder;
    /**
     * Paragraphs recorded in the current recite pass, kept in recording order so that
     * `submitHomework` builds its arrays in that order; recording the same paragraph entity again
     * does not add a second entry.
     */
    private Set<BookPageDataEntity> recitedPages = new LinkedHashSet<BookPageDataEntity>();
    /**
     * Paragraphs that have a result, either a score from the evaluator or the zero result set by
     * the "continue" button; the pass completes when its size equals `recitedPages`.
     */
    private Set<BookPageDataEntity> scoredPages = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());
    /**
     * Set by `checkRecitationComplete` once no later page with click data remains;
     * `finishIfAllScored` needs it before it builds results.
     */
    private boolean allRecited;
    private ArrayList<Integer> scores = new ArrayList<Integer>();
    /**
     * Per-lesson results from the last completed pass, keyed by `lesson_id`; requests 197 and 198
     * read the entry for `lessonId`.
     */
    private SparseArray<LessonResultEntity> lessonResults;
    private int starLevel;
    /**
     * Read only by the loading guide's button, to decide whether the generic loading dialog should
     * replace the guide.
     */
    private boolean loadingDone = false;
    // 计算页面浏览和学习时间
    private StudyTimer studyTimer = new StudyTimer();
    /**
     * Guards `initHeaderBar`, so that a later `onPagesLoaded` (for example after a background
     * refresh succeeds) does not set up the header a second time.
     */
    private boolean headerShown = false;
    private boolean firstLoad = true;

    // 熟读模式
    private ReciteTouchHandler reciteTouch = new ReciteTouchHandler();

    /**
     * `handleMessage` only calls `super`; `onDestroy` clears its queue and nulls it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * The resource travels as the serializable extra "RESOURCE", which `initComponentValue` reads
     * back.
     */
    public static void start(BaseRequestActivity activity, CourseResourceEntity resource) {
        Intent intent = new Intent(activity, CourseReadBookActivity.class);
        intent.putExtra("RESOURCE", resource);
        activity.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Registration happens here and is undone in `onDestroy`, so the `onEventMainThread`
        // handlers receive events only while the activity exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_course_read_book);
        // Injection must come before `initComponentEvent` and `initComponentValue`, because both
        // use the injected views at once.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any recording whenever the activity leaves the screen.
        audioRecorder.stop();
    }

    @Override
    public void initComponentEvent() {
        guideText.setVisibility(View.GONE);
        hideRecorder();
        resetViews();
        // The adapter reports a count of 0 until `pages` is filled, so no page view exists before
        // `onPagesLoaded` calls `notifyDataSetChanged`.
        pagerAdapter = new BookPageAdapter();
        pager.setAdapter(pagerAdapter);

        // The activity is the single click listener, and `onClick` dispatches on the view id.
        backButton.setOnClickListener(this);
        examButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // The recorder is created first so its callbacks exist before any page can be recited;
        // `initPlayers` also replaces the field's default `readMode`.
        initRecorder();
        KeepScreenOn.getInstance().setKeepOn(true);
        initPlayers();
        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
        // When the extra is missing, `lessonId` keeps its default 0 and `lessonLoader` stays null.
        if (null != resource) {
            lessonId = resource.content.get(0).lesson_id;
            lessonLoader = new LessonLoader(this, resource, true);
        }

        // A `lesson_id` of -1 in the first content entry closes the screen; any other id sends
        // request 194 and starts timing study.
        if (lessonId == -1) {
            finish();
        } else {
            executeLoadingCanStop(RequestFactory.create(194, lessonId), this);
            studyTimer.start();
        }
    }

    /**
     * Binds the recorder to the on-screen visualizer and routes its lifecycle and scoring results
     * into the recite bookkeeping.
     */
    private void initRecorder() {
        audioRecorder = new AudioRecorder(this, recorderView);
        audioRecorder.setEnabled(true);
        audioRecorder.setNormalBackground(R.drawable.recorder_green_normal);
        audioRecorder.setPressedBackground(R.drawable.recorder_green_press);

        audioRecorder.setCallback(new AudioRecorder.RecorderCallback() {

            // Recording has ended: the recite touch handler is released, and the duration is
            // stored on the paragraph currently selected, if any.
            @Override
            public void onRecordDuration(int audio_span_time) {
                reciteTouch.setRecording(false);
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                }
            }

            @Override
            public void onPrepareRecord() {
                // With no selected paragraph there is nothing to score, so the attempt is
                // cancelled and the recorder reset before it starts.
                if (currentPageView.getCurrentBoookEntity() == null) {
                    reciteTouch.setRecording(false);
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    audioRecorder.resetState();
                }
            }

            @Override
            public void onStartRecord() {
                recordCurrentPage();
            }

            @Override
            public void onStopRecord() {

            }

            // The evaluator error codes -1001 and -1002 open the course lock dialog; every other
            // error, and a missing error object, opens the retry dialog. Only the branch without
            // an error object stores the duration first.
            @Override
            public void onScoreFailed(SpeechEvaluator engine, EvalError error, SpeechEvaluator.EvalRequest request, SpeechEvaluator.EvalResult result,
                    Object object, int audio_span_time) {
                reciteTouch.setRecording(false);
                if (null != error) {
                    if (error.code != -1001 && error.code != -1002) {
                        onRecordFailed(object);
                    } else {
                        CourseLockDialog.show(CourseReadBookActivity.this);
                    }
                } else {
                    if (currentPageView.getCurrentBoookEntity() != null) {
                        currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                    }
                    onRecordFailed(object);
                }
            }

            // The result is saved before the completion check, because that check may move the
            // pager to the next page and replace `currentPageView`.
            @Override
            public void onScoreSuccess(String jsonResult, String audioPath, SpeechEvaluator.EvalResult result, Object object,
                    int audio_span_time) {

                reciteTouch.setRecording(false);
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                }
                saveRecordResult(jsonResult, audioPath, object);
                checkRecitationComplete();
            }

            // Called after scoring ends; results are built only when the pass is marked complete
            // and every recorded paragraph has a result.
            @Override
            public void onScoreComplete() {
                finishIfAllScored();
            }

        });
    }

    /**
     * One shared `AudioPlayer` serves the speed seek bar and every page view (passed on in
     * `setupPageView`); the page controller starts in read mode.
     */
    private void initPlayers() {
        readMode = ReadBookMode.instance();
        mediaPlayer = AudioPlayer.getInstance();
        seekBarDialog = SeekBarDialog.create();
        seekBarDialog.setPlayerController(mediaPlayer);
        speedButton.setVisibility(View.VISIBLE);
        BookPageController.get().setMode(readMode);
    }

    /**
     * With no cached version, the loader runs in the foreground behind a progress guide and the
     * pages arrive through `BookDownloadEvent`. With a cache, a refresh may run in the background
     * (when the loader says it is stale, or for homework), and the cached pages are used at once.
     * Empty cached pages start the lesson loader for homework; otherwise the screen closes.
     */
    private void loadBookPages() {
        if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, unitId, 2) == null) {
            // 首次加载，提示用户等待
            loadingDone = false;
            showLoadingGuide();
            // 刷新缓存
            BookDataLoader.obtain(gradeId, volume, bookType, unitId, 2).load();
        } else {
            if (BookDataLoader.needsRefresh(gradeId, volume, bookType, unitId, 2) || resource.homework_id != 0) {
                // 已有缓存时在后台检查更新
                BookDataLoader.obtain(gradeId, volume, bookType, unitId, 2).load();
            }
            pages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, unitId, 2);

            if (pages == null || pages.size() == 0) {
                if (resource.homework_id != 0) {
                    lessonLoader.start();
                } else {
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            } else {
                onPagesLoaded();
            }
        }
    }

    /**
     * The dialog is built once and reused until `dismissLoadingGuide` nulls it. Its button closes
     * it and, while loading is unfinished, shows the generic loading dialog instead.
     */
    private void showLoadingGuide() {
        if (null == guideDialog) {
            guideDialog = new ConfirmDialog(this);
            guideDialog.setPositiveButton("知道了", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLoadingGuide();
                    if (!loadingDone) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showLoadingDialog();
                            }
                        });
                    }
                }
            });
            // 第一次加载比较慢哦, 耐心等待一下
            // 已经加载了<font color='#FF6C00'>0%</font>的数据
            Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>0%</font>的数据");
            guideDialog.setMessage(spanned);
        }
        guideDialog.show();
    }

    /**
     * Nulling the field makes `updateLoadingPercent` do nothing afterwards, and makes the next
     * `showLoadingGuide` build a fresh dialog that starts at 0%.
     */
    private void dismissLoadingGuide() {
        if (null != guideDialog) {
            guideDialog.dismiss();
            guideDialog = null;
        }
    }

    /**
     * Rebuilds the whole message for each update; a progress of 45 renders the highlighted text
     * "45%".
     */
    private void updateLoadingPercent(int percent) {
        // 第一次加载比较慢哦, 耐心等待一下
        // 已经加载了<font color='#FF6C00'>percent%</font>的数据
        if (null != guideDialog) {
            Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + percent + "%</font>的数据");
            guideDialog.setMessage(spanned);
        }
    }

    /**
     * Refreshes grade and volume from the profile (book type is left as is) and sets the starting
     * header buttons: exam shown, read and retry hidden.
     */
    private void resetViews() {
        gradeId = OwnApplicationLike.getUserInfo().grade_id;
        volume = OwnApplicationLike.getUserInfo().volume;
        examButton.setVisibility(View.VISIBLE);
        readButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    private void hideRecorder() {
        recorderView.setVisibility(View.GONE);
    }

    /**
     * The exam button toggles recite mode, but only when the current page has text to recite.
     * Retry starts a fresh pass only while in recite mode, because `enterRecite` clears earlier
     * recordings and scores. The speed button opens the playback seek bar.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_right_exam:
                // Before the pages have loaded there is no current page, and nothing to recite yet.
                if (currentPageView != null && currentPageView.hasRecitableText()) {
                    // The selection is toggled first so that `refreshPagerMode` sees the new mode.
                    examButton.setSelected(!examButton.isSelected());
                    if (examButton.isSelected()) {
                        enterRecite();
                        refreshPagerMode();
                        examButton.setText("退出\n熟读");
                        // The header's start button stays disabled during a pass; `exitRecite` and
                        // `finishIfAllScored` enable it again.
                        headerBar.disableButton(0);
                    } else {
                        exitRecite();
                    }
                } else {
                    DensityUtils.showToast(this, "本页面没有熟读的课文哦！");
                }
                break;
            case R.id.tv_right_retry:
                if (examButton.isSelected()) {
                    guideText.setVisibility(View.GONE);
                    recorderView.setVisibility(View.GONE);
                    enterRecite();
                    refreshPagerMode();
                }
                break;
            case R.id.tv_change_speed: // 改变速度，拖动条
                if (seekBarDialog != null) {
                    seekBarDialog.show(this);
                }
                break;
        }

    }

    /**
     * 退出熟读模式
     */
    private void exitRecite() {
        // Restores the read-mode header and then refreshes the pager; with the exam button
        // unselected, that refresh goes to read mode and page 0.
        guideText.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        examButton.setText("熟读\n课文");
        examButton.setSelected(false);
        headerBar.enableButton(0);
        refreshPagerMode();
    }

    /**
     * 录制当前段落
     */
    private void recordCurrentPage() {
        // The paragraph joins `recitedPages` before recording starts, so until its score callback
        // arrives the recorded count exceeds the scored count. The entity is passed as the
        // callback object that `saveRecordResult` casts back. An `oral_coefficient` of 80 becomes
        // 0.8F.
        BookPageDataEntity entity = currentPageView.getCurrentBoookEntity();
        recitedPages.add(entity);
        reciteTouch.setRecording(true);
        audioRecorder.record(entity, entity.english_text, "", resource.oral_coefficient * 1.0F / 100.0F);
    }

    /**
     * 进入熟读模式
     */
    private void enterRecite() {
        // A new pass empties the record folder and both sets and clears `allRecited`, so results
        // from an earlier pass cannot count toward this one.
        retryButton.setVisibility(View.VISIBLE);
        guideText.setVisibility(View.VISIBLE);
        recorderView.setVisibility(View.VISIBLE);
        // 清空临时文件夹
        FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
        recitedPages.clear();
        scoredPages.clear();
        allRecited = false;

        GuideOverlay.showGuide(CourseReadBookActivity.this, (ViewGroup) getWindow().getDecorView(), "COURSE_RECITE_GUIDE");
    }

    /**
     * 模式切换时刷新页面
     */
    private void refreshPagerMode() {
        // Every mode change starts from the first page.
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0);
        }
        if (examButton.isSelected()) {
            // 熟读模式
            BookPageController.get().setMode(reciteTouch);
            pager.swipeEnabled = false;
            speedButton.setVisibility(View.GONE);
            if (pager.getCurrentItem() != 0) {
                pageViews.get(0).startRecite();
            }
        } else {
            // 切换回阅读模式
            switchToReadMode();
            pager.swipeEnabled = true;
            BookPageController.get().setMode(readMode);
            speedButton.setVisibility(View.VISIBLE);
        }
    }

    private void switchToReadMode() {
        // Puts the controller back in read mode, re-enables swiping, hides the recite widgets and
        // returns to the first page.
        BookPageController.get().setMode(readMode);
        pager.swipeEnabled = true;
        guideText.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        speedButton.setVisibility(View.VISIBLE);
        pager.setCurrentItem(0);// 回到第一页
    }

    /**
     * Releases only the views still held in `pageViews`, that is, the ones the pager has not
     * destroyed.
     */
    private void releaseAllPages() {
        // 释放所有的页
        for (Integer pageNum : pageViews.keySet()) {
            BookImageClickView pageView = pageViews.get(pageNum);
            if (pageView != null) {
                pageView.release();
            }
        }
    }

    @Override
    protected void onResume() {
        studyTimer.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Page views are released on pause only when the controller's mode is a `ReciteMode`; the
        // study timer is paused so that time in the background is not counted.
        if (BookPageController.get().getMode() instanceof ReciteMode) {
            releaseAllPages();
        }
        studyTimer.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown undoes `onCreate` and `initComponentValue`: it turns off keep-screen-on,
        // releases pages, player and recorder, clears the handler, releases the timer and
        // unregisters from the event bus.
        KeepScreenOn.getInstance().setKeepOn(false);
        // 释放所有已创建的页

        releaseAllPages();

        if (mediaPlayer != null)

        {
            mediaPlayer.release();
        }
        if (audioRecorder != null)

        {
            audioRecorder.release();
        }

        if (handler != null)

        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        studyTimer.release();
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    // 页面view回调，初始化声音了跟读相关信息
    public void onPageShown(BookImageClickView pageView, int pageNum) {
        // If every file for the page is already on disk, the view is set up now. Otherwise a
        // download starts for this page's id, and the `DownloadEvent` handler finishes the setup
        // later for whichever page is current at that moment.
        ArrayList<ResourceFileEn> arrResourceFile = collectMissingResources(pageNum);
        if (arrResourceFile.size() == 0) {
            setupPageView(pageView, pageNum);
        } else {
            showDownloadProgress();
            BookPageEntity entity = pages.get(pageNum);
            downloadingPageId = entity.id;
            DownloadCacheHelper.get(downloadingPageId).download(arrResourceFile, CourseReadBookActivity.this);
        }
    }

    private void setupPageView(BookImageClickView pageView, int pageNum) {
        // Binds the page data and the shared player and registers the view with the controller.
        // The "init" tag marks it as set up, so `setPrimaryItem` does not call `onPageShown` for
        // it again.
        pageView.setBookPage(pages.get(pageNum));
        if (mediaPlayer != null) {
            pageView.setMediaPlayerController(mediaPlayer);
        }
        BookPageController.get().addView(pageView);
        pageView.setTag("init");
        if (lessonId != -1) {
            pageView.setExamLession(lessonId);

        }
    }

    /**
     * 收集当前页需要下载的图片和音频文件。
     */
    private ArrayList<ResourceFileEn> collectMissingResources(int pageNum) {
        // Checks the page image and each click region's audio on disk. Missing images are looked
        // up with type 1, and missing audio ids in one batched query with type 2. Files without a
        // database record are silently left out, so an empty list can also mean that nothing is
        // known to download.
        ArrayList<ResourceFileEn> arrResourceFile = new ArrayList<ResourceFileEn>();

        BookPageEntity bookEntity = pages.get(pageNum);
        if (!new File(AppConfig.getImagePath(bookEntity.image)).exists()) { // 图片不存在时需要下载
            ResourceFileEn resFile = ResourceFileDao.getInstance().findOne(bookEntity.image, 1);
            if (resFile != null) {
                arrResourceFile.add(resFile);
            }
        }

        ArrayList<Long> audioUrlList = new ArrayList<Long>();
        for (int j = 0; j < bookEntity.click_data.size(); j++) {
            BookPageDataEntity pageDataEntity = bookEntity.click_data.get(j);
            if (!new File(AppConfig.getAudioPath(pageDataEntity.audio_id)).exists()) {
                audioUrlList.add(pageDataEntity.audio_id);
            }
        }

        if (audioUrlList.size() != 0) {
            ArrayList<ResourceFileEn> result = ResourceFileDao.getInstance().findList(audioUrlList, 2);
            if (result != null) {
                arrResourceFile.addAll(result);
            }

        }
        return arrResourceFile;
    }

    // 需要下载
    private void showDownloadProgress() {
        // An existing dialog is dismissed before it is shown again; paging is locked until the
        // download ends.
        if (downloadDialog == null) {
            downloadDialog = new DownProgressDialog();
        } else {
            downloadDialog.dismiss();
        }
        downloadDialog.show(this);
        pager.setPagingScroll(false);
    }

    // 下载完毕
    private void dismissDownloadProgress() {
        // Does nothing if no download dialog was ever created.
        if (null != downloadDialog) {
            downloadDialog.dismiss();
            // Swiping comes back, except in recite mode, where it stays off.
            pager.setPagingScroll(!examButton.isSelected());
        }
    }

    @Override
    public void onRequestSuccess(RequestInfo requestInfo, RequestResponse response) {
        if (response.isSuccess()) {
            switch (requestInfo.getType()) {
                case 194:
                    LessonBookEntity entity = (LessonBookEntity) response.getData();
                    if (entity == null) {
                        lessonLoader.start();
                        break;
                    }
                    gradeId = entity.grade_id;
                    volume = entity.volum;
                    lessonId = entity.lesson_id;
                    bookType = entity.book_type;
                    hideLoadingDialog();
                    loadBookPages();
                    break;
                case 197:
                    exitRecite();
                    execute(RequestFactory.create(198, resource.module_id,
                            lessonResults.get(lessonId).last_score, lessonResults.get(lessonId).star, resource.index), this);
                    break;
                case 198:
                    hideLoadingDialog();
                    CourseGoldEntity goldEntity = (CourseGoldEntity) response.getData();
                    // Gold only ever rises: with 5 already earned and 3 returned, the value stays
                    // 5.
                    resource.get_gold = Math.max(goldEntity.gold, resource.get_gold);
                    StudyGuideActivity.startWithResource(this, resource, false);
                    finish();
                    break;
                case 237:
                    hideLoadingDialog();
                    showHomeworkSubmitSuccess();
                    break;
            }
        } else {
            // 作业提交失败，关闭页面并通知刷新作业列表
            if (requestInfo.getType() == 237 && response.getCode() == 2) {
                EventBus.getDefault().post(new HomeworkSubmitFailedEvent());
                finish();
            }
            toast(response.getMessage());
            hideLoadingDialog();
            dismissLoadingGuide();
        }
    }

    private void onPagesLoaded() {
        // Only pages holding paragraphs of this lesson are kept. An empty result ends the screen
        // for normal study, or starts the lesson loader for homework.
        pages = filterPagesByLesson(pages);
        if (pages.size() == 0) {
            if (resource.homework_id == 0) {
                toast("没有找到课文哦！");
                finish();
            } else {
                lessonLoader.start();
            }
        }
        // The swipe guide appears only on the first load, and only when there is more than one
        // page to swipe through.
        if (pages.size() > 1 && firstLoad) {
            // 引导在中央弹出
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            GuideOverlay.showPageGuide(CourseReadBookActivity.this, (ViewGroup) getWindow().getDecorView(), params);
            firstLoad = false;
        }
        pagerAdapter.notifyDataSetChanged();
        if (!headerShown) {
            initHeaderBar();
        }
    }

    /**
     * The header starts with an empty score list and a placeholder entity. Its start button begins
     * a recite pass only while the controller holds exactly `readMode`. The guide is positioned in
     * a posted runnable so the button has been laid out first, and it is placed 46dp left of the
     * button.
     */
    private void initHeaderBar() {
        ReadTextEntity entity = buildHeaderEntity();
        ArrayList<Integer> scores = new ArrayList<Integer>();
        headerBar.setData(scores, entity);
        headerBar.refresh();
        headerLayout.setVisibility(View.VISIBLE);
        headerBar.setOnStartButtonClickListener(new LessonHeaderBar.OnStartButtonClickListener() {

            @Override
            public void onStartButtonClick(int state) {
                if (BookPageController.get().getMode() == readMode) {
                    examButton.setSelected(true);

                    enterRecite();
                    refreshPagerMode();
                    examButton.setText("退出\n熟读");
                    headerBar.disableButton(0);
                } else {
                    toast("请先完成当前熟读");
                }
            }
        });

        headerBar.post(new Runnable() {

            @Override
            public void run() {
                int locationX = headerBar.getFirstButtonLocation()[0] - DensityUtils.dp2px(CourseReadBookActivity.this, 46.0F);
                GuideOverlay.showHeaderGuide(CourseReadBookActivity.this, (ViewGroup) getWindow().getDecorView(), locationX);

            }
        });
        headerShown = true;
    }

    private ReadTextEntity buildHeaderEntity() { // 使用ReadText中的部分信息
        // The header reads only these two fields: a score of -1 and a read count of 1.
        ReadTextEntity entity = new ReadTextEntity();
        entity.score = -1;
        entity.read_count = 1;
        return entity;
    }

    /**
     * 只保留含有当前lessonId课程内容的页面
     */
    private ArrayList<BookPageEntity> filterPagesByLesson(ArrayList<BookPageEntity> sourcePages) {
        // Keeps, in their original order, the pages with at least one click region of `lessonId`;
        // pages whose `click_data` is null or empty are dropped. For example, pages A (lessons 3
        // and 4), B (lesson 5) and C (no data) with `lessonId` 4 give [A].
        ArrayList<BookPageEntity> result = new ArrayList<BookPageEntity>();
        for (int i = 0; i < sourcePages.size(); i++) {
            BookPageEntity entity = sourcePages.get(i);
            if (entity.click_data == null || entity.click_data.isEmpty()) {
                continue;
            }
            for (BookPageDataEntity dataEntity : sourcePages.get(i).click_data) {
                if (dataEntity.lesson_id == lessonId) {
                    result.add(sourcePages.get(i));
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onRequestFailure(RequestInfo requestInfo, String errorMsg) {
        // A failure of request 108 (the per-lesson score uploads) only shows a toast. A failure of
        // 194 closes the screen. Any other failure just hides the loading dialog.
        if (requestInfo.getType() == 108) {
            toast(errorMsg);
        } else {
            if (194 == requestInfo.getType()) {
                toast("没有找到课程信息哦！请检查网络重试");
                finish();
            }
            hideLoadingDialog();
        }
    }

    private void showNetworkRetryDialog() {
        // The dialog cannot be cancelled: retry forces a full refresh of the book data, and cancel
        // closes the screen.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BookDataLoader.obtain(gradeId, volume, bookType, unitId, 2).refresh();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    private void showUpdateDialog() {
        // Confirming shows the loading dialog and forces a refresh, whose result comes back as a
        // `BookDownloadEvent`; cancelling keeps the pages already shown.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLoadingDialog();
                BookDataLoader.obtain(gradeId, volume, bookType, unitId, 2).refresh();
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

    // 当前页资源下载监听
    public void onEventMainThread(DownloadEvent event) {
        // The event's own contents are ignored, and the task for `downloadingPageId` is read
        // instead. After a failure the view keeps a null tag, so `onPageShown` retries when that
        // view next becomes the primary item. On success the task is removed and the current view
        // is set up.
        DownloadTask task = DownloadTask.find(downloadingPageId);
        if (task.getState().equals(DownloadEvent.DownloadState.LOADING)) {
            LogUtil.debug("loading", "loading" + task.getProgress());
            downloadDialog.setProgress(task.getProgress());
        } else if (task.getState().equals(DownloadEvent.DownloadState.FAILURE)) {
            dismissDownloadProgress();
            DensityUtils.showToast(this, "下载资源失败，请检查您的网络设置");
        } else if (!task.getState().equals(DownloadEvent.DownloadState.PAUSE)
                && task.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {

            DownloadTask.remove(downloadingPageId);
            downloadDialog.setProgress(100);
            dismissDownloadProgress();

            setupPageView(currentPageView, pager.getCurrentItem());
        }
    }

    // 书籍资源下载监听
    public void onEventMainThread(BookDownloadEvent event) {
        // Only events for this book's key are handled. Failure and no-data fall back to cached
        // pages when a cached version exists; otherwise they show the retry dialog or the "not
        // open" dialog. An update event asks the user first. Success reads the refreshed pages
        // from the DAO.
        if (event.gradeId == gradeId && event.volume == volume && event.bookType == bookType && event.exerciseType == unitId) {
            if (event.state.equals(BookDownloadEvent.BookDownloadState.LOADING)) {
                updateLoadingPercent(event.progress);
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.FAILURE)) {
                // 关闭加载对话框
                dismissLoadingGuide();
                hideLoadingDialog();
                // 有缓存则使用缓存，否则提示重试
                if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, unitId, 2) != null) {
                    pages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, unitId, 2);
                    onPagesLoaded();
                } else {
                    showNetworkRetryDialog();
                }
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.NO_DATA)) {
                dismissLoadingGuide();
                hideLoadingDialog();
                // 看看页面缓存中有无资源
                if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, unitId, 2) != null) {
                    pages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, unitId, 2);
                    onPagesLoaded();
                } else {
                    showCourseNotOpenDialog();
                }
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.UPDATE)) {
                dismissLoadingGuide();
                hideLoadingDialog();
                // show update dialog
                showUpdateDialog();
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.SUCCESS)) {
                // 关闭加载对话框
                hideLoadingDialog();
                dismissLoadingGuide();
                pages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, unitId, 2);
                if (pages != null) {
                    onPagesLoaded();
                } else {// 获取资源失败
                    // For homework a null page list is left as is, and the screen stays open.
                    if (resource.homework_id == 0) {
                        toast("没有资源信息！课程暂未开放哦！");
                        finish();
                    }
                }
            }
        }
    }

    private void showCourseNotOpenDialog() {
        // The dialog cannot be cancelled, and its only button closes the screen.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("课程开发中，敬请期待");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    // 页面状态转移相关事件
    public void onEventMainThread(GoToPageEvent event) {
        // Jumps straight to the requested page without a scroll animation.
        int pageNo = event.page;
        pager.setCurrentItem(pageNo, false);
    }

    public void onEventMainThread(NextPageEvent event) {
        // Nothing happens on the last page. Otherwise the pager advances, and the new page's view,
        // looked up in `pageViews`, starts reciting.
        int currentIndex = pager.getCurrentItem();
        if (currentIndex + 1 < pagerAdapter.getCount()) {
            pager.setCurrentItem(currentIndex + 1);
            pageViews.get(currentIndex + 1).startRecite();
        }
    }

    /**
     * 检查是否已背完所有段落
     */
    private void checkRecitationComplete() {
        // The current page's index is found by matching entity ids; if several match, the last one
        // wins. A current region of -1 means the page has no further paragraph, so the pager moves
        // to the next page with data. When none is left, the pass is marked done, and a "scoring"
        // dialog is shown if some recordings still await their score.
        int i = -1;
        for (BookPageEntity entity : pages) {
            i = entity.id == currentPageView.getmBookPageEntity().id ? pages.indexOf(entity) : i;
        }
        if (currentPageView.getCurrentRegion() == -1) {
            boolean advanced = advanceToNextPage(i);
            if (!advanced) {// 当前页是最后一页
                allRecited = true;
                recorderView.setVisibility(View.GONE);
                guideText.setVisibility(View.GONE);
                if (recitedPages.size() > scoredPages.size()) { // 如果还有未打分的页
                    showLoadingDialog("正在打分");
                }
            }
        }
    }

    private boolean advanceToNextPage(int index) {
        // Skips forward past pages with null or empty click data. With 5 pages, index 2 and an
        // empty page 3, it moves to page 4 and returns true. At index 4 it returns false at once.
        boolean advanced = false;
        if (index < pages.size() - 1) {
            // 跳过没有点读数据的页
            if (pages.get(index + 1).click_data != null && !pages.get(index + 1).click_data.isEmpty()) {
                pager.setCurrentItem(index + 1);
                pageViews.get(index + 1).startRecite();
                advanced = true;
            } else {
                advanced = advanceToNextPage(index + 1);
            }
        }
        return advanced;
    }

    private void saveRecordResult(String jsonResult, String audioPath, Object object) {
        PCResult result = new PCResult();
        try {
            // If parsing throws, the freshly built `PCResult` is kept. Without lines, the
            // paragraph's score stays 0.
            result = JsonHp.getGson().fromJson(jsonResult, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BookPageDataEntity entity = (BookPageDataEntity) object;
        entity.last_result_json = jsonResult;
        entity.last_audio_path = audioPath;
        entity.last_audio_score = 0;
        if (null != result.lines && !result.lines.isEmpty()) {
            for (int j = 0; j < result.lines.size(); j++) {
                // Each line score is scaled by 100 and truncated to an int before it is summed, so
                // a line score of 85.678 adds 8567. The sum is then divided by the number of lines,
                // giving an integer average on a 0–100×100 scale when line scores are in 0–100.
                entity.last_audio_score = (int) (entity.last_audio_score + result.lines.get(j).score * 100.0);
            }
            // Reached only when lines holds at least one line; with none the page scores 0.
            entity.last_audio_score = entity.last_audio_score / result.lines.size();
        }

        // Counting the paragraph as scored lets the pass complete. The recorder shows the score
        // back on a 0–100 scale: 8587 becomes 85.
        scoredPages.add(entity);
        audioRecorder.updateScore(entity.last_audio_score / 100);
    }

    private void onRecordFailed(final Object object) {
        // Every failure path goes to the retry dialog, which receives the paragraph the failed
        // recording belongs to.
        showRecordFailDialog(object);
    }

    /**
     * 展示重试对话框
     * 
     * @param object 录音对应的段落
     */
    private void showRecordFailDialog(final Object object) {
        // Retry only closes the dialog, leaving the paragraph recorded but unscored until it is
        // recorded again. Continue stores an empty result scored 0, counts the paragraph as
        // scored, then advances and checks whether the pass can finish.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("继续", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookPageDataEntity entity = (BookPageDataEntity) object;
                entity.last_result_json = "";
                entity.last_audio_path = "";
                entity.last_audio_score = 0;
                scoredPages.add(entity);
                checkRecitationComplete();
                finishIfAllScored();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void finishIfAllScored() {
        // Waits until the pass is marked done and every recorded paragraph has a result; for
        // example, 6 recorded and 5 scored keeps waiting.
        if (allRecited && scoredPages.size() == recitedPages.size()) {
            headerBar.enableButton(0);
            FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            applyLessonResults(collectLessonResults());
        }
    }

    private SparseArray<LessonResultEntity> collectLessonResults() {
        // Groups the pass's paragraphs by their own `lesson_id` (the local variable shadows the
        // field) and joins the JSON results, audio paths and durations with a "￥" separator. After
        // the trailing separator is cut, the summed score is divided by the number of joined
        // durations: paragraphs scoring 8000 and 9000 give 8500, and the star level is rated from
        // 85.0. Each lesson's result is uploaded with request 108.
        SparseArray<LessonResultEntity> sparseArray = new SparseArray<LessonResultEntity>();
        for (BookPageDataEntity entity : recitedPages) {
            int lessonId = entity.lesson_id;
            LessonResultEntity lessonResultEntity = sparseArray.get(lessonId);
            if (lessonResultEntity == null) {
                lessonResultEntity = new LessonResultEntity();
                lessonResultEntity.lesson_id = lessonId;
                lessonResultEntity.last_score_jsons = "";
                lessonResultEntity.last_score_urls = "";
                lessonResultEntity.audio_span_times = "";
                lessonResultEntity.last_score = 0;
                sparseArray.put(lessonId, lessonResultEntity);
            }
            lessonResultEntity.last_score_jsons += (entity.last_result_json + "￥");
            lessonResultEntity.last_score_urls += (entity.last_audio_path + "￥");
            lessonResultEntity.audio_span_times += (entity.audio_span_time + "￥");
            lessonResultEntity.last_score += entity.last_audio_score;
        }
        for (int i = 0; i < sparseArray.size(); i++) {
            LessonResultEntity entity = sparseArray.get(sparseArray.keyAt(i));
            if (entity == null) {
                continue;
            }
            entity.audio_span_times = entity.audio_span_times.substring(0, entity.audio_span_times.length() - 1);
            entity.last_score_jsons = entity.last_score_jsons.substring(0, entity.last_score_jsons.length() - 1);
            entity.last_score_urls = entity.last_score_urls.substring(0, entity.last_score_urls.length() - 1);
            entity.last_score = entity.last_score / entity.audio_span_times.split("￥").length;
            entity.star = ScoreAdjustUtil.getScoreLevel(entity.last_score / 100f, ScoreAdjustUtil.ModuleType.Recite);
            execute(RequestFactory.create(108, entity, ScoreType.Recite,
                    resource.oral_coefficient), this);
        }
        return sparseArray;
    }

    private void applyLessonResults(SparseArray<LessonResultEntity> sparseArray) {
        // The header score and star level come only from the entry for the current `lessonId`.
        // Normal study then shows the star dialog, and homework is submitted directly.
        lessonResults = sparseArray;
        scores = new ArrayList<Integer>();
        scores.add(sparseArray.get(lessonId).last_score);
        starLevel = ScoreAdjustUtil.getScoreLevel(scores.get(0) / 100f, ScoreAdjustUtil.ModuleType.Recite);
        if (resource.homework_id == 0) {
            showScoreDialog();
        } else {
            submitHomework();
        }
    }

    private void submitHomework() {
        // The arrays follow the order of `recitedPages`, which is the recording order. The timer
        // is paused before its time is read, so the spend time stops at the moment of submission.
        LessonHomeworkResultEntity homeEntity = new LessonHomeworkResultEntity();
        List<BookPageDataEntity> resultList = new ArrayList<>(recitedPages);
        homeEntity.audio_span_times = new String[resultList.size()];
        homeEntity.audio_urls = new String[resultList.size()];
        homeEntity.result_jsons = new String[resultList.size()];
        for (int j = 0; j < resultList.size(); j++) {
            homeEntity.audio_span_times[j] = String.valueOf(resultList.get(j).audio_span_time);
            homeEntity.audio_urls[j] = resultList.get(j).last_audio_path;
            homeEntity.result_jsons[j] = resultList.get(j).last_result_json;
        }
        homeEntity.score = scores.get(0);
        homeEntity.star = starLevel;
        homeEntity.lesson_id = lessonId;
        homeEntity.homework_id = resource.homework_id;
        homeEntity.course_catalog_id = resource.catalog_id;
        homeEntity.course_module_id = resource.module_id;
        homeEntity.course_module_type = resource.source;
        homeEntity.homework_item_type = resource.homework_item_type;

        // 计算这一课的学习时间
        studyTimer.pause();
        homeEntity.spend_time = studyTimer.getSpendTime();

        showLoadingDialog();
        execute(RequestFactory.create(237, homeEntity), this);
    }

    private void showHomeworkSubmitSuccess() {
        // The dialog cannot be cancelled. Confirming copies the score into the resource and posts
        // `CourseUpdatedEvent` before the screen closes.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，" + resource.title + "作业已提交成功！");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 更新课程状态
                resource.score = scores.get(0);
                EventBus.getDefault().post(new CourseUpdatedEvent(resource));
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void showScoreDialog() {
        // The left button sends request 197 with this lesson's results, which leads on to 198 and
        // the study guide. The right button starts a new recite pass, just as the exam button
        // does.
        ScoreStarFragment sf = ScoreStarFragment.newInstance(starLevel, true, true);
        sf.setLeftButtonText("继续学习");
        sf.setRightButtonText("再读一遍");
        sf.setOnLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                executeLoadingCanStop(RequestFactory.create(197, lessonResults.get(lessonId),
                        resource.oral_coefficient, resource.module_id), CourseReadBookActivity.this);
            }
        });

        sf.setOnRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                examButton.setSelected(true);
                enterRecite();
                refreshPagerMode();
                examButton.setText("退出\n熟读");
                headerBar.disableButton(0);
            }
        });
        sf.show(this);
    }

    // 页面适配器
    private class BookPageAdapter extends PagerAdapter {

        /**
         * Each page view is its own key object, and `isViewFromObject` compares a view with that
         * object.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Acts only when the primary view changes. A view whose tag is still null has not been
            // set up, so its files are checked and downloaded here.
            if (currentPageView == null || !currentPageView.equals(object)) {
                if (object instanceof BookImageClickView) {
                    currentPageView = (BookImageClickView) object;
                    BookPageController.get().setCurrentView((BookImageClickView) object);

                    if (currentPageView.getTag() == null) {
                        onPageShown(currentPageView, position);
                    }
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            // Reports 0 until `pages` is loaded; `onPagesLoaded` then calls `notifyDataSetChanged`
            // so the pages appear.
            return pages != null ? pages.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "页头信息";
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view from `pageViews` and from the controller keeps both in step with
            // what the pager still holds.
            container.removeView((View) object);
            if (object instanceof BookImageClickView) {
                pageViews.remove(position);
                BookPageController.get().removeView((BookImageClickView) object);
            }
        }

        public View createPageView(ViewGroup container, int position) {

            // A page whose files are all present is set up immediately. Any other page waits until
            // it becomes primary, so a download starts only for the page being viewed.
            BookImageClickView content = (BookImageClickView) View.inflate(CourseReadBookActivity.this, R.layout.read_book_pager_item, null);
            container.addView(content);
            ArrayList<ResourceFileEn> arrResourceFile = collectMissingResources(position);
            if (arrResourceFile.size() == 0) {
                setupPageView(content, position);
            }
            pageViews.put(position, content);
            return content;
        }

    }
}
