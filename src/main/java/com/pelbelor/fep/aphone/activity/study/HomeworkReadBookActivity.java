/*
 * Shows one textbook page for a homework reading assignment in a landscape, full-screen activity,
 * records the student reading its sentences one by one, and scores each recording with a speech
 * evaluator. Page data comes from the local book cache, or from a BookDataLoader download whose
 * progress and outcome arrive as BookDownloadEvent. It is then narrowed to the page named by
 * readText. Missing page images and sentence audio are fetched per page through
 * DownloadCacheHelper and tracked via DownloadEvent. Recorder callbacks write PCM to one file per
 * sentence and send it for evaluation. recordedEntities, scoredEntities and allRead together
 * decide when the round result is averaged. That result is shown, advances the stored round
 * counter, or is submitted with request type 126 on the final round.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.altemex.edu.record.AudioRecorder;
import com.altemex.edu.record.RecordConfig;
import com.altemex.edu.record.RecordError;
import com.altemex.edu.record.RecordListener;
import com.altemex.edu.record.RecorderFactory;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.FeatureSwitch;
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
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.event.HomeworkEvent;
import com.pelbelor.fep.aphone.statistics.StatisticsManager;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookMode;
import com.pelbelor.fep.aphone.ui.book.BookPageController;
import com.pelbelor.fep.aphone.ui.book.ReadBookMode;
import com.pelbelor.fep.aphone.ui.book.ReciteTouchHandler;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.KeepScreenOn;
import com.pelbelor.fep.aphone.util.LogUtil;
import com.pelbelor.fep.aphone.util.PrefKeys;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;
import com.pelbelor.fep.aphone.util.SpeechUtils;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;

/**
 * Implements RecordListener.Callback to receive the recorder's start, audio, volume, stop and
 * error callbacks, and RequestCallback to receive the outcome of the completion submission.
 */
public class HomeworkReadBookActivity extends BaseActivity implements RecordListener.Callback, RequestCallback{
	/**
	 * These keys are shared by start() and readIntentExtras(), so a rename must change both sides.
	 */
	private static final String EXTRA_ENTITY = "entity";
	private static final String EXTRA_HOMEWORK_ID = "homework_id";
	private static final String EXTRA_IS_LAST = "is_last";
	private static final String EXTRA_GRADE_ID = "grade_id";
	private static final String EXTRA_TERM = "term";
	private boolean isLast = false;
	private int homeworkId;
	@ViewInject(R.id.vp_container)
	private HackyViewPager viewPager;
	@ViewInject(R.id.tv_back)
	private TextView backView;
	@ViewInject(R.id.tv_right_exam)
	private TextView examView;
	@ViewInject(R.id.tv_right_retry)
	private TextView retryView;
	@ViewInject(R.id.tv_guide)
	private TextView guideView;
	@ViewInject(R.id.rv_micphone)
	private RecorderVisulizer micView;
	@ViewInject(R.id.tv_right_read)
	private TextView readView;
	private HomeworkReadBookActivity.ReadBookPagerAdapter pagerAdapter;
	private ArrayList<BookPageEntity> pages;
	/**
	 * Defaults come from the logged-in user and are replaced by the intent extras when those are
	 * present.
	 */
	private int gradeId = OwnApplicationLike.getUserInfo().grade_id;
	private int term = OwnApplicationLike.getUserInfo().volume;
	/**
	 * Passed to every cache, DAO and loader query, and compared with incoming
	 * BookDownloadEvent.bookType.
	 */
	private int bookType = 1;
	/**
	 * The 1-based sentence number shown in the guide text. It is reset to 1 each round and
	 * replaced by getCurrentRegion after each scored recording, where -1 means the page is done.
	 */
	private int sentenceIndex = 1;
	private boolean allRead;
	private int totalRounds; //要求朗读的遍数
	/**
	 * Read from preferences and clamped by computeReadRound, so it stays within 1..totalRounds
	 * when the stored value is at least 1.
	 */
	private int readRound; //读的遍数
	/**
	 * The only page that filterCurrentPage keeps.
	 */
	private int pageId = 0;
	private boolean isOpen;

