/*
 * Runs a landscape, full-screen read-aloud homework for one textbook lesson. The lesson arrives as
 * a ReadTextEntity extra, and request type 240 fetches the readings already finished. The first
 * response starts BookDataLoader, whose BookDownloadEvent results fill pageList; the list is then
 * cut to the lesson's pages and shown in the ViewPager, and per-page image and audio downloads
 * report back through DownloadEvent. Starting a reading switches the shared BookPageController
 * from readMode to recordMode. Every recorded sentence goes into recordedEntities and every scored
 * or skipped one into scoredEntities. When the last clickable page is done and both counts match,
 * the mean score is uploaded as request 249, which re-runs 240 and returns to read mode; the
 * submit button sends request 250 after a confirmation.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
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
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.event.HomeworkSubmitFailedEvent;
import com.pelbelor.fep.aphone.event.HomeworkSubmittedEvent;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.LessonHeaderBar;
import com.pelbelor.fep.aphone.ui.RecorderVisulizer;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookMode;
import com.pelbelor.fep.aphone.ui.book.BookModeFactory;
import com.pelbelor.fep.aphone.ui.book.BookPageController;
import com.pelbelor.fep.aphone.ui.book.ReadBookMode;
import com.pelbelor.fep.aphone.ui.book.ReciteTouchHandler;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideOverlay;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.KeepScreenOn;
import com.pelbelor.fep.aphone.util.record.StudyTimer;
import com.pelbelor.fep.aphone.util.record.AudioRecorder;
import com.pelbelor.fep.aphone.util.media.MediaPlayerController;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseRequestActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;

public class NewReadBookHomeworkActivity extends BaseRequestActivity implements
		RequestCallback {

	/**
	 * Intent extra key under which start() stores the lesson and loadHomeworkData reads it back;
	 * the activity dereferences that extra unconditionally.
	 */
	private static final String CATALOG_KEY = "catalog";
	private int gradeId;// 年级id
	private int term;// 学期

	/**
	 * Not assigned anywhere in this class, so it keeps its default and is passed as the unit
	 * argument to every cache, loader and DAO call, and compared with
	 * BookDownloadEvent.exerciseType.
	 */
	private int unitType;
	public ReadTextEntity catalog;
	private int homeworkId;
	/**
	 * Only the first 240 response calls loadResources; later ones, which follow an upload, just
	 * refresh the header and restore read mode.
	 */
	private boolean firstLoad = true;
	/**
	 * Set by onPageFinished when no clickable page is left, and cleared whenever a reading starts
	 * or restarts; together with equal set sizes it lets checkAllScored submit.
	 */
	private boolean finishedReading;// 是否已经完成朗读
	/**
	 * Null until the book loads, which makes the adapter report zero pages; onBookPagesLoaded
	 * replaces it with the lesson-filtered list.
	 */
	private ArrayList<BookPageEntity> pageList; // 该课程所有页列表

	/**
	 * Set in setPrimaryItem, so it stays null until the first page is shown; onPrepareRecord
	 * checks for that.
	 */
	private BookImageClickView currentPageView; // 当前显示的页面
	/**
	 * Id of the page whose resource download is in progress; the DownloadEvent handler looks up
	 * only this task, so progress from other pages is ignored.
	 */
	private int currentPageId; // 当前显示的page_id
	@ViewInject(R.id.vp_container)
	private HackyViewPager viewPager;
	private ReadPagerAdapter pagerAdapter;

	private DownProgressDialog downloadDialog;

	@ViewInject(R.id.tv_guide)
	private TextView guideText;
	@ViewInject(R.id.tv_right_retry)
	private TextView retryButton;
	@ViewInject(R.id.tv_quit)
	private TextView quitButton;
	@ViewInject(R.id.header_bar)
	private LessonHeaderBar headerBar;
	@ViewInject(R.id.ll_header)
	private LinearLayout headerLayout;
	@ViewInject(R.id.tv_submit)
	private TextView submitButton;
	@ViewInject(R.id.iv_back)
	private ImageView backButton;
	@ViewInject(R.id.rv_micphone)
	private RecorderVisulizer micVisualizer;

	@ViewInject(R.id.tv_change_speed)
	private TextView changeSpeedButton;
	private BookMode currentMode; // 当前模式
	/**
	 * Replaced in initModes by ReadBookMode.instance(); mode checks across the class compare this
	 * reference with BookPageController.get().getMode() by identity.
	 */
	private BookMode readMode = BookModeFactory.create(); // 朗读模式
	private ReciteTouchHandler recordMode; // 录音模式

	private AudioRecorder recorder;
	private MediaPlayerController mediaController; // 多媒体控制器功能
	private SeekBarDialog speedDialog; // 播放速度控制
	/**
	 * Holds the current page's region from onPageFinished; -1 means every sentence on that page is
	 * done, and 1 is the value restored when a reading starts.
	 */
	private int readState = 1;
	/**
	 * Filled from the 240 response; its size is the number of finished readings, compared with
	 * catalog.read_count to choose the next reading and hide the start button.
	 */
	private List<ReadTextEntity> readTexts = new ArrayList<ReadTextEntity>();
	/**
	 * Index of the reading in progress; it disables and re-enables that header button and is sent
	 * as current_read_count.
	 */
	private int currentReadCount;
	/**
	 * The user's book type is only a starting value; loadHomeworkData overwrites it with
	 * catalog.book_type before any book query.
	 */
	private int bookType = OwnApplicationLike.getUserInfo().book_type;// 教材类型
	private ReadTextEntity resultEntity;
	private int totalScore;
	/**
	 * LinkedHashSet keeps insertion order, so the uploaded sentence list follows the order in
	 * which sentences were recorded; scoring is complete when this set and scoredEntities have the
	 * same size.
	 */
	private LinkedHashSet<BookPageDataEntity> recordedEntities = new LinkedHashSet<BookPageDataEntity>(); // 已录音的点读数据
	private LinkedHashSet<BookPageDataEntity> scoredEntities = new LinkedHashSet<BookPageDataEntity>(); // 已评分的点读数据

	private ConfirmDialog tipDialog;
	/**
	 * Maps adapter position to its live page view; filled in createPageView and emptied in
	 * destroyItem, and used to start recitation on page 0 or the next page.
	 */
	private HashMap<Integer, BookImageClickView> pageViews = new HashMap<Integer, BookImageClickView>();
	/**
	 * Reset to false each time the download tip opens; the tip's button shows the loading dialog
	 * only while it is false.
	 */
	private boolean loadingShown = false;

	/**
	 * Launch helper; the catalog must be Serializable-compatible, because loadHomeworkData reads
	 * it with getSerializableExtra.
	 */
	public static void start(Context context, ReadTextEntity catalog) {
		Intent intent = new Intent(context, NewReadBookHomeworkActivity.class);
		intent.putExtra(CATALOG_KEY, catalog);
		context.startActivity(intent);
	}

	/**
	 * Started by startReading, paused in onPause and resumed in onResume, and read by
	 * buildReadResult after a final pause, so background time is not counted.
	 */
	private StudyTimer spendTimer = new StudyTimer(); // 课时朗读耗时

	/**
	 * EventBus registration comes before loading so no BookDownloadEvent is missed, and
	 * ViewUtils.inject must run before initComponentEvent, because the listeners are set on the
	 * injected view fields.
	 */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_new_lesson_homework);
		EventBus.getDefault().register(this);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	/**
	 * Stops any recording when the activity leaves the screen.
	 */
	public void onStop() {
		super.onStop();
		recorder.stop();
	}

	public void initComponentEvent() {
		guideText.setVisibility(View.GONE);
		micVisualizer.setVisibility(View.GONE);
		changeSpeedButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		quitButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		// The order matters: loadHomeworkData only sends an async request, so the adapter and
		// modes are in place before its response arrives; recordMode is created before the user
		// can press record.
		initRecorder();
		KeepScreenOn.getInstance().setKeepOn(true);
		loadHomeworkData();

		initPagerAdapter();

		initModes();
		initRecordMode();
	}

	private void initRecorder() {
		recorder = new AudioRecorder(this, micVisualizer);
		recorder.setEnabled(true);
		recorder.setNormalBackground(R.drawable.recorder_green_normal);
		recorder.setPressedBackground(R.drawable.recorder_green_press);
		recorder.setCallback(new AudioRecorder.RecorderCallback() {

			@Override
			public void onPrepareRecord() {
				// Page audio is paused before the microphone opens.
				if (mediaController != null) {
					mediaController.pause();
				}
				// No sentence is selected on the page, so the recording is abandoned and the
				// handler is marked not busy.
				// Before the pages have loaded there is no page at all.
				if (currentPageView == null || currentPageView.getCurrentBoookEntity() == null) {
					recordMode.setRecording(false);
					toast(getResources().getString(
							R.string.record_fail_check_retry));
					recorder.resetState();
				}
			}

			@Override
			public void onStartRecord() {
				recordCurrentPage();
			}

			@Override
			public void onStopRecord() {

			}

			// Stores the measured duration on the selected sentence; applyScoreResult later
			// overwrites it with the span from the score JSON.
			@Override
			public void onRecordDuration(int durationMs) {
				recordMode.setRecording(false);
				if (currentPageView.getCurrentBoookEntity() != null) {
					currentPageView.getCurrentBoookEntity().audio_span_time = durationMs;
				}
			}

			@Override
			public void onScoreFailed(SpeechEvaluator engine, EvalError error,
                                      SpeechEvaluator.EvalRequest request, SpeechEvaluator.EvalResult result,
                                      Object data, int durationMs) {
				recordMode.setRecording(false);
				if (error != null) {
					// Error codes -1001 and -1002 open CourseLockDialog and nothing is marked as
					// scored; any other error goes to the retry or continue dialog.
					if (error.code == -1001 || error.code == -1002) {
						CourseLockDialog.show(NewReadBookHomeworkActivity.this);
					} else {
						handleRecordFailure(data);
					}
				} else {
					// With no error object the duration is still stored before the failure dialog,
					// so a later "continue" keeps it.
					if (currentPageView.getCurrentBoookEntity() != null) {
						currentPageView.getCurrentBoookEntity().audio_span_time = durationMs;
					}
					handleRecordFailure(data);
				}
			}

			@Override
			public void onScoreSuccess(String result, String wavFile,
                                        SpeechEvaluator.EvalResult evalResult, Object data,
                                        int spanTimeMs) {
				recordMode.setRecording(false);
				if (currentPageView.getCurrentBoookEntity() != null) {
					currentPageView.getCurrentBoookEntity().audio_span_time = spanTimeMs;
				}
				// The sentence is scored first, then the page advances, so onPageFinished compares
				// set sizes that already include this score.
				applyScoreResult(result, wavFile, data);
				onPageFinished();

			}

			@Override
			public void onScoreComplete() {
				// Runs after each score, so when reading has already finished the upload fires as
				// soon as the last pending score arrives.
				checkAllScored();
			}

		});
	}

	/**
	 * Parses the JSON result. If parsing throws, the empty PCResult is kept and the score stays 0.
	 * The score is the mean of the line scores scaled by 100, and the span is taken from the first
	 * line only. For example, line scores 80 and 60 give (8000 + 6000) / 2 = 7000.
	 */
	private void applyScoreResult(String result, String wavFile, Object data) {
		PCResult pcresult = new PCResult();
		try {
			pcresult = JsonHp.getGson().fromJson(result,
					PCResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// data is the entity handed to recorder.record in recordCurrentPage, so the cast matches.
		BookPageDataEntity bean = (BookPageDataEntity) data;
		bean.last_result_json = result;
		bean.last_audio_path = wavFile;

		// Resetting to 0 means an unparsable or empty result scores 0 instead of keeping the
		// previous attempt's score.
		bean.last_audio_score = 0;
		if (pcresult.lines != null && !pcresult.lines.isEmpty()) {
			// begin and end are multiplied by 1000, so begin 1.2 and end 3.5 give 2300 ms.
			bean.audio_span_time = (int) (pcresult.lines.get(0).end * 1000.0 - pcresult.lines
					.get(0).begin * 1000.0);
			for (int i = 0; i < pcresult.lines.size(); i++) {
				bean.last_audio_score += (pcresult.lines.get(i).score) * 100.0;
			}
			bean.last_audio_score = bean.last_audio_score
					/ pcresult.lines.size();
		}
		scoredEntities.add(bean);

		// The recorder gets the score back on a 0–100 scale, for example 7000 / 100 = 70.
		recorder.updateScore(bean.last_audio_score / 100);
	}

	private void handleRecordFailure(final Object data) {
		showRecordFailDialog(data);
	}

	private void showRecordFailDialog(final Object data) {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage("录音失败，是否重试？");
		dialog.setCancelable(false);
		// Retry only closes the dialog; the sentence stays in recordedEntities but not in
		// scoredEntities, so the set sizes differ until it is recorded again and checkAllScored
		// cannot submit.
		dialog.setPositiveButton("重试", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("继续", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 记为0分并继续
				BookPageDataEntity bean = (BookPageDataEntity) data;
				bean.last_result_json = "";
				bean.last_audio_path = "";
				bean.last_audio_score = 0;
				scoredEntities.add(bean);
				onPageFinished();
				checkAllScored();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void onPageFinished() {
		int loc = 0;
		// Finds the current page's index by identity or by id; if several match, the last one
		// wins.
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i) == currentPageView.getmBookPageEntity()
					|| pageList.get(i).id == currentPageView
							.getmBookPageEntity().id) {
				loc = i;
			}
		}
		readState = currentPageView.getCurrentRegion();

		// Only a finished page (region -1) moves on; if no clickable page follows, the whole
		// reading is finished.
		if (readState == -1) {
			if (!moveToNextClickablePage(loc)) {
				finishedReading = true;
				micVisualizer.setVisibility(View.GONE);
				guideText.setVisibility(View.GONE);

				// Example: 5 recorded and 4 scored shows the scoring dialog; the fifth score then
				// reaches checkAllScored, which hides it and submits.
				if (recordedEntities.size() > scoredEntities.size()) {
					showLoadingDialog("正在打分");
				}
			}
		}

	}

	/**
	 * Called from onScoreComplete and from the "continue" choice; it submits only once reading has
	 * finished and every recorded sentence has a score.
	 */
	private void checkAllScored() {
		if (finishedReading && scoredEntities.size() == recordedEntities.size()) {
			hideLoadingDialog();
			FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
			submitReadResult();
		}
	}

	/**
	 * Reads the lesson fields from the intent, then sends request 240 with a stoppable loading
	 * dialog; onRequestSuccess handles the response.
	 */
	private void loadHomeworkData() {
		catalog = (ReadTextEntity) getIntent().getSerializableExtra(CATALOG_KEY);
		homeworkId = catalog.homework_id;
		gradeId = catalog.grade_id;
		term = catalog.term;
		bookType = catalog.book_type;
		// 获取已完成的熟读任务
		executeLoadingCanStop(RequestFactory.create(240, homeworkId,
				catalog.lesson_id, 0, catalog.homework_item_type), this);
	}

	/**
	 * Hands the finished readings to the header; a start press begins a reading only in read mode
	 * and just shows a toast during recording.
	 */
	private void setupHeaderBar() {
		// 加载读书段落条
		headerBar.setData(readTexts, catalog);
		headerBar.refresh();
		headerLayout.setVisibility(View.VISIBLE); // 显示段落进度条
		headerBar.setOnStartButtonClickListener(new LessonHeaderBar.OnStartButtonClickListener() {
			@Override
			public void onStartButtonClick(int count) {
				if (BookPageController.get().getMode() == readMode) {
					startReading(count);
				} else if (BookPageController.get().getMode() == recordMode) {
					// 当前在录音阶段，需先完成熟读
					toast("请先完成当前熟读");
				}
			}
		});

		// Posted so that it runs after layout, when the first button's position can be measured;
		// the guide appears only before any reading, placed 46 dp left of that button.
		headerBar.post(new Runnable() {
			@Override
			public void run() {
				if (readTexts.isEmpty()) {
					int x = headerBar.getFirstButtonLocation()[0]
							- DensityUtils.dp2px(NewReadBookHomeworkActivity.this, 46.0F);
					GuideOverlay
							.showHeaderGuide(NewReadBookHomeworkActivity.this,
									(ViewGroup) getWindow().getDecorView(), x);
				}
			}
		});
	}

	/**
	 * A count at or above read_count is ignored. Example with read_count 3 and 1 reading done:
	 * count 2 becomes 1, so no reading can be skipped, while count 1 or 0 is used as given.
	 */
	private void startReading(int count) {
		if (count < catalog.read_count) {
			// 如果跳过某一次的开始朗读，需要调整记录范围
			if (count > readTexts.size()
					&& readTexts.size() < catalog.read_count) {
				currentReadCount = readTexts.size();
			} else {
				currentReadCount = count;
			}
			headerBar.disableButton(currentReadCount);
			prepareRecordMode();
			spendTimer.start(); // 启动计时器
		}
	}

	/**
	 * 初始化模式
	 */
	private void initModes() {
		// Read mode is the initial mode, and the shared player is attached to the speed dialog.
		readMode = ReadBookMode.instance();
		mediaController = AudioPlayer.getInstance();
		speedDialog = SeekBarDialog.create();
		speedDialog.setPlayerController(mediaController);
		changeSpeedButton.setVisibility(View.VISIBLE);
		currentMode = readMode;
		BookPageController.get().setMode(currentMode);
	}

	private void initPagerAdapter() {
		pagerAdapter = new ReadPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * 资源加载
	 */
	private void loadResources() {
		// Without a cached version, the progress tip is shown for a first download; otherwise a
		// plain loading dialog is used. Either way the loader reports back through
		// BookDownloadEvent.
		if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType, unitType,
				2) == null) {
			showDownloadTip();
		} else {
			showLoadingDialog();
		}
		BookDataLoader.obtain(gradeId, term, bookType, unitType, 2).load();
	}

	/**
	 * The dialog is recreated on demand, because dismissDownloadTip drops the reference.
	 */
	private void showDownloadTip() {
		if (tipDialog == null) {
			createDownloadTip();
		}
		loadingShown = false;
		tipDialog.show();
	}

	private void createDownloadTip() {
		tipDialog = new ConfirmDialog(this);
		tipDialog.setPositiveButton("知道了", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDownloadTip();
				if (!loadingShown) {
					NewReadBookHomeworkActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoadingDialog();
						}
					});
				}
			}
		});
		Spanned msg = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>"
				+ "已经加载了<font color='#FF6C00'>0%</font>的数据");
		tipDialog.setMessage(msg);
	}

	private void dismissDownloadTip() {
		if (tipDialog != null) {
			tipDialog.dismiss();
			// Clearing the field stops updateDownloadTip from writing into a closed dialog and
			// makes the next show build a new one.
			tipDialog = null;
		}
	}

	private void updateDownloadTip(int progress) {
		if (tipDialog != null) {
			Spanned msg = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>"
					+ "已经加载了<font color='#FF6C00'>" + progress
					+ "%</font>的数据");
			tipDialog.setMessage(msg);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_change_speed:
			if (speedDialog != null) {
				speedDialog.show(this);
			}
			break;
		case R.id.tv_right_retry: // 重试或重读
			if (BookPageController.get().getMode() == readMode) {
				// In read mode the retry button starts the next unfinished reading, for example
				// index 2 after two readings; in record mode it restarts the current one.
				startReading(readTexts.size());
			} else if (BookPageController.get().getMode() == recordMode) {
				restartRecording();
			}
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_quit: // 当前在录音阶段，这时先退出熟读
			// Re-enables the abandoned reading's header button and returns to read mode; the
			// recorded sets are cleared only when the next reading starts.
			headerBar.enableButton(currentReadCount);
			restoreReadMode();
			break;
		case R.id.tv_submit://提交
			if (readTexts.size() == 0) {
				toast("请至少熟读一遍");
			} else {
				submitHomework();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The 250 request is sent only on confirmation, behind a loading dialog; its response is
	 * handled in onRequestSuccess.
	 */
	private void confirmSubmit(final RequestInfo info) {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle("提示")
				.setMessage("作业只能提交一次，提交之后无法进行更改，确认提交？").setCancelable(false)
				.setPositiveButton("确认提交", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoadingDialog();
						execute(info,
								NewReadBookHomeworkActivity.this);
						dialog.dismiss();
					}
				}).setNegativeButton("再想想", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 提交作业
	 */
	private void submitHomework() {
		RequestInfo info = RequestFactory.create(250, catalog.homework_id,
				catalog.lesson_id, catalog.homework_item_type);
		confirmSubmit(info);
	}

	/**
	 * The sentence is added to recordedEntities before recording, so onPageFinished can tell that
	 * scores are still pending. The entity is passed as the callback data object and recordMode
	 * stays busy until a callback clears it.
	 */
	private void recordCurrentPage() {
		BookPageDataEntity clickData = currentPageView.getCurrentBoookEntity();
		recordedEntities.add(clickData);
		recordMode.setRecording(true);
		recorder.record(clickData, clickData.english_text, "",
				ScoreAdjustUtil.getOralTestRatio());
	}

	/**
	 * 准备录音模式
	 */
	private void prepareRecordMode() {

		// When not already on page 0, jumps there and starts its recitation; swiping is then
		// disabled, so pages advance only through moveToNextClickablePage.
		if (viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
			BookImageClickView curView = pageViews.get(0);
			curView.startRecite(); // 自动播放该页音频
		}
		GuideOverlay.showGuide(this, (ViewGroup) getWindow().getDecorView(),
				"NEW_HOMEWORK_READ_GUIDE");
		FileUtils.clearDirectory(AppConfig.getAudioRecordDir()); // 清理文件夹
		BookPageController.get().setMode(recordMode);
		viewPager.swipeEnabled = false;
		guideText.setVisibility(View.VISIBLE);
		micVisualizer.setVisibility(View.VISIBLE);
		changeSpeedButton.setVisibility(View.GONE);

		setRetryButtons(true);
		// Both sets and the flags are reset, so every reading is scored and averaged on its own.
		scoredEntities.clear();
		recordedEntities.clear();
		finishedReading = false;
		readState = 1;
	}

	/**
	 * In read mode the start button is hidden once all readings are done, for example 3 of 3.
	 */
	private void setRetryButtons(boolean isRecordMode) {
		if (isRecordMode) {
			retryButton.setVisibility(View.VISIBLE);
			retryButton.setText("重读");
			quitButton.setVisibility(View.VISIBLE);
			quitButton.setText("退出熟读");
		} else {
			retryButton
					.setVisibility((readTexts.size() == catalog.read_count) ? View.GONE
							: View.VISIBLE);
			retryButton.setText("开始熟读");
			quitButton.setVisibility(View.GONE);
		}
	}

	private void initRecordMode() {
		recordMode = new ReciteTouchHandler();
	}

	private void restoreReadMode() {
		BookPageController.get().setMode(readMode);
		viewPager.swipeEnabled = true;
		guideText.setVisibility(View.GONE);
		micVisualizer.setVisibility(View.GONE);
		changeSpeedButton.setVisibility(View.VISIBLE);
		viewPager.setCurrentItem(0);
		setRetryButtons(false);
	}

	/**
	 * Same reset as prepareRecordMode, minus the guide, the directory clear and the speed button;
	 * it always ends by starting recitation on the current page.
	 */
	private void restartRecording() {
		BookPageController.get().setMode(recordMode);
		if (viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
			BookImageClickView curView = pageViews.get(0);
			curView.startRecite(); // 自动播放该页音频
		}
		guideText.setVisibility(View.VISIBLE);
		micVisualizer.setVisibility(View.VISIBLE);
		setRetryButtons(true);
		recordedEntities.clear();
		scoredEntities.clear();
		finishedReading = false;
		readState = 1;
		currentPageView.startRecite();
	}

	protected void onResume() {
		spendTimer.resume();
		super.onResume();
	}

	/**
	 * While recording only the player is paused; in read mode the current page view is released.
	 */
	public void onPause() {
		if (BookPageController.get().getMode() instanceof ReciteTouchHandler) {
			if (mediaController != null) {
				mediaController.pause();
			}
		} else {
			if (currentPageView != null)
				currentPageView.release();
		}
		spendTimer.pause(); // 暂停计时器
		super.onPause();
	}

	protected void onDestroy() {
		KeepScreenOn.getInstance().setKeepOn(false);
		// The controller is shared and holds page views and the mode, so it is reset here; pending
		// handler messages are dropped and the EventBus registration is removed.
		BookPageController.get().reset();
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
		spendTimer.release(); // 销毁计时器
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * 获取该页所包含的资源文件（图片和音频文件）中尚未下载的列表
	 */
	private ArrayList<ResourceFileEn> getPageResources(int index) {
		// The page image is looked up with type 1 when its file is missing; missing audio ids are
		// gathered and fetched in one type-2 query.
		ArrayList<ResourceFileEn> resources = new ArrayList<ResourceFileEn>();
		BookPageEntity page = pageList.get(index);
		File file = new File(AppConfig.getImagePath(page.image));
		if (!file.exists()) {
			ResourceFileEn en = ResourceFileDao.getInstance().findOne(page.image, 1);
			resources.add(en);
		}
		ArrayList<Long> resourceIds = new ArrayList<Long>();
		for (int i = 0; i < page.click_data.size(); i++) {
			BookPageDataEntity entity = page.click_data.get(i);
			file = new File(AppConfig.getAudioPath(entity.audio_id));
			if (!file.exists()) {
				resourceIds.add(Long.valueOf(entity.audio_id));
			}
		}

		if (resourceIds.size() != 0) {
			ArrayList<ResourceFileEn> list = ResourceFileDao.getInstance()
					.findList(resourceIds, 2);
			if (list != null) {
				resources.addAll(list);
			}
		}
		return resources;
	}

	/**
	 * Binds at once when nothing is missing; otherwise it records currentPageId and starts a
	 * download, and the page is bound after the SUCCESS event.
	 */
	public void loadPageAudio(BookImageClickView view, int index) {
		// 下载数据
		ArrayList<ResourceFileEn> resources = getPageResources(index);
		if (resources.size() == 0) {
			// 如果该页的资源已全部下载完成，则直接绑定数据到View上
			bindPageView(view, index);
		} else {
			showDownloadProgress();// 显示下载进度框
			currentPageId = pageList.get(index).id;
			DownloadCacheHelper.get(currentPageId).download(resources,
					this);
		}
	}

	/**
	 * 绑定数据到一个BookImageClickView
	 */
	private void bindPageView(BookImageClickView view, int index) {
		view.setBookPage(pageList.get(index));
		BookPageController.get().addView(view);
		if (mediaController != null) {
			view.setMediaPlayerController(mediaController);
		}
		// The "init" tag marks a bound view; setPrimaryItem starts loading only for views with no
		// tag.
		view.setTag("init");
		if (catalog != null) {
			view.setExamLession(catalog.lesson_id);
		}
	}

	/**
	 * 显示下载资源进度框
	 */
	private void showDownloadProgress() {
		// A single dialog is reused, dismissed and reshown, and page swiping is blocked while the
		// download runs.
		if (downloadDialog == null) {
			downloadDialog = new DownProgressDialog();
		} else {
			downloadDialog.dismiss();
		}
		downloadDialog.show(this);
		viewPager.setPagingScroll(false);
	}

	private void hideDownloadProgress() {
		if (downloadDialog != null) {
			downloadDialog.dismiss();
			// Swiping comes back, except while recording, where it stays off.
			viewPager.setPagingScroll(BookPageController.get().getMode() != recordMode);
		}
	}

	/**
	 * 获取到课文数据后加载对应的资源
	 */
	private void onBookPagesLoaded() {
		hideLoadingDialog(); // 去除加载书本资源弹框

		// Pages without click data for this lesson are dropped before the header and pager are set
		// up.
		pageList = filterPagesByLesson(pageList);
		if (pageList.size() == 0) {
			toast("没有找到课文哦！");
			finish();
		}
		if (pageList.size() > 1) { // 多页翻转引导信息
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			GuideOverlay.showPageGuide(this, (ViewGroup) getWindow().getDecorView(),
					params);
		}
		setupHeaderBar();
		setRetryButtons(false);
		// The adapter count comes from pageList, so this notify makes the pager create the page
		// views.
		pagerAdapter.notifyDataSetChanged();
	}

	private ArrayList<BookPageEntity> filterPagesByLesson(
			ArrayList<BookPageEntity> list) {
		ArrayList<BookPageEntity> result = new ArrayList<BookPageEntity>();
		// 只保留含有本课点读数据的页
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).click_data == null
					|| list.get(i).click_data.isEmpty()) {
				continue;
			}
			for (BookPageDataEntity bean : list.get(i).click_data) {
				if (bean.lesson_id == catalog.lesson_id) {
					result.add(list.get(i));
					break;
				}
			}
		}
		return result;
	}

	private void showNetworkErrorDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
		dialog.setCancelable(false);
		dialog.setPositiveButton("重试", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Retry refreshes the same loader key, and its result comes back through
				// BookDownloadEvent.
				BookDataLoader.obtain(gradeId, term, bookType, unitType, 2)
						.refresh();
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

	private void showResourceUpdateDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage("检测到书本资源有更新，是否更新？");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showLoadingDialog();
				BookDataLoader.obtain(gradeId, term, bookType, unitType, 2)
						.refresh();
			}
		});

		dialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Without the update, the book already cached is shown.
				pageList = (ArrayList) BookPageDao.getInstance().query(gradeId, term, bookType,
						unitType, 2);
				onBookPagesLoaded();
			}
		});
		dialog.show();
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Page views are created per position; setPrimaryItem tracks the visible one for recording and
	 * for the shared controller.
	 */
	private class ReadPagerAdapter extends PagerAdapter {

		public Object instantiateItem(ViewGroup container, int position) {
			return createPageView(container, position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// setPrimaryItem is called repeatedly for the same page, so the work runs only when
			// the primary object changes.
			if (currentPageView != null && currentPageView.equals(object)) {
			} else {
				if (object instanceof BookImageClickView) {
					currentPageView = (BookImageClickView) object;
					BookPageController.get().setCurrentView(
							(BookImageClickView) object);
					if (currentPageView.getTag() == null) {
						loadPageAudio(currentPageView, position);
					}
				}
			}
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getCount() {
			return (pageList != null) ? pageList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * A page is bound here only when all its resources are on disk; otherwise it stays unbound
		 * until it becomes primary and loadPageAudio downloads the rest.
		 */
		public View createPageView(ViewGroup container, final int index) {
			BookImageClickView page = (BookImageClickView) View.inflate(
					NewReadBookHomeworkActivity.this,
					R.layout.read_book_pager_item, null);
			ArrayList<ResourceFileEn> resources = getPageResources(index);
			if (resources.size() == 0) {
				// 如果该页的资源已全部下载完成，则直接绑定数据到View上
				bindPageView(page, index);
			}
			container.addView(page);
			pageViews.put(index, page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			if (object instanceof BookImageClickView) {
				// Removing the view from the controller and from pageViews keeps both limited to
				// views the pager still holds.
				pageViews.remove(position);
				BookPageController.get().removeView(
						(BookImageClickView) object);
			}
		}
	}

	public void onEventMainThread(DownloadEvent event) {
		// The event's contents are not read; the state comes from the task stored under
		// currentPageId, and nothing happens when there is no such task.
		DownloadTask task = DownloadTask.find(currentPageId);// 判断是不是当前的下载
		if (task != null) {
			if (task.getState().equals(DownloadEvent.DownloadState.LOADING)) {
				downloadDialog.setProgress(task.getProgress());
			} else if (task.getState().equals(DownloadEvent.DownloadState.FAILURE)) {
				hideDownloadProgress();
				DensityUtils.showToast(this, "下载资源失败，请检查您的网络设置");
			} else if (task.getState().equals(DownloadEvent.DownloadState.PAUSE)) {
			} else if (task.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
				// On success the task is removed and the current view is bound at the current
				// pager position.
				DownloadTask.remove(currentPageId);
				downloadDialog.setProgress(100);
				hideDownloadProgress();
				bindPageView(currentPageView, viewPager.getCurrentItem());
			}
		}
	}

	public void onEventMainThread(BookDownloadEvent event) {
		// Events for another grade, term, book type or unit are ignored.
		if (event.gradeId != gradeId || event.volume != term
				|| event.bookType != bookType || event.exerciseType != unitType) {
			return;
		}
		if (event.state.equals(BookDownloadEvent.BookDownloadState.LOADING)) {
			updateDownloadTip(event.progress);
		} else if (event.state
				.equals(BookDownloadEvent.BookDownloadState.FAILURE)) {
			dismissDownloadTip();
			hideLoadingDialog();
			// On failure or no data, a cached version is still shown when one exists; otherwise a
			// network error or in-development dialog follows.
			if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType,
					unitType, 2) != null) {
				pageList = (ArrayList) BookPageDao.getInstance().query(gradeId, term, bookType,
						unitType, 2);
				onBookPagesLoaded();
			} else {
				showNetworkErrorDialog();
			}
		} else if (event.state
				.equals(BookDownloadEvent.BookDownloadState.NO_DATA)) {
			dismissDownloadTip();
			hideLoadingDialog();
			if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType,
					unitType, 2) != null) {
				pageList = (ArrayList) BookPageDao.getInstance().query(gradeId, term, bookType,
						unitType, 2);
				onBookPagesLoaded();
			} else {
				showCourseInDevelopDialog();
			}
		} else if (event.state
				.equals(BookDownloadEvent.BookDownloadState.UPDATE)) {
			dismissDownloadTip();

			hideLoadingDialog();
			showResourceUpdateDialog();
		} else if (event.state
				.equals(BookDownloadEvent.BookDownloadState.SUCCESS)) {
			hideLoadingDialog();
			dismissDownloadTip();
			pageList = (ArrayList) BookPageDao.getInstance().query(gradeId, term, bookType,
					unitType, 2);
			if (pageList != null) {
				onBookPagesLoaded();
			} else {
				// With no page list, the activity closes only when homework_id is 0.
				if (catalog.homework_id == 0) {
					toast("没有资源信息！课程暂未开放哦！");
					finish();
				}

			}
		}
	}

	/**
	 * 显示课程开发中提示框
	 */
	private void showCourseInDevelopDialog() {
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

	/**
	 * 提交朗读结果
	 */
	private void submitReadResult() {
		headerBar.enableButton(currentReadCount);
		// Integer mean of the sentence scores: 7000, 5000 and 0 give 12000 / 3 = 4000.
		totalScore = 0;
		for (BookPageDataEntity entity : recordedEntities) {
			totalScore += entity.last_audio_score;
		}
		totalScore /= recordedEntities.size();
		resultEntity = buildReadResult();
		uploadReadResult(resultEntity);
	}

	/**
	 * 构建一个朗读结果对象
	 */
	private ReadTextEntity buildReadResult() {
		ReadTextEntity entity = new ReadTextEntity();
		entity.score = totalScore;
		entity.lesson_id = catalog.lesson_id;
		entity.homework_id = catalog.homework_id;
		entity.read_type = catalog.read_type;
		entity.user_sentence_data = buildSentenceList();
		// The star level uses the score divided by 100, so 4000 becomes 40.0.
		entity.star = ScoreAdjustUtil.getScoreLevel(totalScore / 100f,
				ScoreAdjustUtil.ModuleType.Recite);
		entity.current_read_count = currentReadCount;
		entity.homework_item_type = catalog.homework_item_type;
		// 停止计时并计算耗时
		spendTimer.pause();
		entity.spend_time = spendTimer.getSpendTime();
		return entity;
	}

	/**
	 * 上传朗读结果到服务器
	 */
	private void uploadReadResult(ReadTextEntity readResult) {
		// Request 249 uploads the reading; on success onRequestSuccess re-runs 240, and since
		// firstLoad is false that refreshes the header and restores read mode.
		RequestInfo info = RequestFactory.create(249, readResult);
		executeLoadingCanStop(info, this);
	}

	/**
	 * 构建朗读结果的句子列表
	 */
	private List<LessonSentenceEntity> buildSentenceList() {
		// One sentence per recorded entity, in recording order, with path, score, span and result
		// JSON copied over.
		List<LessonSentenceEntity> result = new ArrayList<LessonSentenceEntity>();
		for (BookPageDataEntity bean : recordedEntities) {
			LessonSentenceEntity sentence = new LessonSentenceEntity();
			sentence.english_text = bean.english_text;
			sentence.chinese_text = bean.chinese_text;
			sentence.last_audio_url = bean.last_audio_path;
			sentence.last_score = bean.last_audio_score;
			sentence.last_audio_span_time = bean.audio_span_time;
			sentence.last_yun_json = bean.last_result_json;
			result.add(sentence);
		}
		return result;
	}

	private void showSubmitSuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage("恭喜你，熟读课文作业已提交成功！");
		dialog.setCancelable(false);
		dialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The event is posted before the activity finishes.
				EventBus.getDefault().post(new HomeworkSubmittedEvent());
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onRequestSuccess(RequestInfo request, RequestResponse response) {
		// The loading dialog is hidden for every request type before the result is checked.
		hideLoadingDialog();
		if (response.isSuccess()) {
			switch (request.getType()) {
			case 240:
				List<ReadTextEntity> list = (List<ReadTextEntity>) response
						.getData();
				// Replaced with the fresh list, so readTexts.size() now counts the readings the
				// server reports.
				if (readTexts == null) {
					readTexts = new ArrayList<ReadTextEntity>();
				}
				readTexts.clear();
				readTexts.addAll(list);
				if (firstLoad) {
					loadResources(); // 加载课文对应的资源
				} else {
					headerBar.refresh();
					headerBar.setCurrentIndex(currentReadCount);
					restoreReadMode();
				}
				firstLoad = false;
				break;
			case 249://提交课文
				executeLoadingCanStop(
						RequestFactory.create(240, homeworkId, catalog.lesson_id,
								0, catalog.homework_item_type), this); // 再次刷新
				break;
			case 250: // 提交作业
				showSubmitSuccessDialog();
				break;
			default:
				break;
			}
		} else {
			// On a failed response, a failed upload returns to read mode, and a failed submit with
			// code 2 posts HomeworkSubmitFailedEvent and closes; the server message is shown in
			// every failure case.
			switch (request.getType()) {
			case 249://提交课文
				restoreReadMode();
				break;
			case 250://提交作业
				if (response.getCode() == 2) {
					EventBus.getDefault().post(
							new HomeworkSubmitFailedEvent());
					finish();
				}
				break;
			default:
				break;
			}
			toast(response.getMessage());
		}
	}

	@Override
	public void onRequestFailure(RequestInfo request, String failReason) {
		// A failed upload leaves recording mode; other request types only show the reason.
		if (request.getType() == 249) {
			restoreReadMode();
		}
		toast(failReason);
		hideLoadingDialog();
	}

	/**
	 * Recursively skips following pages that have no click data and recites the first one that has
	 * some. Example: from index 1 with page 2 empty and page 3 filled, it moves to 3; from the
	 * last index it returns false.
	 */
	private boolean moveToNextClickablePage(int index) {
		boolean result = false;
		if (index < pageList.size() - 1) {
			if (pageList.get(index + 1).click_data == null
					|| pageList.get(index + 1).click_data.isEmpty()) {
				result = moveToNextClickablePage(index + 1);
			} else {
				viewPager.setCurrentItem(index + 1);
				BookImageClickView curView = pageViews.get(index + 1);
				curView.startRecite();
				result = true;
			}
		}
		return result;
	}

}
