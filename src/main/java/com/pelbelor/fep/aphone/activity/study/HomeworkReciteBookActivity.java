/*
 * Shows one textbook page, the one the homework's recite text points to, in a landscape pager; the
 * student recites it sentence by sentence, each recording is scored by a speech evaluator, and the
 * result can be submitted. Start-up reads the intent extras and then loads book pages from the
 * local cache, or waits for BookDataLoader's BookDownloadEvent, before applyLessons narrows them
 * to the exam page. The pager's setPrimaryItem sets currentPage and calls showPage, which fetches
 * any missing image or audio files (reported by DownloadEvent) before setupPage binds the page.
 * After the countdown, each mic click toggles the recorder: raw audio goes to a file per sentence
 * entity, and onStop hands that file to the evaluator. Evaluator callbacks add to scoredPages, and
 * submitIfComplete waits until reciteFinished is set and scoredPages matches recordedPages. It
 * then averages scores per lesson, reports each lesson (request 108) and shows a result dialog
 * whose commit button sends request 111.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.altemex.edu.record.RecordConfig;
import com.altemex.edu.record.RecordError;
import com.altemex.edu.record.RecordListener;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.FeatureSwitch;
import com.pelbelor.fep.aphone.config.ScoreType;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ReciteTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.event.GoToPageEvent;
import com.pelbelor.fep.aphone.event.HomeworkEvent;
import com.pelbelor.fep.aphone.event.NextPageEvent;
import com.pelbelor.fep.aphone.statistics.StatisticsManager;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookMode;
import com.pelbelor.fep.aphone.ui.book.BookPageController;
import com.pelbelor.fep.aphone.ui.book.ReadBookMode;
import com.pelbelor.fep.aphone.ui.book.ReciteMode;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.EmptyViewUtil;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.KeepScreenOn;
import com.pelbelor.fep.aphone.util.LogUtil;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;
import com.pelbelor.fep.aphone.util.SpeechUtils;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;

public class HomeworkReciteBookActivity extends BaseActivity implements RecordListener.Callback, RequestCallback {
    /**
     * Intent extra keys: launch writes every one of them and readIntentExtras reads them back.
     */
    private static final String EXTRA_ENTITY = "entity";
    private static final String EXTRA_HOMEWORK_ID = "homework_id";
    private static final String EXTRA_IS_LAST = "is_last";
    private static final String EXTRA_GRADE_ID = "grade_id";
    private static final String EXTRA_TERM = "term";

    /**
     * Paging is locked while reciting: updateExamMode clears swipeEnabled in recite mode and sets
     * it again when recite mode ends.
     */
    @ViewInject(R.id.vp_container)
    private HackyViewPager  viewPager;

    @ViewInject(R.id.tv_back)
    private TextView backView;

    @ViewInject(R.id.tv_right_exam)
    private TextView rightExamView;

    @ViewInject(R.id.tv_right_retry)
    private TextView retryView;

    @ViewInject(R.id.tv_guide)
    private TextView guideView;

    @ViewInject(R.id.rv_micphone)
    private RecorderVisulizer recorderVisulizer;

    @ViewInject(R.id.tv_right_read)
    private TextView readView;

    /**
     * Its finish listener resets all state for one recitation attempt and only then shows the mic,
     * so recording can only begin after a countdown.
     */
    private CountDownDialog countDownDialog;
    /**
     * Built lazily on the first non-failed result in showResult through initResultDialog, which
     * also fills the button, text and rating fields below.
     */
    private Dialog resultDialog;
    private Button commitButton;
    private Button restartButton;
    private ImageView closeImage;
    private TextView resultText;
    private RatingBar starsBar;
    /**
     * Non-null only while the first-load tip is up; dismissTip clears it, so updateLoadingProgress
     * stops touching a dialog that is gone.
     */
    private ConfirmDialog tipDialog;

    /**
     * Set once getCurrentRegion returns -1 after a scored recording; submitIfComplete does nothing
     * until it is true, and each countdown clears it.
     */
    private boolean reciteFinished;
    /**
     * The pager's primary page, assigned in setPrimaryItem; it stays null until the first page is
     * laid out, which the recite button checks.
     */
    private BookImageClickView currentPage;
    /**
     * Id of the book page whose files are being downloaded; the DownloadEvent handler looks up the
     * download task by this id and ignores the event's own contents.
     */
    private int pendingResourceId;
    /**
     * Set only when a homework id was passed; submit, the exam page mark and the guide mask all
     * depend on it.
     */
    public ReciteTextEntity reciteText;
    private ArrayList<BookPageEntity> bookPages;
    private DownProgressDialog loadingDialog;
    private BookMode pageMode;
    private BookMode defaultPageMode = ReadBookMode.instance();
    private BookPagerAdapter pagerAdapter;
    /**
     * Maps pager position to its inflated page view; filled in createPageView and emptied in
     * destroyItem, and read by NextPageEvent and releasePageViews.
     */
    private HashMap<Integer, BookImageClickView> pageViews = new HashMap<Integer, BookImageClickView>();
    private int homeworkId;
    /**
     * Id of the single page filterExamPage keeps; it stays 0 when no homework id arrives in the
     * intent.
     */
    private int examPageId = 0;
    /**
     * Grade and term default to the logged-in user's values and are replaced by the intent extras
     * in readIntentExtras when those are present.
     */
    private int gradeId = OwnApplicationLike.getUserInfo().grade_id;
    private int term = OwnApplicationLike.getUserInfo().volume;

    /**
     * Filled in showResult with the recite text's id and score, then sent as the body of request
     * 111 when the commit button is pressed.
     */
    private ArrayList<Integer> resultIds;
    private ArrayList<Integer> resultScores;
    private int bookType = 1;
    private AudioPlayer audioPlayer;
    /**
     * 1-based sentence number shown in the guide text; it is reset to 1 by the countdown and
     * replaced with getCurrentRegion after each scored recording.
     */
    private int currentSentenceIndex = 1;
    private boolean guideShown = false;

    private int lastFlag = 0; // 是否最后一页标志
    /**
     * Every sentence entity a recording was started for, kept in insertion order; recording the
     * same entity again does not add a second entry, so the count stays comparable with
     * scoredPages.
     */
    private Set<BookPageDataEntity> recordedPages = new LinkedHashSet<>();
    /**
     * Entities whose scoring ended, by success or by error alike; it is a synchronized set because
     * evaluator callbacks add to it while runnables on the UI thread read its size.
     */
    private Set<BookPageDataEntity> scoredPages = Collections
            .synchronizedSet(new HashSet<BookPageDataEntity>());
    private boolean isLast = false;
    /**
     * Set by any evaluator error in the attempt; showResult then offers a new recitation instead
     * of showing the score.
     */
    private boolean scoreFailed = false;
    private boolean dataReady = false;
    /**
     * False when the stop came from retry, pause or destroy; onStop then neither scores the audio
     * nor moves on to the next sentence.
     */
    private boolean continueRecording = true;
    /**
     * Non-null only while recording; toggleRecording uses that to choose between starting and
     * stopping, and onStop and onError clear it.
     */
    com.altemex.edu.record.AudioRecorder recorder;
    /**
     * onVolume compares the time elapsed since recordStartTime with recordTimeLimit and stops the
     * recording automatically once the limit is passed.
     */
    private long recordStartTime;
    private int recordTimeLimit;

    /**
     * Opened lazily on the first audio buffer of a recording and closed in onStop or onError, so
     * each recording writes to its own stream.
     */
    private FileOutputStream audioOutput;

    /**
     * Builds an evaluator callback bound to one sentence entity; both outcomes write the entity's
     * result fields, add it to scoredPages and then try to finish the attempt.
     */
    private SpeechEvaluator.Callback scoreListener(final BookPageDataEntity entity) { return new SpeechEvaluator.Callback() {
        @Override
        public void onSuccess(SpeechEvaluator engine, SpeechEvaluator.EvalRequest request, SpeechEvaluator.EvalResult evalResult) {
            // The raw JSON and audio path are stored on the entity for collectLessonResults, which
            // joins them per lesson later.
            String json = evalResult.json, path = request.audioPath;
            PCResult result = new PCResult();
            // When parsing throws, the default-constructed PCResult built just above stays in
            // place and its lines are checked instead.
            try {
                result = JsonHp.getGson().fromJson(json, PCResult.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            entity.last_result_json = json;
            entity.last_audio_path = path;
            // Reset before summing, because the same entity may carry a score from an earlier
            // attempt or an earlier recording of the sentence.
            entity.last_audio_score = 0;
            if (result.lines != null && !result.lines.isEmpty()) {
                for (int i = 0; i < result.lines.size(); i++) {
                    // Each line score (0..100) is scaled to hundredths and averaged over the
                    // lines; lines scoring 80 and 60 give (8000 + 6000) / 2 = 7000.
                    entity.last_audio_score += result.lines.get(i).score * 100.0;
                }
                // Division only runs when lines holds at least one line; with none the page scores 0.
                entity.last_audio_score /= result.lines.size();
            }
            // The entity must be added before submitIfComplete runs so that the size comparison
            // can come out equal.
            scoredPages.add(entity);
            
            submitIfComplete();
        }

        @Override
        public void onError(SpeechEvaluator engine, SpeechEvaluator.EvalRequest request, EvalError error) {
            // An error still counts the entity as scored, with empty strings and a score of 0, so
            // completion is not blocked; scoreFailed then makes showResult ask for a new
            // recitation.
            entity.last_result_json = "";
            entity.last_audio_path = "";
            entity.last_audio_score = 0;
            scoredPages.add(entity);
            scoreFailed = true;
            submitIfComplete();
        }
    };}

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Forces landscape and full screen, then registers for the onEventMainThread handlers;
        // onDestroy unregisters them.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        EventBus.getDefault().register(this);

        setContentView(R.layout.homework_book_activity);
        // Injection fills the @ViewInject fields, and it must run before initComponentEvent, which
        // uses them at once.
        ViewUtils.inject(this);
        initComponentEvent();
        // This runs after initComponentEvent because the book load below uses the gradeId, term
        // and examPageId that readIntentExtras sets.
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        // The guide text stays hidden until a countdown finishes.
        guideView.setVisibility(View.GONE);

        setupRecorderView();
        setupCountDownDialog();

        // The intent extras are read before the adapter is attached; getCount returns 0 until
        // bookPages is set, so nothing is instantiated yet.
        readIntentExtras();

        pagerAdapter = new BookPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        bindClickListeners();
    }

    private void bindClickListeners() {
        backView.setOnClickListener(this);
        rightExamView.setOnClickListener(this);
        retryView.setOnClickListener(this);
        recorderVisulizer.setOnClickListener(this);
        readView.setOnClickListener(this);

    }

    @Override
    public void initComponentValue() {
        // The screen is kept on for the whole session and released in onDestroy.
        KeepScreenOn.getInstance().setKeepOn(true);
        // With this switch on, page audio is played through the shared AudioPlayer, and
        // collectMissingResources also downloads the audio files of click regions.
        if (FeatureSwitch.isEnabled("ZHL_DIANDU_BOOK")) {
            defaultPageMode = ReadBookMode.instance();
            audioPlayer = AudioPlayer.getInstance();
        }

        pageMode = defaultPageMode;

        // The page controller starts in the default reading mode, and updateExamMode switches it
        // when the student enters or leaves recitation.
        BookPageController.get().setMode(pageMode);

        // No cached version means this is the first load: a tip with a progress percentage is
        // shown, and the pages arrive later through BookDownloadEvent. Otherwise the local pages
        // are used at once, with a background refresh started when needsRefresh says so.
        if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType, 0, 2) == null) {
            dataReady = false;
            showLoadingTip();
            BookDataLoader.obtain(gradeId, term, bookType, 0, 2).load();
        } else {
            if (BookDataLoader.needsRefresh(gradeId, term, bookType, 0, 2)) {
                BookDataLoader.obtain(gradeId, term, bookType, 0, 2).load();
            }

            bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, term, bookType, 0, 2);
            // An empty or missing page list means the course has no resources, so the activity
            // closes.
            if (bookPages == null || bookPages.size() == 0) {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
            } else {
                applyLessons();
            }
        }

    }

    /**
     * The tip dialog is built once per showing; its button swaps the tip for the loading dialog
     * while dataReady is still false.
     */
    private void showLoadingTip() {
        if (tipDialog == null) {
            tipDialog = new ConfirmDialog(this);
            tipDialog.setPositiveButton("知道了", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTip();
                    if (!dataReady) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingDialog();
                            }
                        });
                    }
                }
            });
            // The message starts at 0%, and updateLoadingProgress rewrites it as LOADING events
            // arrive.
            Spanned message = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下" + "<br/>已经加载了<font color='#FF6C00'>0%</font>的数据");
            tipDialog.setMessage(message);
        }
        tipDialog.show();
    }

    private void dismissTip() {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    /**
     * Rewrites the tip with the new percentage in orange; a progress of 45 shows "45%". It does
     * nothing once the tip has been dismissed.
     */
    private void updateLoadingProgress(int progress) {
        if (tipDialog != null) {
            Spanned message = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下" + "<br/>已经加载了<font color='#FF6C00'>" + progress + "%</font>的数据");
            tipDialog.setMessage(message);
        }
    }

    /**
     * homeworkId is -1 when no homework id was passed. When a homework id is present, the entity
     * extra must be present too, because its page_id is read without a null check; the exam button
     * is then shown and the read button hidden.
     */
    private void readIntentExtras() {
        homeworkId = getIntent().getIntExtra(EXTRA_HOMEWORK_ID, -1);
        gradeId = getIntent().getIntExtra(EXTRA_GRADE_ID, gradeId);
        term = getIntent().getIntExtra(EXTRA_TERM, term);
        isLast = getIntent().getBooleanExtra(EXTRA_IS_LAST, false);

        if (isLast) {
            lastFlag = 1;
        }
        if (homeworkId != -1) {
            reciteText = (ReciteTextEntity) getIntent().getSerializableExtra(EXTRA_ENTITY);
            examPageId = reciteText.page_id;
            rightExamView.setVisibility(View.VISIBLE);
            readView.setVisibility(View.GONE);
        }
        // The retry button stays hidden until a countdown finishes.
        retryView.setVisibility(View.GONE);
    }

    /**
     * Styles the mic button as an orange clockwise progress ring and hides it until a recitation
     * countdown ends.
     */
    private void setupRecorderView() {
        recorderVisulizer.setBackgroudnResource(R.drawable.bg_mic_orange2);
        recorderVisulizer.setmProgressLineWidthDP(2);
        recorderVisulizer.setIntervalDP(3);
        recorderVisulizer.setProgressClockwise(true);
        recorderVisulizer.setmProgressColor(getResources().getColor(R.color.common_txt_orange));
        recorderVisulizer.setVisibility(View.GONE);
    }

    /**
     * The countdown's end starts a fresh attempt: earlier recordings are deleted, both entity sets
     * and both flags are cleared, the sentence index goes back to 1, and the mic and guide are
     * shown.
     */
    private void setupCountDownDialog() {
        countDownDialog = new CountDownDialog(
                this,
                R.style.FullScreenTimeCountDownDialog,
                R.drawable.bg_time_count_green_shape
        );
        CountDownDialog.CountDownListener listener = new CountDownDialog.CountDownListener() {
            @Override
            public void onCountDownFinish() {
                retryView.setVisibility(View.VISIBLE);
                guideView.setVisibility(View.VISIBLE);
                recorderVisulizer.setProgress(0);
                recorderVisulizer.setVisibility(View.VISIBLE);
                guideView.setText("点击开始第1句录音");
                FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
                scoredPages.clear();
                recordedPages.clear();
                reciteFinished = false;
                scoreFailed = false;
                currentSentenceIndex = 1;
                EmptyViewUtil.showGuideMask(HomeworkReciteBookActivity.this, (ViewGroup) getWindow().getDecorView());
            }
        };
        countDownDialog.setListener(listener);
    }

    /**
     * The result dialog cannot be cancelled by a touch or the back key, so the student must leave
     * it through close, restart or commit, all of which onClick handles.
     */
    private void initResultDialog() {
        resultDialog = new Dialog(this, R.style.TalkPauseDialog);
        resultDialog.setContentView(R.layout.read_exam_result_dialog);
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.setCancelable(false);
        commitButton = (Button)resultDialog.findViewById(R.id.bt_commit);
        restartButton = (Button) resultDialog.findViewById(R.id.bt_restart);
        closeImage = (ImageView) resultDialog.findViewById(R.id.iv_close);
        resultText = (TextView) resultDialog.findViewById(R.id.tv_exam_result);
        starsBar = (RatingBar) resultDialog.findViewById(R.id.rb_exam_stars);

        commitButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        closeImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A single handler serves the toolbar, the mic and the result dialog buttons, told apart
        // by view id.
        switch (v.getId()) {
            case R.id.tv_back:
                guideView.setVisibility(View.GONE);
                recorderVisulizer.setVisibility(View.GONE);
                finish();
                break;

            case R.id.iv_close:
                resultDialog.dismiss();
                resetReciteUi();
                break;
            case R.id.tv_right_exam:
                // if_finished becomes 1 after a successful submit in onRequestSuccess; from then
                // on this button only shows a notice.
                if (reciteText.if_finished == 0) {

                    // Before the pages have loaded there is no current page, and nothing to recite yet.
                    if (currentPage != null && currentPage.hasRecitableText()) {
                        // The button's selected state is the recite-mode flag: selecting it starts
                        // a countdown and locks the page, and deselecting it restores reading
                        // mode.
                        rightExamView.setSelected(!rightExamView.isSelected());
                        if (rightExamView.isSelected()) {
                            startCountDown();
                            updateExamMode();
                            rightExamView.setText("退出\n背诵");
                        } else {
                            countDownDialog.dismiss();
                            resetReciteUi();
                        }
                    } else {
                        DensityUtils.showToast(this, "本页面没有背诵的课文哦！");
                    }
                } else {
                    final ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.setMessage("作业已经交了哦，不能改啦！");
                    dialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                break;
            case R.id.tv_right_retry:
                // Stopping with false means a recording in progress is neither scored nor counted
                // as progress before the countdown starts again.
                stopRecording(false);
                if (rightExamView.isSelected()) {
                    guideView.setVisibility(View.GONE);
                    recorderVisulizer.setVisibility(View.GONE);
                    startCountDown();
                    updateExamMode();
                }
                break;
            case R.id.rv_micphone:
                toggleRecording();
                break;
            case R.id.bt_commit:
                // Request 111 submits the homework; onRequestSuccess marks the recite text
                // finished and resets the UI.
                execute(RequestFactory.create(111, homeworkId, resultIds, resultScores, lastFlag), this);
                break;
            case R.id.bt_restart:
                resultDialog.dismiss();
                // The exam button is still selected here, so updateExamMode keeps recite mode
                // before the new countdown.
                updateExamMode();
                startCountDown();
                break;
        }
    }

    /**
     * The selected state is cleared before updateExamMode, so that call restores the default page
     * mode and enables swiping again.
     */
    private void resetReciteUi() {
        guideView.setVisibility(View.GONE);
        recorderVisulizer.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        rightExamView.setText("背诵\n课文");
        rightExamView.setSelected(false);
        updateExamMode();
    }

    /**
     * Whether recorder is null decides the action: a second click stops the recording with
     * continueRecording true, so the sentence is scored.
     */
    private void toggleRecording() {
        if (recorder == null) {
            startRecording();
        } else {
            stopRecording(true);
        }
    }

    /**
     * Does nothing when the current page has no current sentence. Otherwise the entity goes into
     * recordedPages before any audio exists, and submitIfComplete waits for scoredPages to reach
     * the same size.
     */
    private void startRecording() {
        BookPageDataEntity entity = currentPage.getCurrentBoookEntity();
        if (entity != null) {
            recordedPages.add(entity);
            // The recorder reports through this activity's RecordListener.Callback methods:
            // onStart, onAudioData, onVolume, onStop and onError.
            recorder = com.altemex.edu.record.RecorderFactory.create(this, SpeechUtils.getRecordConfig(), this);

            recordStartTime = System.currentTimeMillis();
            continueRecording = true;
            guideView.setText("点击按钮，结束录音");
        }
    }

    /**
     * cont is stored for onStop to read. With no recorder only the flag changes, and an exception
     * from stop is printed and otherwise ignored.
     */
    private void stopRecording(boolean cont) {
        continueRecording = cont;
        try {
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCountDown() {
        countDownDialog.show();
    }

    /**
     * Recite mode switches the controller to ReciteMode and turns swiping off so the student stays
     * on the page; otherwise the default mode and swiping come back.
     */
    private void updateExamMode() {
        if (rightExamView.isSelected()) {
            BookPageController.get().setMode(ReciteMode.instance());
            viewPager.swipeEnabled = false;
        } else {
            viewPager.swipeEnabled = true;
            BookPageController.get().setMode(defaultPageMode);
        }
    }

    /**
     * Calls release on every page view the pager has instantiated and not yet destroyed; views
     * stay in the map.
     */
    private void releasePageViews() {
        Iterator<Integer> iterator = pageViews.keySet().iterator();
        while (iterator.hasNext()) {
            Integer position = iterator.next();
            BookImageClickView pageView = pageViews.get(position);
            if (pageView != null) {
                pageView.release();
            }
        }
    }

    @Override
    protected void onResume() {
        // Coming back during recitation, the guide shows the sentence the student is on.
        if (BookPageController.get().getMode() instanceof ReciteMode) {
            guideView.setText("点击开始第" + currentSentenceIndex + "句录音");
        }
        super.onResume();
        StatisticsManager.record(1, homeworkId);
    }

    @Override
    public void onPause() {
        // In recite mode the page views are released; otherwise any recording is stopped without
        // scoring and the volume display is reset.
        if (BookPageController.get().getMode() instanceof ReciteMode) {
            releasePageViews();
        } else {
            stopRecording(false);
            recorderVisulizer.resetVolume();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Recording is stopped with false so that a late onStop does not start scoring while the
        // activity is going away.
        KeepScreenOn.getInstance().setKeepOn(false);
        releasePageViews();
        stopRecording(false);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Starts this activity with every extra it reads; entity must be non-null whenever homeworkId
     * is not -1.
     */
    public static void launch(Context context, ReciteTextEntity entity, int homeworkId, boolean isLast, int gradeId, int term) {
        Intent intent = new Intent(context, HomeworkReciteBookActivity.class);
        intent.putExtra(EXTRA_ENTITY, entity);
        intent.putExtra(EXTRA_HOMEWORK_ID, homeworkId);
        intent.putExtra(EXTRA_IS_LAST, isLast);
        intent.putExtra(EXTRA_GRADE_ID, gradeId);
        intent.putExtra(EXTRA_TERM, term);
        context.startActivity(intent);
    }

    /**
     * Binds the page at once when all its files are on disk. Otherwise it shows download progress
     * and records the page id, and the DownloadEvent handler calls setupPage when the download
     * succeeds.
     */
    public void showPage(BookImageClickView view, int position) {
        ArrayList<ResourceFileEn> filtered = collectMissingResources(position);
        if (filtered.size() == 0) {
            setupPage(view, position);
        } else {
            showDownloadProgress();
            pendingResourceId = bookPages.get(position).id;
            DownloadCacheHelper.get(pendingResourceId).download(filtered, this);
        }
    }

    /**
     * Binds the page data and player and registers the view with the page controller. The "init"
     * tag marks the view as set up so setPrimaryItem does not call showPage for it again.
     */
    private void setupPage(BookImageClickView view, int position) {
        view.setBookPage(bookPages.get(position));
        if (audioPlayer != null) {
            view.setMediaPlayerController(audioPlayer);
        }
        BookPageController.get().addView(view);
        view.setTag("init");

        // Only the exam page gets the lesson mark, and only when a recite text was passed.
        if (examPageId == bookPages.get(position).id && reciteText != null) {
            view.setExamLession(reciteText.id);
        }

        if (reciteText != null) {
            // guideShown limits the guide mask to the first page set up in this activity.
            if (!guideShown) {
                EmptyViewUtil.showGuideMaskOnce(this, (ViewGroup) getWindow().getDecorView());
            }
            guideShown = true;
        }
    }

    /**
     * Lists the files the page still needs. A missing page image adds one type-1 lookup; with the
     * audio switch on, every click region whose audio file is absent is looked up as type 2. For
     * example, with the image present and 2 of 5 audio files missing, the list holds whatever the
     * DAO returns for those 2 ids.
     */
    private ArrayList<ResourceFileEn> collectMissingResources(int index) {
        ArrayList<ResourceFileEn> resources = new ArrayList<ResourceFileEn>();
        BookPageEntity entity = bookPages.get(index);
        String image_path = AppConfig.getImagePath(entity.image);
        File file = new File(image_path);
        if (!file.exists()) {
            resources.add(ResourceFileDao.getInstance().findOne(entity.image, 1));
        }
        if (FeatureSwitch.isEnabled("ZHL_DIANDU_BOOK")) {
            ArrayList<Long> audio_ids = new ArrayList<Long>();
            for (int i = 0; i < entity.click_data.size(); i++) {
                BookPageDataEntity data = entity.click_data.get(i);
                String audio_path = AppConfig.getAudioPath(data.audio_id);
                File audio_file = new File(audio_path);
                if (!audio_file.exists()) {
                    audio_ids.add(data.audio_id);
                }
            }
            if (audio_ids.size() != 0) {
                ArrayList<ResourceFileEn> resources_audio = ResourceFileDao.getInstance().findList(
                        audio_ids, 2);
                if (resources_audio != null) {
                    resources.addAll(resources_audio);
                }
            }
        }

        return resources;
    }

    /**
     * The loading dialog is created once and reused, and dismissed before being shown again.
     * Paging scroll is turned off while it is up.
     */
    private void showDownloadProgress() {
        if (loadingDialog == null) {
            loadingDialog = DownProgressDialog.create();
        } else {
            loadingDialog.dismiss();
        }
        loadingDialog.show(this);
        viewPager.setPagingScroll(false);
    }

    private void hideDownloadProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Only request 111 is handled on success: the recite text is marked finished and a
     * HomeworkEvent is posted so that listeners elsewhere see the new state.
     */
    @Override
    public void onRequestSuccess(RequestInfo request, RequestResponse response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case 111:
                    if (reciteText != null) {
                        reciteText.if_finished = 1;
                        EventBus.getDefault().post(new HomeworkEvent(HomeworkEvent.Type.Homework_recite, homeworkId, reciteText));
                    }
                    toast("作业已经成功提交！");
                    resultDialog.dismiss();
                    hideLoadingDialog();
                    resetReciteUi();
                    break;
            }
        } else {
            // A response that arrived but reports failure shows the server's message for any
            // request type.
            toast(response.getMessage());
            hideLoadingDialog();
            dismissTip();
        }
    }

    /**
     * Narrows the pages to the exam page and refreshes the adapter. When no page matches, the
     * activity shows a toast and finishes.
     */
    private void applyLessons() {
        bookPages = filterExamPage(bookPages);
        if (bookPages.size() == 0) {
            toast("没有找的课文哦！");
            finish();
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps only the first page whose id equals examPageId, so the result holds 0 or 1 pages; ids
     * [3, 7, 9] with examPageId 7 give [7].
     */
    private ArrayList<BookPageEntity> filterExamPage(ArrayList<BookPageEntity> pages) {
        ArrayList<BookPageEntity> entities = new ArrayList<BookPageEntity>();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).id == examPageId) {
                entities.add(pages.get(i));
                break;
            }
        }
        return entities;
    }

    /**
     * Request 108 is the per-lesson score report that collectLessonResults sends once for each
     * lesson.
     */
    @Override
    public void onRequestFailure(RequestInfo request, String msg) {
        // 背诵成绩上报(108)失败时不提示
        if (request.getType() != 108) {
            toast(msg);
            hideLoadingDialog();
        }
    }

    /**
     * Not cancellable: retry starts a full refresh whose outcome comes back as BookDownloadEvent,
     * and cancel closes the activity.
     */
    private void showDownloadError() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BookDataLoader.obtain(gradeId, term, bookType, 0, 2).refresh();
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

    /**
     * Accepting shows the loading dialog and refreshes the book; declining keeps the cached pages
     * already in use.
     */
    private void showUpdateDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLoadingDialog();
                BookDataLoader.obtain(gradeId, term, bookType, 0, 2).refresh();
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
     * Every download event is answered by checking the task for pendingResourceId. LOADING updates
     * progress, FAILURE hides the dialog and shows a toast, PAUSE is ignored, and SUCCESS removes
     * the task and binds the current page.
     */
    public void onEventMainThread(DownloadEvent event) {
        DownloadTask task = DownloadTask.find(pendingResourceId);
        if (task.getState().equals(DownloadEvent.DownloadState.LOADING)) {
            LogUtil.debug("loading", "loading" + task.getProgress());
            loadingDialog.setProgress(task.getProgress());
        } else if (task.getState().equals(DownloadEvent.DownloadState.FAILURE)) {
            hideDownloadProgress();
            DensityUtils.showToast(this, "下载资源失败，请检查您的网络设置");
        } else if (task.getState().equals(DownloadEvent.DownloadState.PAUSE)) {

        } else {
            if (task.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
                DownloadTask.remove(pendingResourceId);
                loadingDialog.setProgress(100);
                hideDownloadProgress();
                // The page set up here is the pager's current item, which is the page showPage was
                // called for.
                setupPage(currentPage, viewPager.getCurrentItem());
            }
        }
    }

    /**
     * Only events for this grade, term and book type are used. A failure falls back to the cached
     * version when one exists and shows a retry dialog otherwise; UPDATE asks before refreshing;
     * SUCCESS reloads the pages from the DAO.
     */
    public void onEventMainThread(BookDownloadEvent event) {
        if (event.gradeId == this.gradeId && event.volume == this.term && event.bookType == this.bookType) {
            if (event.state.equals(BookDownloadEvent.BookDownloadState.LOADING)) {
                updateLoadingProgress(event.progress);
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.FAILURE)) {
                dismissTip();
                hideLoadingDialog();
                if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType, 0, 2) != null) {
                    bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(
                            gradeId, term, bookType, 0, 2);
                    applyLessons();
                } else {
                    showDownloadError();
                }
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.UPDATE)) {
                dismissTip();
                hideLoadingDialog();
                showUpdateDialog();
            } else if (event.state.equals(BookDownloadEvent.BookDownloadState.SUCCESS)) {
                hideLoadingDialog();
                dismissTip();

                bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, term, bookType, 0, 2);
                if (bookPages != null) {
                    applyLessons();
                } else {
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            }
        }
    }

    public void onEventMainThread(GoToPageEvent event) {
        viewPager.setCurrentItem(event.page, false);
    }

    /**
     * Moves to the next page when one exists and plays all of its audio; pageViews must already
     * hold that page, which ViewPager creates ahead of time as a neighbour of the current page.
     */
    public void onEventMainThread(NextPageEvent event) {
        int currentIndex = viewPager.getCurrentItem();
        if (currentIndex + 1 < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(currentIndex + 1);
            pageViews.get(currentIndex + 1).readAll();
        }
    }

    //------------------------recorder start
    @Override
    public void onAudioData(RecordListener source, byte[] buffer, byte[] extra) {
        // The first buffer opens a file named after the current sentence entity's id, and every
        // buffer is appended to it whole; write errors are printed and the remaining buffers are
        // still attempted.
        try {
            if (audioOutput == null) {
                audioOutput = new FileOutputStream(getAudioFile(currentPage.getCurrentBoookEntity().id));
            }
            audioOutput.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(RecordListener source, RecordError error) {
        // The partial file is closed and the recorder cleared so that the next mic click starts a
        // new recording; UI changes are posted to the main thread.
        closeAudioOutput();
        recorder = null;
        recorderVisulizer.setVolume(0);
        // Error codes -1001 and -1002 open the course lock dialog, and every other code shows a
        // generic failure toast; both keep the same sentence number.
        if (error.code == -1001 || error.code == -1002) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CourseLockDialog.show(HomeworkReciteBookActivity.this);
                    guideView.setText("点击开始第" + currentSentenceIndex + "句录音");
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast("录音失败，请重试");
                    guideView.setText("点击开始第" + currentSentenceIndex + "句录音");
                }
            });
        }
    }

    /**
     * Clears the field after closing, so the next recording's first buffer opens a new stream.
     */
    private void closeAudioOutput() {
        if (audioOutput != null) {
            try {
                audioOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            audioOutput = null;
        }
    }

    @Override
    public void onStart(RecordListener source, int sampleRate) {
        // The timer restarts when audio really begins, and the time limit comes from SpeechUtils
        // for the current sentence's text.
        recordStartTime = System.currentTimeMillis();
        recordTimeLimit = SpeechUtils.getMaxRecordTime(currentPage.getCurrentBoookEntity().english_text);
    }

    @Override
    public void onStop(RecordListener source, int durationMs) {
        // Duration is measured here with the wall clock from recordStartTime rather than taken
        // from durationMs, and stored on the entity for upload.
        recorder = null;
        recorderVisulizer.setVolume(0);
        final BookPageDataEntity entity = currentPage.getCurrentBoookEntity();
        entity.audio_span_time = (int) (System.currentTimeMillis() - recordStartTime);
        closeAudioOutput();
        // Recordings under one second are rejected with a toast and not sent for scoring; the
        // entity stays in recordedPages.
        if (entity.audio_span_time < 1000) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DensityUtils.showToast(HomeworkReciteBookActivity.this, "时间太短，请重新背诵");
                    guideView.setText("点击开始第" + currentSentenceIndex + "句录音");
                }
            });

        } else {
            StatisticsManager.record(2, entity.id);
            // Only a stop made by the mic click or the time limit moves the attempt forward and
            // sends the audio for scoring.
            if (continueRecording) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getCurrentRegion gives the next sentence number, or -1 when the page has
                        // no more; at -1 the attempt is finished, and either the loading dialog
                        // waits for the scores still out or submitIfComplete runs at once.
                        currentSentenceIndex = currentPage.getCurrentRegion();
                        if (currentSentenceIndex != -1) {
                            guideView.setText("点击开始第" + currentSentenceIndex + "句录音");
                        } else {
                            reciteFinished = true;
                            guideView.setText("背诵完成");
                            recorderVisulizer.setVisibility(View.GONE);
                            guideView.setVisibility(View.GONE);
                            if (recordedPages.size() > scoredPages.size()) {
                                showLoadingDialog("正在打分");
                            } else {
                                submitIfComplete();
                            }
                        }
                    }
                });
                // Scoring is started on this thread while the UI update is posted, so a fast reply
                // may arrive before reciteFinished is set; then the UI update calls submitIfComplete
                // itself.
                SpeechEvaluator.getInstance().evaluate(
                        new SpeechEvaluator.EvalRequest(SpeechUtils.formatText(entity.english_text, ""), getAudioFile(entity.id).getAbsolutePath(),
                                new RecordConfig().sampleRate, OwnApplicationLike.getUserId(), ScoreAdjustUtil.getOralTestRatio()),
                        scoreListener(entity));
            }
        }
    }

    @Override
    public void onVolume(RecordListener source, int volume) {
        // Once elapsed time passes the limit, the stop is treated like a user click; with a limit
        // of 8000 ms, a volume report at 8001 ms stops and scores the sentence.
        recorderVisulizer.setVolume(volume);
        if (System.currentTimeMillis() - recordStartTime > recordTimeLimit) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopRecording(true);
                }
            });
        }
    }

    /**
     * Reached from evaluator callbacks and from the UI runnable in onStop; only the call that
     * finds the attempt finished and every recorded entity scored continues. It then deletes this
     * attempt's audio files and shows the results.
     */
    private void submitIfComplete() {
        if (reciteFinished && scoredPages.size() == recordedPages.size()) {
            FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            SparseArray<LessonResultEntity> lessonResults = collectLessonResults();
            showResult(lessonResults);
        }
    }

    /**
     * Groups the recorded entities by lesson_id, joining JSON, audio paths and durations with "￥"
     * and summing the scores. The trailing separator is then cut off, each lesson's score is
     * averaged, its star level is computed, and the lesson is reported with request 108.
     */
    private SparseArray<LessonResultEntity> collectLessonResults() {
        SparseArray<LessonResultEntity> result = new SparseArray<>();
        for (BookPageDataEntity entity : recordedPages) {
            int id = entity.lesson_id;
            LessonResultEntity item = result.get(id);
            if (item == null) {
                item = new LessonResultEntity();
                item.lesson_id = id;
                item.last_score_jsons = "";
                item.last_score_urls = "";
                item.audio_span_times = "";
                item.last_score = 0;

                result.put(id, item);
            }
            item.last_score_jsons += entity.last_result_json + "￥";
            item.last_score_urls += entity.last_audio_path + "￥";
            item.audio_span_times += entity.audio_span_time + "￥";
            item.last_score += entity.last_audio_score;
        }
        for (int i = 0; i < result.size(); i++) {
            int id = result.keyAt(i);
            LessonResultEntity entity = result.get(id);
            if (entity != null) {
                entity.audio_span_times = entity.audio_span_times.substring(0, entity.audio_span_times.length() - 1);
                entity.last_score_jsons = entity.last_score_jsons.substring(0, entity.last_score_jsons.length() - 1);
                entity.last_score_urls = entity.last_score_urls.substring(0, entity.last_score_urls.length() - 1);
                // Durations are plain numbers and never contain the separator, so the split count
                // equals the number of entities in the lesson; two entities scoring 7000 and 9000
                // average to 8000, and the star level is computed from 80.0.
                entity.last_score /= entity.audio_span_times.split("￥").length;
                entity.star = ScoreAdjustUtil.getScoreLevel(entity.last_score/100.0f, ScoreAdjustUtil.ModuleType.Recite);
                execute(RequestFactory.create(108, entity, ScoreType.Recite, (int)(100*ScoreAdjustUtil.getOralTestRatio())), this);
            }
        }

        return result;
    }

    /**
     * After any scoring error, the dialog's cancel button leaves recite mode and its confirm
     * button starts a new countdown. Otherwise the score for the recite text's id is read from
     * results, which are keyed by lesson id, so the recorded entities' lesson_id must match that
     * id.
     */
    private void showResult(SparseArray<LessonResultEntity> results) {
        resultIds = new ArrayList<>();
        resultScores = new ArrayList<>();
        if (scoreFailed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ConfirmDialog dialog = new ConfirmDialog(HomeworkReciteBookActivity.this);
                    dialog.setMessage("打分失败,请检查您的网络，并重新背诵");
                    dialog.setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            countDownDialog.dismiss();
                            resetReciteUi();
                        }
                    });
                    dialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            guideView.setVisibility(View.GONE);
                            recorderVisulizer.setVisibility(View.GONE);
                            startCountDown();
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            resultIds.add(reciteText.id);
            resultScores.add(results.get(reciteText.id).last_score);
            // Scores are in hundredths, so 8000 becomes 80.0 for the level lookup; a level of 1 or
            // more counts as a pass and shows the commit button.
            final int star = ScoreAdjustUtil.getScoreLevel(resultScores.get(0) / 100.0f, ScoreAdjustUtil.ModuleType.Recite);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultDialog == null) {
                        initResultDialog();
                    }
                    resultDialog.show();
                    starsBar.setRating(star);
                    if (star >= 1) {
                        resultText.setText("合格");
                        commitButton.setVisibility(View.VISIBLE);
                    } else {
                        resultText.setText("不合格");
                        commitButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Creates the recording directory and file when they are missing. The same entity id always
     * maps to the same file, so onStop passes the evaluator the file that onAudioData wrote.
     */
    private File getAudioFile(int id) {
        File dir = new File(AppConfig.getAudioRecordDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(AppConfig.getAudioRecordDir(), String.valueOf(id));
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }
    //------------------------recorder end

    //------------------------------pagerAdapter start
    private class BookPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count follows bookPages, which after applyLessons holds at most one page; it is
            // 0 before any pages are loaded.
            return bookPages != null ? bookPages.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "页头信息";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the view is also the key object.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            // The inherited behaviour reports every page as unchanged, so notifyDataSetChanged
            // adds pages but does not rebuild ones already shown.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        /**
         * A page whose files are all present is bound at once. Otherwise its tag stays null and
         * binding waits for setPrimaryItem, which calls showPage to start the download.
         */
        public View createPageView(ViewGroup container, int position) {
            BookImageClickView bookImageClickView = (BookImageClickView) View.inflate(
                    HomeworkReciteBookActivity.this, R.layout.read_book_pager_item, null);
            container.addView(bookImageClickView);
            ArrayList<ResourceFileEn> filtered = collectMissingResources(position);
            if (filtered.size() == 0) {
                setupPage(bookImageClickView, position);
            }
            pageViews.put(position, bookImageClickView);

            return bookImageClickView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view from pageViews and from the controller keeps both in step with the
            // views the pager holds.
            container.removeView((View) object);
            if (object instanceof BookImageClickView) {
                pageViews.remove(position);
                BookPageController.get().removeView((BookImageClickView) object);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, final int position, Object object) {
            // Work is done only when the primary page changes; a page whose tag is still null has
            // not been set up yet, so showPage binds it or downloads its files first.
            if (currentPage == null || !currentPage.equals(object)) {
                if (object instanceof BookImageClickView) {
                    currentPage = (BookImageClickView) object;
                    BookPageController.get().setCurrentView((BookImageClickView) object);
                    if (currentPage.getTag() == null) {
                        showPage(currentPage, position);
                    }
                }
            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
