/*
 * Shows the pages of a textbook lesson in a swipeable pager and lets the learner recite the lesson
 * text one sentence at a time, recording each sentence for automatic scoring. Start-up runs from
 * the intent's resource to request type 194, whose reply sets the book keys and lesson id. Then
 * come the local book cache or a download, and a filter that keeps only pages holding a sentence
 * of the lesson, which go to the page adapter. In recite mode, each recording adds its sentence
 * entity to recordedPages and each score, or skipped failure, adds it to scoredPages. When the
 * last page is done and both sets are the same size, per-lesson results are built and either shown
 * with stars or submitted as homework. Bus events report book and page-resource downloads and page
 * jumps, while currentPageView and the position-keyed pageViews map are shared by the adapter, the
 * recorder callbacks and the navigation code.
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
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.ScoreType;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.ScoreStarFragment;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.event.CourseUpdatedEvent;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.event.GoToPageEvent;
import com.pelbelor.fep.aphone.event.HomeworkSubmitFailedEvent;
import com.pelbelor.fep.aphone.event.NextPageEvent;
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
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.LessonHeaderBar;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookMode;
import com.pelbelor.fep.aphone.ui.book.BookModeFactory;
import com.pelbelor.fep.aphone.ui.book.BookPageController;
import com.pelbelor.fep.aphone.ui.book.ReadBookMode;
import com.pelbelor.fep.aphone.ui.book.ReciteMode;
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
import java.util.Iterator;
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
 * 课件学习-背诵课文
 */
public class CourseReciteBookActivity extends AppBaseActivity implements RequestCallback {
    /**
     * Holds one BookImageClickView per book page; swiping is turned off in recite mode and while a
     * page's files download.
     */
    @ViewInject(R.id.vp_container)
    private HackyViewPager viewPager;

    @ViewInject(R.id.iv_back)
    private ImageView backButton;

    @ViewInject(R.id.ll_header)
    private LinearLayout headerLayout;

    @ViewInject(R.id.header_bar)
    private LessonHeaderBar headerBar;

    /**
     * Its selected state is the recite-mode flag for the whole activity; refreshMode, the retry
     * button and dismissDownloadProgress all read it.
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
    private TextView changeSpeedButton;

    /**
     * Created only when the intent carried a resource; started when request 194 returns no lesson
     * data, or when no usable pages are found and the resource has a homework id.
     */
    private LessonLoader homeworkLoader; //作业模式下的loader

    private AudioRecorder recorder;

    /**
     * Read from the "RESOURCE" intent extra; later steps read its oral_coefficient, homework_id
     * and other fields, so they need the extra to have been present.
     */
    private CourseResourceEntity resource; //当前资源

    private MediaPlayerController mediaController;
    private SeekBarDialog speedDialog;

    /**
     * Set in setPrimaryItem to the page the pager is showing; the recorder callbacks read the
     * sentence being recited from it, so it is null until the first page becomes primary.
     */
    private BookImageClickView currentPageView;
    private PageAdapter pageAdapter;
    /**
     * After onBookPagesReady, holds only pages that contain a sentence of lessonId, in book order;
     * pager positions index straight into this list.
     */
    private ArrayList<BookPageEntity> pageEntities;

    /**
     * Maps a pager position to its page view; entries are added in createPage and removed in
     * destroyItem, so only views the pager keeps alive are present and any other position yields
     * null.
     */
    private HashMap<Integer, BookImageClickView> pageViews = new HashMap<>();
    // 用户信息存储
    private int gradeId = OwnApplicationLike.getUserInfo().grade_id;
    /**
     * Defaults from the user profile; together with bookType they are replaced by the values in
     * the reply to request 194 and then form the key for the book cache, the loader and download
     * events.
     */
    private int volume = OwnApplicationLike.getUserInfo().volume;
    private int bookType = OwnApplicationLike.getUserInfo().book_type;
    /**
     * Not reassigned in this class; it is passed to every book lookup and compared with the
     * exerciseType of book download events.
     */
    private int chapter = 0;
    /**
     * Starts at 0, is set from the first content item of the resource and then from the lesson
     * reply; a value of -1 ends the activity in initComponentValue.
     */
    private int lessonId;