	/**
	 * Sentences recorded in the current round, in insertion order. Recording the same sentence
	 * again does not grow the set, so its size is the divisor in computeAndShowResult.
	 */
	private Set<BookPageDataEntity> recordedEntities = new LinkedHashSet<>();
	/**
	 * Sentences whose evaluation has returned, success or error. The set is wrapped synchronized
	 * because evaluator callbacks add to it while click handlers clear it.
	 */
	private Set<BookPageDataEntity> scoredEntities = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());
	private Dialog resultDialog;
	private RatingBar ratingBar;
	private TextView titleView;

	private BookMode defaultListener = ReadBookMode.instance();
	private ReciteTouchHandler recordListener;
	/**
	 * Stays null unless the feature switch is on, so every use is null-checked.
	 */
	private AudioPlayer mediaController;
	/**
	 * Opened lazily by the first onAudioData chunk and closed and nulled by closeOutputStream,
	 * which lets the next recording open a fresh file.
	 */
	private FileOutputStream outputStream;

	/**
	 * Set in startRecording and again in onStart. Both the onVolume timeout and the onStop
	 * duration are measured from it.
	 */
	private long recordStartTime;
	/**
	 * False when recording is stopped by pause or destroy, so onStop skips evaluation and does not
	 * advance the sentence.
	 */
	private boolean scoringEnabled = true;
	/**
	 * 1 when the intent marked this as the last item, else 0. It is sent with the completion
	 * request.
	 */
	private int lastFlag;
	/**
	 * Tracks the pager's primary page via setPrimaryItem. It stays null until the first page is
	 * shown.
	 */
	private BookImageClickView currentPageView;
	private int recordTimeoutMs;

	/**
	 * Filled from the intent extra. loadReadState, updateReadButton and the read-mode methods
	 * dereference it without a null check.
	 */
	public ReadTextEntity readText;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation and full-screen flags are applied before setContentView so the first layout
		// already uses them.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Registered before loading starts because loadPages can trigger BookDataLoader, whose
		// events come back here. It is unregistered in onDestroy.
		EventBus.getDefault().register(this);
		setContentView(R.layout.homework_book_activity);
		// Fills the @ViewInject fields. It must run before initComponentEvent, which uses those
		// views.
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		hideViews();
		bindClickListeners();
		initRecorderView();
	}

	private void hideViews() {
		examView.setVisibility(View.GONE);
		retryView.setVisibility(View.GONE);
		guideView.setVisibility(View.GONE);
		micView.setVisibility(View.GONE);
		readView.setVisibility(View.VISIBLE);
	}

	private void bindClickListeners() {
		backView.setOnClickListener(this);
		micView.setOnClickListener(this);
		readView.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		// Switched back off in onDestroy.
		KeepScreenOn.getInstance().setKeepOn(true);
		// Order matters here: extras must be read before loadReadState and loadPages use readText,
		// homeworkId, gradeId and term. The adapter must exist before loadPages, because
		// applyPages notifies it. recordListener is only needed once read mode is entered, so
		// creating it last is fine.
		readIntentExtras();
		loadReadState();
		updateReadButton();
		initPagerAdapter();
		initRecordMode();
		loadPages();
		createRecordListener();
	}

	private void initRecordMode() {
		isOpen = FeatureSwitch.isEnabled("ZHL_DIANDU_BOOK");
		if (isOpen) {
			defaultListener = ReadBookMode.instance();
			mediaController = AudioPlayer.getInstance();
		}
		// The mode installed in BookPageController outside read mode. enterReadMode swaps in
		// recordListener and exitReadMode swaps back.
		pageListener = defaultListener;
		BookPageController.get().setMode(pageListener);
	}

	private void initPagerAdapter() {
		pagerAdapter = new ReadBookPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
	}

	private void loadPages() {
		// A null version means nothing is cached. In that case the loading tip is shown and a
		// download starts, and pages are applied later from the SUCCESS or FAILURE event.
		// Otherwise cached pages are used at once and a background refresh starts only when
		// BookDataLoader reports one is needed.
		if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType, 0, 2) == null) {
			showLoadingTip();
			BookDataLoader.obtain(gradeId, term, bookType, 0, 2).load();
		} else {
			startDownloadIfNeeded();
			pages = (ArrayList) BookPageDao.getInstance().query(gradeId, term, bookType, 0, 2);
			if (pages != null && pages.size() != 0) {
				applyPages();
			} else {
				// The cache has a version but no pages, so the activity closes after a toast.
				toast("没有资源信息！课程暂未开放哦！");
				finish();
			}
		}
	}

	private void startDownloadIfNeeded() {
		if(BookDataLoader.needsRefresh(gradeId, term, bookType, 0, 2))
			BookDataLoader.obtain(gradeId, term, bookType, 0, 2).load();
	}

	private void showLoadingTip() {
		if (loadingDialog == null) {
			createLoadingDialog();
		}
		// While pendingResult is false, tapping the tip's button dismisses it and opens the
		// inherited loading dialog instead, so a wait indicator stays on screen.
		pendingResult = false;
		loadingDialog.show();
	}

	private ConfirmDialog loadingDialog;

	private boolean pendingResult = false;

	private void createLoadingDialog() {
		loadingDialog = new ConfirmDialog(this);
		loadingDialog.setPositiveButton("知道了", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissLoadingDialog();
				if (!pendingResult) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoadingDialog();
						}
					});
				}
			}
		});
		// Starts at 0%. updateLoadingPercent rewrites the same HTML with the latest percentage.
		Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>0%</font>的数据");
		loadingDialog.setMessage(spanned);
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Nulled so updateLoadingPercent stops touching a dismissed dialog and showLoadingTip
			// builds a new one.
			loadingDialog = null;
		}
	}

	private void updateLoadingPercent(int percent) {
		if (loadingDialog != null) {
			Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + percent + "%</font>的数据");
			loadingDialog.setMessage(spanned);
		}
	}


	/**
	 * read_count is the number of rounds to read, e.g. 3.
	 */
	private void loadReadState() {
		lastFlag = isLast ? 1 : 0;
		// read_count may carry a unit suffix, which is stripped before parsing. "3遍" becomes "3"
		// and then 3. Any other non-digit text makes Integer.valueOf throw NumberFormatException.
		String countStr = String.valueOf(readText.read_count);
		totalRounds = Integer.valueOf(countStr.replace("遍", ""));
		pageId = readText.page_id;
		readRound = computeReadRound();
	}

	private int computeReadRound() {
		// Key is userId_homeworkId_readTextId, and the default is 1 for a first attempt. A stored
		// 4 with totalRounds 3 is clamped to 3.
		int round = PrefKeys.getInt(this, OwnApplicationLike.getUserId() + "_" + homeworkId + "_" + readText.id, 1);
		if(round > totalRounds){
			return totalRounds;
		}
		return round;
	}

	private void updateReadButton() {

		// A finished assignment shows a fixed label. Otherwise the label names the round about to
		// be read, e.g. round 2.
		if (readText.if_finished == 1) {
			readView.setText("朗读\n课文");
		} else {
			readView.setText("开始\n" + "第" + readRound + "遍");
		}
	}

	private void readIntentExtras() {
		// homeworkId becomes -1 when the extra is missing. gradeId and term keep the user's values
		// in that case.
		homeworkId = getIntent().getIntExtra(EXTRA_HOMEWORK_ID, -1);
		gradeId = getIntent().getIntExtra(EXTRA_GRADE_ID,gradeId);
		term = getIntent().getIntExtra(HomeworkReadBookActivity.EXTRA_TERM,term);
		isLast = getIntent().getBooleanExtra(EXTRA_IS_LAST, false);
		readText = (ReadTextEntity) getIntent().getSerializableExtra(EXTRA_ENTITY);
	}

	private void initRecorderView(){
		micView.setBackgroudnResource(R.drawable.bg_mic_orange2);
		micView.setmProgressLineWidthDP(2);
		micView.setIntervalDP(3);
		micView.setProgressClockwise(true);
		micView.setmProgressColor(getResources().getColor(R.color.common_txt_orange));
		micView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		// Handles both the activity's buttons and the result dialog's buttons, which
		// createResultDialog wires to this same listener.
		switch(view.getId()){
			case R.id.tv_back:{
				guideView.setVisibility(View.GONE);
				micView.setVisibility(View.GONE);
				finish();
				break;
			}
			// No break here, so closing the dialog runs the bt_rest branch: the dialog is
			// dismissed and read mode is left.
			case R.id.iv_close:{
			}
			case R.id.bt_rest: {
				resultDialog.dismiss();
				exitReadMode();
				break;
			}
			case R.id.tv_right_read: {
				// Before the pages have loaded there is no current page, and nothing to read yet.
				if (currentPageView != null && currentPageView.hasRecitableText()) {
					toggleReadMode(view);
				} else {
					DensityUtils.showToast(this, "本页面没有熟读的课文哦！");
				}
				break;
			}
			case R.id.rv_micphone:{
				toggleRecording();
				break;
			}
			// Starts another round on the same page without leaving read mode.
			case R.id.bt_continue:{
				resultDialog.dismiss();
				resetReadMode();
				break;
			}
			default: {
				break;
			}
		}
	}

	private void toggleRecording() {
		// A non-null recorder means a recording is in progress. onStop and onError reset it to
		// null.
		if(recorder == null){
			startRecording();
		} else{
			stopRecording(true);
		}
	}

	private void startRecording() {
		// The mic button is only visible in read mode, which requires currentPageView, so the page
		// view is present here.
		BookPageDataEntity currentBoookEntity = currentPageView.getCurrentBoookEntity();
		if(mediaController != null){
			// Playback is stopped so page audio isn't captured by the microphone.
			mediaController.stop();
		}
		if(currentBoookEntity != null){
			// The sentence is counted as recorded before capture begins, so the completion check
			// in onStop and scoreCallback expects a score for it.
			recordedEntities.add(currentBoookEntity);
			// Recording proceeds through the callbacks on this activity: onStart, onAudioData,
			// onVolume, then onStop or onError.
			recorder = RecorderFactory.create(this, SpeechUtils.getRecordConfig(), this);
			recordStartTime = System.currentTimeMillis();
			scoringEnabled = true;
			guideView.setText("点击按钮，结束录音");
		}
	}

	AudioRecorder recorder;

	/**
	 * Only requests the stop. Cleanup, and evaluation when scoring is true, happen in onStop.
	 */
	private void stopRecording(boolean scoring){
		scoringEnabled = scoring;
		try {
			if (recorder != null) {
				recorder.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toggleReadMode(View view) {
		// The selection flag is flipped first, and its new value decides whether read mode is
		// entered or left.
		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			enterReadMode();
		} else {
			exitReadMode();
		}
	}

	private void enterReadMode() {
		// Earlier recordings are deleted, because each sentence's file is named by its entity id
		// in this directory.
		FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
		BookPageController.get().setMode(recordListener);
		// Swiping is disabled so the page can't change while sentences are being recorded.
		viewPager.swipeEnabled=false;
		guideView.setVisibility(View.VISIBLE);
		micView.setProgress(0);
		micView.setVisibility(View.VISIBLE);
		guideView.setText("点击开始第1句录音");

		// Resets round state so the completion check starts from zero recorded and zero scored.
		scoredEntities.clear();
		recordedEntities.clear();
		allRead = false;
		sentenceIndex = 1;
	}

	private BookMode pageListener;
	private void createRecordListener() {
		recordListener = new ReciteTouchHandler();
	}

	private void exitReadMode() {
		BookPageController.get().setMode(defaultListener);
		viewPager.swipeEnabled=true;
		guideView.setVisibility(View.GONE);
		micView.setVisibility(View.GONE);
		readView.setSelected(false);
		if (readText.if_finished == 0) {
			readView.setText("开始\n" + "第" + readRound + "遍");
		} else {
			readView.setText("朗读\n课文");
		}
	}

	/**
	 * Stays in read mode, keeping the recite mode and disabled swiping, and restarts from the
	 * page's first sentence via startRecite. Recordings from the previous round are not deleted
	 * here.
	 */
	private void resetReadMode() {
		if (readText.if_finished == 0) {
			readView.setText("开始\n" + "第" + readRound + "遍");
		} else {
			readView.setText("朗读\n课文");
		}

		guideView.setVisibility(View.VISIBLE);
		micView.setProgress(0);
		micView.setVisibility(View.VISIBLE);
		guideView.setText("点击开始第1句录音");

		recordedEntities.clear();
		scoredEntities.clear();
		allRead = false;
		sentenceIndex = 1;
		currentPageView.startRecite();
	}

	@Override
	protected void onResume() {
		// Restores the guide text for the sentence in progress when returning to the screen in
		// read mode.
		BookMode bookMode = BookPageController.get().getMode();
		if(bookMode instanceof ReciteTouchHandler){
			String text ="点击开始第" + sentenceIndex + "句录音";
			guideView.setText(text);
		}
		super.onResume();
		if (readText != null) {
			StatisticsManager.record(1, homeworkId);
		}
	}

	@Override
	public void onPause() {
		// In read mode, playback and recording are stopped with scoring off, so an interrupted
		// recording is neither evaluated nor advanced. Otherwise the current page view is
		// released.
		BookMode bookMode = BookPageController.get().getMode();
		if(bookMode instanceof ReciteTouchHandler){
			if(mediaController != null){
				mediaController.stop();
			}
			stopRecording(false);
		}else if(currentPageView != null){
			currentPageView.release();
		}
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		KeepScreenOn.getInstance().setKeepOn(false);
		BookPageController.get().reset();
		// Scoring is off, so a recording stopped by teardown is not sent for evaluation.
		stopRecording(false);
		if(mediaController != null){
			mediaController.release();
		}
		EventBus.getDefault().unregister(this);
		super.onDestroy();

	}


	/**
	 * Builds the intent with the same keys readIntentExtras reads back.
	 */
	public static void start(Context context,ReadTextEntity entity, int homeworkId, boolean isLast,int gradeId,int term) {
		Intent intent = new Intent(context,HomeworkReadBookActivity.class);
		intent.putExtra(EXTRA_ENTITY, entity);
		intent.putExtra(EXTRA_HOMEWORK_ID,homeworkId);
		intent.putExtra(EXTRA_IS_LAST, isLast);
		intent.putExtra(EXTRA_GRADE_ID,gradeId);
		intent.putExtra(EXTRA_TERM,term);
		context.startActivity(intent);
	}

	/**
	 * Returns the resources the page still needs: its image when the file is absent, queried with
	 * type 1, and, when the feature switch is on, every click_data audio file that is absent,
	 * queried together with type 2. An empty list means the page can be bound immediately.
	 */
	private ArrayList<ResourceFileEn> getMissingResources(int page) {
		ArrayList<ResourceFileEn> result = new ArrayList<>();
		BookPageEntity currentPage = pages.get(page);
		File file = new File(AppConfig.getImagePath(currentPage.image));
		if (!file.exists()) {
            result.add(ResourceFileDao.getInstance().findOne(currentPage.image, 1));
        }

		if(FeatureSwitch.isEnabled("ZHL_DIANDU_BOOK")){
            ArrayList<Long> ids = new ArrayList<>();
			for (int i = 0; i < currentPage.click_data.size(); i++) {
				BookPageDataEntity entity = currentPage.click_data.get(i);
				File soundFile = new File(AppConfig.getAudioPath(entity.audio_id));
				if (!soundFile.exists()) {
					ids.add(Long.valueOf(entity.audio_id));
				}
			}
			// Missing audio ids are looked up in one batched query, and a null result adds
			// nothing.
			if (ids.size() != 0) {
                ArrayList<ResourceFileEn> res = ResourceFileDao.getInstance().findList(ids, 2);
				if(res != null){
					result.addAll(res);
				}
			}
		}
		return result;
	}

	private int bookPageId;

	/**
	 * Called for a page whose tag is still null. bookPageId is recorded so
	 * onEventMainThread(DownloadEvent) can find the download task.
	 */
	public void loadPageResources(BookImageClickView pageView,int position) {
		ArrayList<ResourceFileEn> result = getMissingResources(position);
		if (result.size() == 0) {
			bindPageView(pageView, position);
		} else {
			showLoadingView();
			bookPageId = pages.get(position).id;
			DownloadCacheHelper.get(bookPageId).download(result, this);
		}
	}

	private void bindPageView(BookImageClickView pageView, int page) {
		// The "init" tag marks the view as bound, so setPrimaryItem won't load it again.
		pageView.setBookPage(pages.get(page));
		BookPageController.get().addView(pageView);
		if (mediaController != null)
			pageView.setMediaPlayerController(mediaController);
		pageView.setTag("init");
	}

	private DownProgressDialog loadingView;

	private void showLoadingView(){
        // An existing dialog is dismissed before it is shown again, so it never shows twice.
        if (loadingView == null) {
            loadingView = DownProgressDialog.create();
        } else {
            loadingView.dismiss();
        }
        loadingView.show(this);
        // Paging is disabled while the page's resources download.
        viewPager.setPagingScroll(false);
    }

	private void hideLoadingView(){
		if (loadingView != null) {
            loadingView.dismiss();
        }
    }

	@Override
	public void onRequestSuccess(RequestInfo request, RequestResponse response) {
		// Only request type 126 is handled. On success it marks the text finished, leaves read
		// mode and posts a HomeworkEvent carrying the updated readText.
		if (response.isSuccess()) {
			switch (request.getType()) {
				// 阅读
				case 126: {
					if(readText != null){
						LogUtil.debug("HOMEWORK_PUT_READ_LESSONS", "success");
						hideLoadingDialog();
						exitReadMode();
						readText.if_finished = 1;
						EventBus.getDefault().post(new HomeworkEvent(HomeworkEvent.Type.Homework_read, homeworkId, readText));
						readView.setText("朗读\n课文");
						toast("熟读作业已完成");
					}
					break;
				}
				default: {
					break;
				}
			}
		} else {
			// The server rejected the request, so its message is shown, both dialogs are closed
			// and read mode is left.
			toast(response.getMessage());
			hideLoadingDialog();
			dismissLoadingDialog();
			exitReadMode();
		}
	}

	private void applyPages() {
		// Leaves at most one page. An empty result closes the activity.
		pages = filterCurrentPage(pages);
		if(pages.size() == 0){
			toast("没有找的课文哦！");
			finish();
		}
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * The first page whose id equals pageId wins, and the loop stops there.
	 */
	private ArrayList<BookPageEntity> filterCurrentPage(ArrayList<BookPageEntity> pages) {
		ArrayList<BookPageEntity> list = new ArrayList<>();
		for (int i = 0;i < pages.size(); i++){
			BookPageEntity page = pages.get(i);
			if(page.id == pageId){
				list.add(pages.get(i));
				break;
			}
		}
		return list;
	}

	@Override
	public void onRequestFailure(RequestInfo request, String message) {
		// exitReadMode is posted to the inherited handler rather than run directly, while the
		// toast and dialog close happen immediately.
		handler.post(new Runnable() {
			@Override
			public void run() {
				exitReadMode();
			}
		});
		toast(message);
		hideLoadingDialog();
	}

	/**
	 * Non-cancelable. Retry forces a fresh download, and its events come back through
	 * onEventMainThread(BookDownloadEvent). Cancel closes the activity.
	 */
	private void showRetryDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(HomeworkReadBookActivity.this);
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
	 * Confirming shows the loading dialog and re-downloads. Cancelling keeps the pages already
	 * applied.
	 */
	private void showUpdateDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(HomeworkReadBookActivity.this);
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
	 * Tracks the per-page resource download started in loadPageResources. On success the task is
	 * removed, progress is set to 100 and the pager's current item is bound to currentPageView.
	 */
	public void onEventMainThread(DownloadEvent e) {
		DownloadTask task = DownloadTask.find(bookPageId);
		if (task.getState().equals(DownloadEvent.DownloadState.LOADING)) {
			LogUtil.debug("loading", "loading" + task.getProgress());
			loadingView.setProgress(task.getProgress());
		} else if (task.getState().equals(DownloadEvent.DownloadState.FAILURE)) {
			hideLoadingView();
			DensityUtils.showToast(this, "下载资源失败，请检查您的网络设置");
		} else if (!task.getState().equals(DownloadEvent.DownloadState.PAUSE)
				&& task.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
			DownloadTask.remove(bookPageId);
			loadingView.setProgress(100);
			hideLoadingView();
			bindPageView(currentPageView, viewPager.getCurrentItem());
		}

	}

	/**
	 * Events for other grade, term or book type downloads are ignored. On failure, any cached book
	 * info is still used, and the retry dialog appears only when nothing is cached.
	 */
	public void onEventMainThread(BookDownloadEvent e) {
		if (e.gradeId == gradeId && e.volume == term && e.bookType == bookType) {
			if (e.state.equals(BookDownloadEvent.BookDownloadState.LOADING)) {
				updateLoadingPercent(e.progress);
			} else if (e.state.equals(BookDownloadEvent.BookDownloadState.FAILURE)) {
				dismissLoadingDialog();
				hideLoadingDialog();
                if(BookPageCache.getInstance().queryVersion(gradeId, term, bookType, 0, 2)!= null){
					pages = (ArrayList) BookPageDao.getInstance().query(gradeId, term, bookType, 0, 2);
					applyPages();
				}
				else{
					showRetryDialog();
				}
			} else if (e.state.equals(BookDownloadEvent.BookDownloadState.UPDATE)) {
				dismissLoadingDialog();
				hideLoadingDialog();
				showUpdateDialog();
			} else if (e.state.equals(BookDownloadEvent.BookDownloadState.SUCCESS)) {
				hideLoadingDialog();
				dismissLoadingDialog();
				pages = (ArrayList) BookPageDao.getInstance().query(gradeId, term, bookType, 0, 2);
				if (pages != null) {
					applyPages();
				} else {
					toast("没有资源信息！课程暂未开放哦！");
					finish();
				}
			}
		}
	}

	/**
	 * Only raw PCM is written, and the encoded buffer is ignored. The file is named by the current
	 * sentence id, and FileOutputStream truncates it, so recording a sentence again replaces its
	 * earlier audio.
	 */
	@Override
	public void onAudioData(RecordListener listener, byte[] pcm, byte[] encoded) {
		try {
			if (outputStream == null) {
				outputStream = new FileOutputStream(getAudioFile(currentPageView.getCurrentBoookEntity().id));
			}
			outputStream.write(pcm, 0, pcm.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(RecordListener listener, RecordError recordError) {
		closeOutputStream();
		recorder = null;
		recordListener.setRecording(false);
		micView.setVolume(0);
		if (recordError.code == -1001 || recordError.code == -1002) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CourseLockDialog.show(HomeworkReadBookActivity.this);
					guideView.setText("点击开始第"+sentenceIndex+"句录音");
				}
			});
		}else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toast("录音失败，请重试");
					guideView.setText("点击开始第"+sentenceIndex+"句录音");
				}
			});
		}
	}

	@Override
	public void onStart(RecordListener listener, int sampleRate) {
		// The clock restarts at the actual start of capture, and the time limit is derived from
		// the sentence's text.
		recordStartTime = System.currentTimeMillis();
		recordListener.setRecording(true);
		recordTimeoutMs = SpeechUtils.getMaxRecordTime(currentPageView.getCurrentBoookEntity().english_text);

	}

	@Override
	public void onStop(RecordListener listener, int durationMs) {
		closeOutputStream();
		recordListener.setRecording(false);
		recorder = null;
		micView.setVolume(0);
		final BookPageDataEntity currentBoookEntity = currentPageView.getCurrentBoookEntity();
		int spanTime = (int) (System.currentTimeMillis() - recordStartTime);
		currentBoookEntity.audio_span_time = spanTime;

		if (spanTime < 1000) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DensityUtils.showToast(HomeworkReadBookActivity.this, "时间太短，请重新背诵");
					guideView.setText("点击开始第" + sentenceIndex + "句录音");
				}
			});

		} else if (scoringEnabled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					// getCurrentRegion returns -1 when no sentence is left on the page. That marks the
					// round as fully read.
					sentenceIndex = currentPageView.getCurrentRegion();
					if(sentenceIndex != -1) {
						guideView.setText("点击开始第"+sentenceIndex+"句录音");
					}else{
						allRead = true;
						guideView.setText("背诵完成");
						micView.setVisibility(View.GONE);
						guideView.setVisibility(View.GONE);
						// If more sentences are recorded than scored, a scoring dialog waits and
						// the last evaluation callback finishes the round.
						if(recordedEntities.size() > scoredEntities.size()) {
							showLoadingDialog("正在打分");
						} else {
							// Every score came in before allRead was set, so no callback will end the round.
							FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
							computeAndShowResult();
						}
					}
				}
			});
			long userToken = OwnApplicationLike.getUserId();
			// The reference text comes from the sentence's english_text, and the audio path is the
			// same file that onAudioData wrote. The sample rate is taken from a default
			// RecordConfig.
			String pcText = SpeechUtils.formatText(currentBoookEntity.english_text, "");
			final String  filePath = getAudioFile(currentBoookEntity.id).getAbsolutePath();
			SpeechEvaluator.EvalRequest request = new SpeechEvaluator.EvalRequest(pcText, filePath, new RecordConfig().sampleRate, userToken, 1f);
			// The callback captures this sentence's entity, so its score lands on the sentence
			// that was recorded even after the page moves to the next one.
			SpeechEvaluator.getInstance().evaluate(request, scoreCallback(currentBoookEntity));
		}
	}
	/**
	 * Both callbacks end with the same completion check. The result is computed exactly once, when
	 * the last outstanding score arrives after allRead was set. If scoring ends before allRead,
	 * onStop's UI runnable computes it instead.
	 */
	private SpeechEvaluator.Callback scoreCallback(final BookPageDataEntity entity) { return new SpeechEvaluator.Callback() {
		@Override
		public void onSuccess(SpeechEvaluator engine, SpeechEvaluator.EvalRequest request, SpeechEvaluator.EvalResult evalResult) {
			// If parsing throws, result stays an empty PCResult, whose null lines leave the score
			// at 0.
			String json = evalResult.json, path = request.audioPath;
			PCResult result = new PCResult();
			try {
				result = JsonHp.getGson().fromJson(json, PCResult.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			entity.last_result_json = json;
			entity.last_audio_path = path;
			// last_audio_score is an int, so += with a double narrows each term. Lines scoring 80
			// and 65 add 8000 and 6500 for a total of 14500; the average is 7250. If lines is null or
			// parsing failed, the score stays 0.
			int totalScore = 0;
			entity.last_audio_score = totalScore;
			if (result.lines != null && !result.lines.isEmpty()) {
				for(int i = 0; i < result.lines.size(); i++){
					entity.last_audio_score += result.lines.get(i).score*100.0;
				}
				totalScore = entity.last_audio_score/result.lines.size();
				entity.last_audio_score = totalScore;
			}

			// A failed evaluation, handled below, also adds the entity with score 0, so the round
			// can still finish.
			scoredEntities.add(entity);
			if (allRead && scoredEntities.size() == recordedEntities.size()) {
				hideLoadingDialog();
				FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
				computeAndShowResult();
			}
		}

		@Override
		public void onError(SpeechEvaluator engine, SpeechEvaluator.EvalRequest request, EvalError error) {
			entity.last_result_json = "";
			entity.last_audio_path = "";
			entity.last_audio_score = 0;
			scoredEntities.add(entity);
			if (allRead && scoredEntities.size() == recordedEntities.size()) {
				hideLoadingDialog();
				FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
				computeAndShowResult();
			}
		}

	};}
	@Override
	public void onVolume(RecordListener listener, int volume) {
		micView.setVolume(volume);
		if ((System.currentTimeMillis() - recordStartTime) > recordTimeoutMs) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopRecording(true);
			}
			});
		}
	}

	/**
	 * Page count follows pages, which holds at most one page after applyPages.
	 */
	private class ReadBookPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages != null ? pages.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view.equals(o);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPageView(container, position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// setPrimaryItem runs repeatedly, but it only reacts when the primary page object
			// changes. A null tag means createPageView couldn't bind the page because resources
			// were missing.
			if ((currentPageView == null || !currentPageView.equals(object)) && object instanceof BookImageClickView) {
				currentPageView = (BookImageClickView) object;
				BookPageController.get().setCurrentView((BookImageClickView) object);
				if(currentPageView.getTag() == null){
					loadPageResources(currentPageView,position);
				}
			}
			super.setPrimaryItem(container, position, object);
		}

		public View createPageView(ViewGroup container, int position) {
			// Binds right away when everything is local. Otherwise the view stays untagged so
			// setPrimaryItem triggers the download.
			BookImageClickView pageView = (BookImageClickView) View.inflate(HomeworkReadBookActivity.this, R.layout.read_book_pager_item, null);
			ArrayList<ResourceFileEn> result = getMissingResources(position);
			 if (result.size() == 0) {
				bindPageView(pageView, position);
			}
			container.addView(pageView);
			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			if (object instanceof BookImageClickView) {
				// The view is removed from the controller so it no longer tracks a destroyed page.
				BookPageController.get().removeView((BookImageClickView) object);
			}
		}

	}

	/**
	 * score is on a 0–100 scale. Any star level above 0 counts as a pass for the title. The dialog
	 * is built once and reused.
	 */
	private void showResult(final int score){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(resultDialog == null){
					createResultDialog();
				}
				int starNum = ScoreAdjustUtil.getScoreLevel(score, ScoreAdjustUtil.ModuleType.Recite);
				ratingBar.setRating(starNum);
				if(starNum > 0){
					titleView.setText("朗读合格");
				}else{
					titleView.setText("朗读不合格");
				}

				resultDialog.show();
			}
		});


	}

	/**
	 * Not cancelable and not dismissed by outside touches, so only its three buttons close it, all
	 * routed to onClick.
	 */
	private void createResultDialog(){
		resultDialog = new Dialog(this, R.style.TalkPauseDialog);
		resultDialog.setContentView(R.layout.homework_read_result_dialog);
		resultDialog.setCanceledOnTouchOutside(false);
		resultDialog.setCancelable(false);
		resultDialog.findViewById(R.id.bt_continue).setOnClickListener(this);
		resultDialog.findViewById(R.id.bt_rest).setOnClickListener(this);
		resultDialog.findViewById(R.id.iv_close).setOnClickListener(this);

		ratingBar = (RatingBar) resultDialog.findViewById(R.id.rb_read_stars);
		titleView = (TextView) resultDialog.findViewById(R.id.tv_title);
	}

	/**
	 * Averages last_audio_score, which is 100 times the evaluator score, over recorded sentences.
	 * Scores 7250 and 5000 give 12250/2 = 6125, which passes the 6000 bar and displays 61. With
	 * readRound 1 of 3, a pass stores round 2; with readRound 3 of 3, it submits instead.
	 */
	private void computeAndShowResult(){
		int total = 0;
		int mainScore = 0;
		for(BookPageDataEntity entity : recordedEntities){
			total += entity.last_audio_score;
		}
		mainScore = total/recordedEntities.size();
		if (readText.if_finished == 1) {
			// 作业已完成，直接展示本次结果
			showResult(mainScore/100);
		} else {
			// A round passes only strictly above 6000. Before the last round, a pass advances the
			// stored round counter and shows the result. On the last round it submits instead, and
			// onRequestSuccess finishes the flow.
			if((mainScore) > 6000){
				if(readRound < totalRounds) {
					if (readText.if_finished == 0) {
						readRound++;
						PrefKeys.putInt(HomeworkReadBookActivity.this, OwnApplicationLike.getUserId() + "_" + homeworkId + "_" + readText.id, readRound);
					}
					showResult(mainScore/100);
				}else{
					execute(RequestFactory.create(126, homeworkId, readText.id, lastFlag),this);
				}
			}else{
				showResult(mainScore/100);
			}
		}
	}

	/**
	 * Closing and nulling the stream lets the next onAudioData open the next sentence's file.
	 */
	private void closeOutputStream() {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
	}

	/**
	 * Creates the directory and an empty file when absent. The same path is used for writing the
	 * PCM and for the evaluator request.
	 */
	private File getAudioFile(int id) {
		File file = new File(AppConfig.getAudioRecordDir());
		if (!file.exists()) {
			file.mkdirs();
		}
		File audioFile = new File(AppConfig.getAudioRecordDir(), String.valueOf(id));
		if (!audioFile.exists()) {
			try {
				audioFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return audioFile;
	}

}