    // 已录音页面
    private Set<BookPageDataEntity> recordedPages = new LinkedHashSet<>();
    // 已录音评分页面
    private Set<BookPageDataEntity> scoredPages = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());

    /**
     * Results from buildLessonResults keyed by lesson id; requests 197 and 198 read the entry for
     * lessonId.
     */
    private SparseArray<LessonResultEntity> lessonResults;
    /**
     * After onLessonResultsReady it holds one value, the current lesson's averaged score in
     * hundredths.
     */
    private ArrayList<Integer> scores = new ArrayList<>();
    /**
     * Set by checkPageFinished when no later page has sentences to recite; reset by
     * enterReciteMode.
     */
    private boolean allPagesRecited;

    private ConfirmDialog loadingDialog; //第一次加载书本数据的提示框
    private boolean loadingShown = false; //标志位，菊花是否当前显示

    /**
     * Started once the lesson request is sent, paused and resumed with the activity, and read as
     * spent time when homework is submitted.
     */
    private StudyTimer timer = new StudyTimer();
    private int starLevel;
    /**
     * Guards setupHeader, because onBookPagesReady can run more than once, for example from the
     * cache and again after a download succeeds.
     */
    private boolean headerInitialized = false;
    /**
     * Lets the page-swipe guide appear only the first time a lesson with more than one page is
     * loaded.
     */
    private boolean firstMultiPage = true;


    /**
     * Views are injected before the two init methods because both touch the injected fields, and
     * the value setup comes last since it sends the first request.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Registered here and unregistered in onDestroy; the onEventMainThread methods receive
        // download and navigation events while the activity lives.
        EventBus.getDefault().register(this);
        setContentView(R.layout.course_recite_book_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    /**
     * Puts the resource under the "RESOURCE" key, which initComponentValue reads back.
     */
    public static void start(BaseRequestActivity context, CourseResourceEntity resource) {
        Intent intent = new Intent(context, CourseReciteBookActivity.class);
        intent.putExtra("RESOURCE", resource);
        context.startActivity(intent);
    }

    /**
     * The recorder is created in onCreate, so it exists here; the call is made each time the
     * activity leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        recorder.stop();
    }

    /**
     * Recorder and guide stay hidden until recite mode starts; the adapter reports zero pages
     * until pageEntities is loaded.
     */
    @Override
    public void initComponentEvent() {
        guideText.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        initUserInfo();
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        bindClickListeners();
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        examButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        changeSpeedButton.setOnClickListener(this);
    }

    /**
     * Wires the recorder callbacks to the page flow, sets up the players, reads the intent and
     * sends the first lesson request.
     */
    @Override
    public void initComponentValue() {
        recorder = new AudioRecorder(this, recorderView);
        recorder.setEnabled(true);
        recorder.setNormalBackground(R.drawable.recorder_green_normal);
        recorder.setPressedBackground(R.drawable.recorder_green_press);
        recorder.setCallback(new AudioRecorder.RecorderCallback() {
            @Override
            public void onPrepareRecord() {
                // Recording needs a current sentence on the shown page; without one the learner is
                // told to retry and the recorder state is reset.
                if (currentPageView.getCurrentBoookEntity() == null) {
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    recorder.resetState();
                }
            }

            @Override
            public void onStartRecord() {
                // Adds the current sentence to recordedPages and starts recording it.
                startRecording();
            }

            @Override
            public void onStopRecord() {

            }

            @Override
            public void onRecordDuration(int time) {
                // Stores the running duration on the sentence so it ends up in audio_span_times of
                // the results.
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = time;
                }
            }

            @Override
            public void onScoreFailed(SpeechEvaluator engine, EvalError error, SpeechEvaluator.EvalRequest request,
                          SpeechEvaluator.EvalResult result, Object object, int audioDuration) {
                if (error != null) {
                    // These two codes open the lock dialog instead of the retry prompt; any other
                    // error code, or a failure without an error, goes to the retry prompt.
                    if (error.code == -1001 || error.code == -1002) {
                        CourseLockDialog.show(CourseReciteBookActivity.this);
                    } else {
                        onRecordError(object); //操作反馈
                    }
                } else {
                    // With no error object the duration is still stored before the retry prompt
                    // appears.
                    if (currentPageView.getCurrentBoookEntity() != null) {
                        currentPageView.getCurrentBoookEntity().audio_span_time = audioDuration;
                    }
                    onRecordError(object); //操作反馈
                }
            }

            @Override //打分成功后，记录打分信息
            public void onScoreSuccess(String resultJson, String audioPath, SpeechEvaluator.EvalResult result, Object object, int audioDuration) {
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audioDuration;
                }
                saveRecordResult(resultJson, audioPath, object);
                checkPageFinished();
            }

            @Override
            public void onScoreComplete() {
                // Fires after scoring finishes; if the last page was already reached this is what
                // produces the results.
                finishIfAllScored();
            }
        });

        // Switched off again in onDestroy.
        KeepScreenOn.getInstance().setKeepOn(true);

        initPlayers();
        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
        if (resource != null) {
            // Takes the lesson id from the first content item, so content must hold at least one
            // entry.
            lessonId = resource.content.get(0).lesson_id;
            homeworkLoader = new LessonLoader(this, resource, true);
        }
        if (lessonId == -1) {
            finish();
        } else { //获取lessonid和书本信息
            // The reply to request type 194 arrives in onRequestSuccess, or in onRequestFailure,
            // which ends the activity when this request fails.
            executeLoadingCanStop(RequestFactory.create(194, lessonId), this);
            timer.start();
        }
    }

    private void onRecordError(final Object object) {
        showRecordFailDialog(object);
    }

    /**
     * Builds the sentence's score from the evaluator JSON and marks the sentence scored; if
     * parsing throws, the default PCResult built above is used instead of failing.
     */
    private void saveRecordResult(String json, String audioPath, final Object object) {
        PCResult result = new PCResult();
        try {
            result = JsonHp.getGson().fromJson(json, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The object is the entity that startRecording handed to recorder.record, so this cast
        // matches.
        BookPageDataEntity entity = (BookPageDataEntity) object;
        entity.last_result_json = json;
        entity.last_audio_path = audioPath;
        // Cleared before summing so a re-recorded sentence does not keep its old score.
        entity.last_audio_score = 0;

        // The sentence score is the mean of the line scores times 100. Example: lines 80 and 60
        // give (8000 + 6000) / 2 = 7000. With no lines, the score stays 0.
        if (result.lines != null && !result.lines.isEmpty()) {
            for (int i = 0; i < result.lines.size(); i++) {
                entity.last_audio_score += result.lines.get(i).score * 100.0;
            }
            entity.last_audio_score /= result.lines.size();
        }
        // Marking the sentence as scored lets finishIfAllScored see the sets match once every
        // recording is back.
        scoredPages.add(entity);
        // last_audio_score is in hundredths, so it is divided by 100 for the recorder display.
        recorder.updateScore(entity.last_audio_score / 100);
    }

    private void finishIfAllScored() {
        // The results are built only once the last page is done and every sentence that was
        // recorded has also come back from scoring. This runs both from onScoreComplete and after
        // a failed recording is skipped, so either one can be the final trigger.
        if (allPagesRecited && scoredPages.size() == recordedPages.size()) {
            headerBar.enableButton(0);
            FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            onLessonResultsReady(buildLessonResults());
        }
    }

    /**
     * Finds the list position of the shown page by id, keeping the last match, or -1 if none
     * matches. When the page view reports region -1 the page counts as done: the pager moves to
     * the next page that has sentences, or, if none is left, recite ends, the recorder and guide
     * hide, and a scoring indicator shows while scores are pending. Example: 3 recorded and 2
     * scored shows the indicator until onScoreComplete reaches finishIfAllScored.
     */
    private void checkPageFinished() {
        int currentPosition = -1;
        for (BookPageEntity entity : pageEntities) {
            if (entity.id == currentPageView.getmBookPageEntity().id) {
                currentPosition = pageEntities.indexOf(entity);
            }
        }
        if (currentPageView.getCurrentRegion() == -1) {
            if (!scrollToNextClickPage(currentPosition)) {
                allPagesRecited = true;
                recorderView.setVisibility(View.GONE);
                guideText.setVisibility(View.GONE);
                if (recordedPages.size() > scoredPages.size()) {
                    showLoadingDialog("正在打分");
                }
            }
        }
    }

    //向下滚动到有lesson的一页
    private boolean scrollToNextClickPage(int currentPosition) {
        if (currentPosition < pageEntities.size() - 1) {
            if (pageEntities.get(currentPosition + 1).click_data == null || pageEntities.get(currentPosition + 1).click_data.isEmpty()) {
                return scrollToNextClickPage(currentPosition + 1);
            } else {
                viewPager.setCurrentItem(currentPosition + 1);
                // startRecite is called on the view map entry for the target position, which
                // exists only if the pager has already created that page.
                pageViews.get(currentPosition + 1).startRecite();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Replaced with the ReadBookMode instance in initPlayers; setupHeader compares the
     * controller's mode with it by identity to tell whether recite mode is active.
     */
    private BookMode normalMode = BookModeFactory.create();

    /**
     * The shared audio player drives page audio, and the speed dialog adjusts it; the page
     * controller starts in normal reading mode.
     */
    private void initPlayers() {
        normalMode = ReadBookMode.instance();
        mediaController = AudioPlayer.getInstance();
        speedDialog = SeekBarDialog.create();
        speedDialog.setPlayerController(mediaController);
        changeSpeedButton.setVisibility(View.VISIBLE);
        BookPageController.get().setMode(normalMode);
    }

    /**
     * With no cached book version, a first-load hint appears and a loader fetches the data, and
     * BookDownloadEvent brings the result back. With a cached version, a background load runs when
     * a refresh is needed or the resource is homework, while the cached pages are shown at once.
     * An empty cache result falls back to the homework loader, or ends with a toast.
     */
    private void loadBookData() {
        if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, chapter, 2) == null) {
            loadingShown = false;
            showLoadingHint(); //显示对话框，提示加载比较慢
            //加载文件
            BookDataLoader.obtain(gradeId, volume, bookType, chapter, 2).load();
        } else {
            if (BookDataLoader.needsRefresh(gradeId, volume, bookType, chapter, 2) || resource.homework_id != 0) {
                BookDataLoader.obtain(gradeId, volume, bookType, chapter, 2).load();
            }
            pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, chapter, 2);
            if (pageEntities != null && pageEntities.size() != 0) {
                onBookPagesReady();
            } else if (resource.homework_id != 0) {
                homeworkLoader.start();
            } else {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
            }
        }
    }

    /**
     * Built once and reused until dismissed; its message starts at 0% and is rewritten by
     * updateLoadingPercent. Pressing the button closes it and, while loadingShown is false, shows
     * the spinner instead.
     */
    private void showLoadingHint() {
        if (loadingDialog == null) {
            loadingDialog = new ConfirmDialog(this);
            loadingDialog.setPositiveButton("知道了", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissLoadingHint();
                    if (!loadingShown) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingDialog();
                            }
                        });
                    }
                }
            });
            Spanned text = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>0%</font>的数据");
            loadingDialog.setMessage(text);
        }
        loadingDialog.show();
    }

    /**
     * Nulling the field makes later progress updates no-ops and makes the next showLoadingHint
     * build a new dialog.
     */
    private void dismissLoadingHint() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    // load percent change
    private void updateLoadingPercent(int percent) {
        if (loadingDialog != null) {
            Spanned text = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + percent + "%</font>的数据");
            loadingDialog.setMessage(text);
        }
    }

    /**
     * Rereads grade and volume from the profile, but not bookType, and shows only the recite
     * button of the three right-hand buttons.
     */
    private void initUserInfo() {
        gradeId = OwnApplicationLike.getUserInfo().grade_id;
        volume = OwnApplicationLike.getUserInfo().volume;
        examButton.setVisibility(View.VISIBLE);
        readButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Toggles recite mode: selecting enters it, jumps to the first page and disables
            // header button 0, and deselecting restores normal mode.
            case R.id.tv_right_exam:
                // Before the pages have loaded there is no current page, and nothing to recite yet.
                if (currentPageView != null && currentPageView.hasRecitableText()) { //当前能背诵
                    examButton.setSelected(!examButton.isSelected());
                    if (examButton.isSelected()) {
                        enterReciteMode();
                        refreshMode();
                        examButton.setText("退出\n背诵");
                        headerBar.disableButton(0);
                    } else {
                        exitReciteMode();
                    }
                } else {
                    DensityUtils.showToast(this, "本页面没有背诵的课文哦！");
                }
                break;
            case R.id.tv_right_retry:
                // Retry works only inside recite mode; it clears the recordings and sets and
                // restarts from the first page.
                if (examButton.isSelected()) {
                    guideText.setVisibility(View.GONE);
                    recorderView.setVisibility(View.GONE);
                    enterReciteMode();
                    refreshMode();
                }
                break;
            case R.id.tv_change_speed:
                if (speedDialog != null) {
                    speedDialog.show(this);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Restores the non-recite controls and label, re-enables header button 0, and lets refreshMode
     * switch back to normalMode and re-enable swiping.
     */
    private void exitReciteMode() {
        guideText.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        examButton.setText("背诵\n课文");
        examButton.setSelected(false);
        headerBar.enableButton(0);
        refreshMode();
    }

    /**
     * Retry only closes the dialog so the learner can record the sentence again. Continue clears
     * the sentence's results, counts it as scored with 0, and runs the same completion checks as a
     * successful score; checkPageFinished must run first because it is what sets allPagesRecited.
     */
    private void showRecordFailDialog(final Object object) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("继续", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookPageDataEntity entity = (BookPageDataEntity) object;
                entity.last_result_json = "";
                entity.last_audio_path = "";
                entity.last_audio_score = 0;
                scoredPages.add(entity); //录音不成功，不给予星级打分
                checkPageFinished(); //是否完成该页的录音
                finishIfAllScored(); //都录音评分完成
                dialog.dismiss(); //对话框不可见
            }
        });
        dialog.show();
    }

    /**
     * The sentence joins recordedPages before recording, so while its score is pending the
     * recorded count runs ahead of the scored one. The percent coefficient becomes a fraction, for
     * example 80 gives 0.8.
     */
    private void startRecording() {
        BookPageDataEntity entity = currentPageView.getCurrentBoookEntity();
        recordedPages.add(entity);
        recorder.record(entity, entity.english_text, "", resource.oral_coefficient * 1.0F / 100);
    }

    /**
     * Each attempt starts from empty recordings and sets, so an earlier attempt cannot count
     * toward the new one; the guide overlay is keyed by "COURSE_RECITE_GUIDE".
     */
    private void enterReciteMode() {
        retryButton.setVisibility(View.VISIBLE);
        guideText.setVisibility(View.VISIBLE);
        recorderView.setVisibility(View.VISIBLE);
        // Old recordings, the recorded set and the scored set are cleared so a new attempt starts
        // fresh.
        FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
        recordedPages.clear();
        scoredPages.clear();
        allPagesRecited = false;
        GuideOverlay.showGuide(this, (ViewGroup) getWindow().getDecorView(), "COURSE_RECITE_GUIDE");
    }

    /**
     * Jumps back to the first page in both modes; recite mode sets ReciteMode on the controller,
     * locks manual swiping and hides the speed button, while normal mode undoes these.
     */
    private void refreshMode() {
        if (viewPager.getCurrentItem() != 0) { //当前不是第一页必须滑动到第一页
            viewPager.setCurrentItem(0);
        }
        if (examButton.isSelected()) { //如果是背诵模式
            BookPageController.get().setMode(ReciteMode.instance());
            viewPager.swipeEnabled = false; //禁止手动滑动
            changeSpeedButton.setVisibility(View.GONE);
            if (viewPager.getCurrentItem() != 0) { //跳转自动播放
                pageViews.get(0).startRecite();
            }
        } else { //非背诵模式
            viewPager.swipeEnabled = true; //可手动滑动
            BookPageController.get().setMode(normalMode);
            changeSpeedButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls release on each page view the pager still holds; onPause does this only in recite
     * mode, onDestroy does it every time.
     */
    private void stopPageViews() {
        Set<Integer> keySet = pageViews.keySet();
        Iterator<Integer> iter = keySet.iterator();

        BookImageClickView pageView;
        while (iter.hasNext()) {
            pageView = pageViews.get(iter.next());
            if (pageView != null) {
                pageView.release();
            }
        }
    }

    @Override
    protected void onResume() {
        timer.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The mode check uses the controller's current mode rather than the button state.
        if (BookPageController.get().getMode() instanceof ReciteMode) {
            stopPageViews();
        }
        timer.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases in turn the screen-on flag, page views, player, recorder, pending handler
        // messages, timer and bus registration.
        KeepScreenOn.getInstance().setKeepOn(false);
        stopPageViews();
        if (mediaController != null) {
            mediaController.release();
        }
        if (recorder != null) {
            recorder.release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        timer.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Serves one BookImageClickView per entry of pageEntities and keeps pageViews and the page
     * controller in step with the pages the pager creates and destroys.
     */
    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Zero until the book pages load; notifyDataSetChanged in onBookPagesReady makes the
            // pager ask again.
            return pageEntities != null ? pageEntities.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "页头信息";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so a plain equality
            // check is enough.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Binds the page only when its image and audio files are all on disk; otherwise the view
         * stays untagged so setPrimaryItem downloads its files when it becomes the shown page.
         */
        public View createPage(ViewGroup container, int position) {
            BookImageClickView view = (BookImageClickView) View.inflate(
                    CourseReciteBookActivity.this, R.layout.read_book_pager_item, null);
            container.addView(view);
            ArrayList<ResourceFileEn> missingFiles = collectMissingResources(position);
            if (missingFiles.size() == 0) {
                bindPageView(view, position);
            }
            pageViews.put(position, view);
            return view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        /**
         * The pager calls this repeatedly; the guard reacts only to a change of page, and a null
         * tag marks a page whose data was never bound.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if ((currentPageView == null || !currentPageView.equals(object))
                    && object instanceof BookImageClickView) {
                currentPageView = (BookImageClickView) object;
                BookPageController.get().setCurrentView((BookImageClickView) object); //设置当前页面
                if (currentPageView.getTag() == null) {
                    loadPageResources(currentPageView, position);
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (object instanceof BookImageClickView) {
                pageViews.remove(position);
                BookPageController.get().removeView((BookImageClickView) object);
            }
        }

    }

    /**
     * Binds at once when nothing is missing; otherwise it records currentPageId so the
     * DownloadEvent handler can find the task, and starts the download behind a progress dialog.
     */
    public void loadPageResources(BookImageClickView imageView, int position) {
        ArrayList<ResourceFileEn> missingFiles = collectMissingResources(position);
        if (missingFiles.size() == 0) {
            bindPageView(imageView, position);
        } else {
            showDownloadProgress();
            currentPageId = pageEntities.get(position).id;
            DownloadCacheHelper.get(currentPageId).download(missingFiles, this);
        }
    }

    /**
     * The "init" tag marks the view as bound, which setPrimaryItem checks; the lesson id is passed
     * on unless it is -1.
     */
    private void bindPageView(BookImageClickView imageView, int position) {
        imageView.setBookPage(pageEntities.get(position));
        if (mediaController != null) {
            imageView.setMediaPlayerController(mediaController);
        }
        BookPageController.get().addView(imageView);
        imageView.setTag("init");
        if (lessonId != -1) {
            imageView.setExamLession(lessonId);
        }
    }

    /**
     * Looks up a missing page image with type 1 and collects the ids of all missing sentence audio
     * into one lookup with type 2. Example: a page with 3 sentences, 2 of whose audio files are
     * absent, gives one findList call with 2 ids. The page's click_data must be non-null.
     */
    private ArrayList<ResourceFileEn> collectMissingResources(int pos) {
        ArrayList<ResourceFileEn> missingFiles = new ArrayList<ResourceFileEn>(); //用来下载语音文件和图片文件
        BookPageEntity entity = pageEntities.get(pos); //页面实体
        File file;
        file = new File(AppConfig.getImagePath(entity.image));
        if (!file.exists()) {
            ResourceFileEn imageFile = ResourceFileDao.getInstance().findOne(entity.image, 1);
            if (imageFile != null) {
                missingFiles.add(imageFile);
            }
        }

        ArrayList<Long> audioIds = new ArrayList<Long>();
        for (int i = 0; i < entity.click_data.size(); i++) {
            BookPageDataEntity bookEntity = entity.click_data.get(i);
            file = new File(AppConfig.getAudioPath(bookEntity.audio_id));
            if (!file.exists()) {
                audioIds.add(Long.valueOf(bookEntity.audio_id));
            }
        }
        if (audioIds.size() != 0) {
            ArrayList<ResourceFileEn> files = ResourceFileDao.getInstance().findList(audioIds,
                    2); //下载音频文件
            if (files != null) {
                missingFiles.addAll(files);
            }
        }
        return missingFiles;
    }

    /**
     * Reused across downloads; showDownloadProgress dismisses an open one before showing it again.
     */
    private DownProgressDialog downloadDialog;
    /**
     * Id of the page whose files are downloading; the DownloadEvent handler looks up its task by
     * this id.
     */
    private int currentPageId;

    /**
     * Paging is locked so the learner stays on the page whose files are downloading until
     * dismissDownloadProgress unlocks it.
     */
    private void showDownloadProgress() {
        if (downloadDialog == null) {
            downloadDialog = new DownProgressDialog();
        } else {
            downloadDialog.dismiss();
        }
        downloadDialog.show(CourseReciteBookActivity.this);
        viewPager.setPagingScroll(false);
    }

    /**
     * Swiping comes back only outside recite mode.
     */
    private void dismissDownloadProgress() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            // Swiping comes back, except in recite mode, where it stays off.
            viewPager.setPagingScroll(!examButton.isSelected());
        }
    }

    /**
     * On confirm, the lesson score is copied into the resource and broadcast as a
     * CourseUpdatedEvent before the activity closes.
     */
    private void showHomeworkSubmitted() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，" + resource.title + "作业已提交成功！");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resource.score = scores.get(0);
                EventBus.getDefault().post(new CourseUpdatedEvent(resource));
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestSuccess(RequestInfo requestInfo, RequestResponse response) {
        if (response.isSuccess()) {
            switch (requestInfo.getType()) {
                case 194: //获取lessonid和书本信息
                    LessonBookEntity lesson = (LessonBookEntity) response.getData();
                    if (lesson == null) { //获取lesson信息失败，加载作业模式loader
                        homeworkLoader.start();
                    } else {
                        gradeId = lesson.grade_id;
                        volume = lesson.volum;
                        lessonId = lesson.lesson_id;
                        bookType = lesson.book_type;
                        hideLoadingDialog(); //就不用再显示加载的菊花
                        loadBookData(); //加载课文
                    }
                    break;
                case 197:
                    exitReciteMode();
                    execute(RequestFactory.create(198, resource.module_id,
                            lessonResults.get(lessonId).last_score, lessonResults.get(lessonId).star, resource.index), this);
                    break;
                case 198:
                    hideLoadingDialog();
                    CourseGoldEntity entity = (CourseGoldEntity) response.getData();
                    // Keeps the higher gold value, for example 5 earned against a stored 8 leaves
                    // 8.
                    resource.get_gold = Math.max(entity.gold, resource.get_gold);
                    StudyGuideActivity.startWithResource(this, resource, false);
                    finish();
                    break;
                case 237:
                    hideLoadingDialog();
                    showHomeworkSubmitted();
                    break;
                default:
                    break;
            }
        } else {
            if (requestInfo.getType() == 237 && response.getCode() == 2) {
                EventBus.getDefault().post(new HomeworkSubmitFailedEvent());
                finish();
            }
            toast(response.getMessage());
            hideLoadingDialog();
            dismissLoadingHint();
        }
    }

    /**
     * Any messages still queued on it are removed in onDestroy.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Filters pages to the lesson, shows the page guide for the first multi-page load, refreshes
     * the adapter and builds the header only on the first call. An empty result ends the activity
     * with a toast, or starts the homework loader for homework.
     */
    private void onBookPagesReady() {
        pageEntities = filterPagesWithLesson(pageEntities);
        if (pageEntities.size() == 0) {
            if (resource.homework_id == 0) {
                toast("没有找到课文哦！");
                finish();
            } else {
                homeworkLoader.start();
            }
        }
        if (pageEntities.size() > 1 && firstMultiPage) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            GuideOverlay.showPageGuide(this, (ViewGroup) getWindow().getDecorView(), params);
            firstMultiPage = false;
        }
        pageAdapter.notifyDataSetChanged(); //页面刷新
        if (!headerInitialized) {
            setupHeader();
        }
    }

    /**
     * Fills the header with an empty title list and a result of score -1. Its start button enters
     * recite mode only while the controller is in normal mode. The guide is posted so it runs
     * after layout, when the button position is measured; for example a button at x 300 px with 46
     * dp equal to 92 px gives an offset of 208.
     */
    private void setupHeader() {
        ArrayList<String> titles = new ArrayList<>();
        final ReadTextEntity result = createEmptyResult();
        headerBar.setData(titles, result);
        headerBar.refresh();
        headerLayout.setVisibility(View.VISIBLE);
        headerBar.setOnStartButtonClickListener(new LessonHeaderBar.OnStartButtonClickListener() {
            @Override
            public void onStartButtonClick(int index) {
                if (BookPageController.get().getMode() == normalMode) {
                    examButton.setSelected(true);
                    enterReciteMode();
                    refreshMode();
                    examButton.setText("退出\n背诵");
                    headerBar.disableButton(0);
                } else {
                    toast("请先完成当前背诵");
                }
            }
        });
        headerBar.post(new Runnable() {
            @Override
            public void run() {
                int offset = headerBar.getFirstButtonLocation()[0] - DensityUtils.dp2px(CourseReciteBookActivity.this, 46.0F);
                GuideOverlay.showHeaderGuide(CourseReciteBookActivity.this, (ViewGroup) getWindow().getDecorView(), offset);
            }
        });
        headerInitialized = true;
    }

    /**
     * Only the score is set, to -1; all other fields keep their defaults.
     */
    private ReadTextEntity createEmptyResult() {
        ReadTextEntity result = new ReadTextEntity();
        result.score = -1;
        return result;
    }

    //只保留含有当前lesson的页面
    private ArrayList<BookPageEntity> filterPagesWithLesson(ArrayList<BookPageEntity> entityes) {
        ArrayList<BookPageEntity> result = new ArrayList<>();
        for (int i = 0; i < entityes.size(); i++) {
            if (entityes.get(i).click_data == null || entityes.get(i).click_data.isEmpty()) {
                continue;
            }
            for (BookPageDataEntity entity : entityes.get(i).click_data) {
                if (entity.lesson_id == lessonId) {
                    result.add(entityes.get(i));
                    break;
                }
            }
        }
        return result;
    }

    //指令错误时，返回的响应显示
    @Override
    public void onRequestFailure(RequestInfo requestInfo, String content) {
        if (requestInfo.getType() == 108) {
            toast(content);
        } else {
            if (194 == requestInfo.getType()) {
                toast("没有找到课程信息哦！请检查网络重试");
                finish();
            }
            hideLoadingDialog();
        }
    }

    /**
     * Retry asks the loader to refresh, and the outcome comes back through the BookDownloadEvent
     * handler; cancel ends the activity.
     */
    private void showDownloadFailed() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                BookDataLoader.obtain(gradeId, volume, bookType, chapter, 2).refresh();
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
     * Confirming shows the spinner and refreshes the book data; cancelling keeps the pages already
     * shown.
     */
    private void showUpdateDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLoadingDialog();
                BookDataLoader.obtain(gradeId, volume, bookType, chapter, 2).refresh();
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
     * The task is looked up by currentPageId, not taken from the event. Loading moves the progress
     * bar, failure unlocks paging with a toast, and success removes the task and binds the page
     * now shown.
     */
    public void onEventMainThread(DownloadEvent event) { //当前页图片，语音文件下载到缓存路径下
        DownloadTask task = DownloadTask.find(currentPageId);
        if (task.getState().equals(DownloadEvent.DownloadState.LOADING)) {
            LogUtil.debug("loading", "loading" + task.getProgress());
            downloadDialog.setProgress(task.getProgress());
        } else if (task.getState().equals(DownloadEvent.DownloadState.FAILURE)) {
            dismissDownloadProgress();
            DensityUtils.showToast(this, "下载资源失败，请检查您的网络设置");
        } else if (task.getState().equals(DownloadEvent.DownloadState.PAUSE)) {

        } else if (task.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
            DownloadTask.remove(currentPageId);
            downloadDialog.setProgress(100);
            dismissDownloadProgress();
            bindPageView(currentPageView, viewPager.getCurrentItem());
        }
    }

    //加载书本资源信息时的Event
    public void onEventMainThread(BookDownloadEvent event) { //监听书本信息下载情况
        if (event.gradeId != gradeId || event.volume != volume || event.bookType != bookType || event.exerciseType != chapter) {
            return;
        }
        if (event.state.equals(BookDownloadEvent.BookDownloadState.LOADING)) {
            updateLoadingPercent(event.progress);
        } else if (event.state.equals(BookDownloadEvent.BookDownloadState.FAILURE)) {
            dismissLoadingHint(); //初次加载的提示信息
            hideLoadingDialog(); //复用菊花加载对话框
            if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, chapter, 2) != null) {
                pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, chapter, 2);
                onBookPagesReady();
            } else {
                showDownloadFailed();
            }
        } else if (event.state.equals(BookDownloadEvent.BookDownloadState.NO_DATA)) {
            dismissLoadingHint();
            hideLoadingDialog();
            if (BookPageCache.getInstance().queryVersion(gradeId, volume, bookType, chapter, 2) != null) {
                pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, chapter, 2);
                onBookPagesReady();
            } else {
                showCourseNotOpen();
            }
        } else if (event.state.equals(BookDownloadEvent.BookDownloadState.UPDATE)) {
            dismissLoadingHint();
            hideLoadingDialog();
            showUpdateDialog();
        } else if (event.state.equals(BookDownloadEvent.BookDownloadState.SUCCESS)) {
            hideLoadingDialog();
            dismissLoadingHint();
            pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, volume, bookType, chapter, 2);
            if (pageEntities != null) {
                onBookPagesReady();
            } else if (resource.homework_id == 0) {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
            }
        }
    }

    /**
     * The dialog cannot be cancelled; its only button ends the activity.
     */
    private void showCourseNotOpen() {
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

    /**
     * Jumps to the requested page without animation.
     */
    public void onEventMainThread(GoToPageEvent event) {
        int position = event.page;
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Moves to the next page and starts reciting there; on the last page nothing happens.
     */
    public void onEventMainThread(NextPageEvent event) {
        int position = viewPager.getCurrentItem();
        if (position + 1 < pageAdapter.getCount()) {
            viewPager.setCurrentItem(position + 1);
            pageViews.get(position + 1).startRecite();
        }
    }

    // combine all page results to lesson results
    private SparseArray<LessonResultEntity> buildLessonResults() {
        SparseArray<LessonResultEntity> lessonResults = new SparseArray<>();
        for (BookPageDataEntity entity : recordedPages) {
            int lessonId = entity.lesson_id;
            LessonResultEntity lesson = lessonResults.get(lessonId);
            if (lesson == null) {
                lesson = new LessonResultEntity();
                lesson.lesson_id = lessonId;
                lesson.last_score_jsons = "";
                lesson.last_score_urls = "";
                lesson.audio_span_times = "";
                lesson.last_score = 0;
                lessonResults.put(lessonId, lesson);
            }
            lesson.last_score_jsons += entity.last_result_json + "￥";
            lesson.last_score_urls += entity.last_audio_path + "￥";
            lesson.audio_span_times += entity.audio_span_time + "￥";
            lesson.last_score += entity.last_audio_score;
        }

        for (int i = 0; i < lessonResults.size(); i++) {
            LessonResultEntity entity = lessonResults.get(lessonResults.keyAt(i));
            if (entity != null) {
                entity.audio_span_times = entity.audio_span_times.substring(0, entity.audio_span_times.length() - 1);
                entity.last_score_jsons = entity.last_score_jsons.substring(0, entity.last_score_jsons.length() - 1);
                entity.last_score_urls = entity.last_score_urls.substring(0, entity.last_score_urls.length() - 1);
                entity.last_score /= entity.audio_span_times.split("￥").length;
                entity.star = ScoreAdjustUtil.getScoreLevel(entity.last_score / 100f, ScoreAdjustUtil.ModuleType.Recite);
                execute(RequestFactory.create(108, entity,
                        ScoreType.Recite, resource.oral_coefficient), this);
            }
        }
        return lessonResults;
    }

    /**
     * The results must contain an entry for lessonId; the star level comes from that score in
     * hundredths divided by 100. Plain courses show the star dialog, and homework is submitted.
     */
    private void onLessonResultsReady(SparseArray<LessonResultEntity> results) {
        lessonResults = results;
        scores = new ArrayList<>();
        scores.add(results.get(lessonId).last_score);
        starLevel = ScoreAdjustUtil.getScoreLevel(scores.get(0) / 100f, ScoreAdjustUtil.ModuleType.Recite);
        if (resource.homework_id == 0) {
            showScoreDialog();
        } else {
            submitHomework();
        }
    }

    /**
     * Builds parallel arrays in recordedPages order, so index i of durations, audio paths and JSON
     * all describe the same sentence; the timer is paused before reading so the spent time stops
     * at submission.
     */
    private void submitHomework() {
        LessonHomeworkResultEntity entity = new LessonHomeworkResultEntity();
        List<BookPageDataEntity> bookPages = new ArrayList<>(recordedPages);
        entity.audio_span_times = new String[bookPages.size()];
        entity.audio_urls = new String[bookPages.size()];
        entity.result_jsons = new String[bookPages.size()];
        for (int i = 0; i < bookPages.size(); i++) {
            entity.audio_span_times[i] = String.valueOf(bookPages.get(i).audio_span_time);
            entity.audio_urls[i] = bookPages.get(i).last_audio_path;
            entity.result_jsons[i] = bookPages.get(i).last_result_json;
        }
        entity.score = scores.get(0);
        entity.star = starLevel;
        entity.lesson_id = lessonId;
        entity.homework_id = resource.homework_id;
        entity.course_catalog_id = resource.catalog_id;
        entity.course_module_id = resource.module_id;
        entity.course_module_type = resource.source;
        entity.homework_item_type = resource.homework_item_type;
        timer.pause();
        entity.spend_time = timer.getSpendTime();
        showLoadingDialog();
        execute(RequestFactory.create(237, entity), this);
    }

    /**
     * The left button sends request 197 with the lesson result, whose reply leads on to 198; the
     * right button clears the attempt and restarts recite mode from the first page.
     */
    private void showScoreDialog() {
        ScoreStarFragment fragment = ScoreStarFragment.newInstance(starLevel, true, true);
        fragment.setLeftButtonText("继续学习");
        fragment.setRightButtonText("再背一遍");
        fragment.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //继续学习
                executeLoadingCanStop(RequestFactory.create(197, lessonResults.get(lessonId), resource.oral_coefficient,
                        resource.module_id), CourseReciteBookActivity.this);
            }
        });
        fragment.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //再背一遍
                examButton.setSelected(true);
                enterReciteMode();
                refreshMode();
                examButton.setText("退出\n背诵");
                headerBar.disableButton(0);
            }
        });
        fragment.show(CourseReciteBookActivity.this);
    }
}
