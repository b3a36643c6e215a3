/*
 * Runs a recite-the-text homework screen: it fetches the homework records for one lesson, loads
 * that lesson's book pages into a pager of clickable page images, records the learner reciting
 * each region page by page, and submits the scores. Control runs from the type 240 request to the
 * book loader, whose BookDownloadEvent supplies page data to applyPageData; the adapter then
 * builds page views, downloading missing image and audio files before binding. Recorder callbacks
 * fill recordedEntities and scoredEntities, and once the last page is done and both sets match in
 * size, the results are sent as request 249. The mode held by BookPageController (read or recite)
 * is shared state that the buttons, header, download dialog and pause logic all consult.
 */
package com.pelbelor.fep.aphone.activity.study;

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
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.event.GoToPageEvent;
import com.pelbelor.fep.aphone.event.HomeworkSubmitFailedEvent;
import com.pelbelor.fep.aphone.event.HomeworkSubmittedEvent;
import com.pelbelor.fep.aphone.event.NextPageEvent;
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
import com.pelbelor.fep.aphone.util.LogUtil;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;
import com.pelbelor.fep.aphone.util.media.MediaPlayerController;
import com.pelbelor.fep.aphone.util.record.AudioRecorder;
import com.pelbelor.fep.aphone.util.record.StudyTimer;
import com.speech.evaluation.sdk.core.api.EvalError;
import com.speech.evaluation.sdk.core.api.SpeechEvaluator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseRequestActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;

/**
 * 背课文作业
 */
public class NewReciteBookHomeworkActivity extends BaseRequestActivity implements RequestCallback {
	/**
	 * Intent key under which launch stores the ReadTextEntity that readIntentExtras and
	 * loadHomeworkList read back.
	 */
	private static final String EXTRA_ENTITY = "entity";

	@ViewInject(R.id.vp_container)
	private HackyViewPager viewPager;

	private BookPagerAdapter pagerAdapter;
	/**
	 * Page view the pager last reported as primary in setPrimaryItem; the recorder callbacks read
	 * the current region entity from it, so it is null until the first page is shown.
	 */
	private BookImageClickView currentPageView;

	@ViewInject(R.id.iv_back)
	private ImageView backButton;

	/**
	 * Shared singleton modes handed to BookPageController; comparing the controller's mode with
	 * these decides whether the screen is reading or reciting.
	 */
	private BookMode readState, reciteState;

	@ViewInject(R.id.tv_change_speed)
	private TextView changeSpeedButton;

	@ViewInject(R.id.tv_right_retry)
	private TextView retryButton;
	@ViewInject(R.id.tv_submit)
	private TextView submitButton;
	@ViewInject(R.id.tv_quit)
	private TextView quitButton;
	/**
	 * Playback speed dialog wired to the audio player controller and opened from the speed button.
	 */
	private SeekBarDialog speedDialog;

	@ViewInject(R.id.rv_micphone)
	private RecorderVisulizer recorderVisualizer;
	/**
	 * Created in initRecorder, stopped in onStop, released and nulled in onDestroy.
	 */
	private AudioRecorder recorder;

	/**
	 * Book pages for this lesson after filterPagesForLesson; an index into this list is also the
	 * pager position.
	 */
	private ArrayList<BookPageEntity> pageEntities;
	private MediaPlayerController mediaController;
	private DownProgressDialog downloadDialog;
	/**
	 * Adapter position to view for pages the ViewPager has instantiated; filled in createPageView
	 * and emptied in destroyItem, so it holds only live pages.
	 */
	private HashMap<Integer, BookImageClickView> pageViews = new HashMap<Integer, BookImageClickView>();

	private int lessonType = 0;
	/**
	 * Region index the current page reports after a recording; set back to 1 when a recitation
	 * starts.
	 */
	private int sentenceIndex = 1;
	/**
	 * Set when no later page with click data remains; together with equal set sizes it lets
	 * onScoreChecked end the recitation.
	 */
	private boolean allPagesDone;
	/**
	 * Entries enter when recording starts and leave only in resetForRecite; as a LinkedHashSet it
	 * keeps recording order for buildSentenceList and holds an equal entry only once.
	 */
	private LinkedHashSet<BookPageDataEntity> recordedEntities = new LinkedHashSet<>();   //已经录音的条目
	/**
	 * Gets an entry after a score arrives or after the learner continues past a failed recording,
	 * so its size reaches that of recordedEntities only when every recording has an outcome.
	 */
	private LinkedHashSet<BookPageDataEntity> scoredEntities = new LinkedHashSet<>();  //已经打分的条目
	/**
	 * Checked by finishRecite to choose between the retry dialog and submission; cleared in
	 * resetForRecite.
	 */
	private boolean hasScoreError = false;

	private ConfirmDialog alertDialog;

	private boolean hasCachedData = false;            //是否检测存在缓存数据

	/**
	 * First item of the fetched homework list, or the entity just built by submitHomework; the
	 * header guide appears only while it is null and the list is empty.
	 */
	private ReadTextEntity submitEntity;
	/**
	 * Copied from the launch entity; gradeId, term and bookType, with lessonType, key the book
	 * cache, the loader and the download events.
	 */
	private int homeworkId;
	private List<ReadTextEntity> homeworkItems = new ArrayList<>();
	private int gradeId;
	private int term;
	private int bookType;

	// 页头
	@ViewInject(R.id.header_bar)
	private LessonHeaderBar headerBar;

	@ViewInject(R.id.ll_header)
	private LinearLayout headerLayout;

	@ViewInject(R.id.tv_guide)
	private TextView guideText;
	/**
	 * Lesson and homework the screen was launched for; filterPagesForLesson keeps only pages with
	 * a click region carrying its lesson_id.
	 */
	public ReadTextEntity lessonEntity;
	/**
	 * Id of the page whose files are downloading; it keys both DownloadCacheHelper and the
	 * DownloadTask polled in the DownloadEvent handler.
	 */
	private int currentPageId;

	/**
	 * Narrows freshly loaded pageEntities to this lesson, then refreshes the pager and header and
	 * enters the start state. With more than one page, a swipe guide overlay is centered on the
	 * decor view.
	 */
	private void applyPageData() {
		pageEntities = filterPagesForLesson(pageEntities);
		if (pageEntities.size() == 0) {
			toast("没有找到课文哦！");
			finish();
		}
		if (pageEntities.size() > 1) {
			int width = ViewGroup.LayoutParams.WRAP_CONTENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			GuideOverlay.showPageGuide(this, (ViewGroup) getWindow().getDecorView(), params);
		}
		pagerAdapter.notifyDataSetChanged();
		initHeaderBar();
		showStartState();
	}

	/**
	 * Keeps, in order, each page having at least one click region whose lesson_id equals the
	 * launch lesson's; pages with null or empty click_data are dropped. For lesson 3, pages whose
	 * regions hold lessons [3], [], [3, 4] give the first and third.
	 */
	private ArrayList<BookPageEntity> filterPagesForLesson(ArrayList<BookPageEntity> pageEntities) {
		ArrayList<BookPageEntity> result = new ArrayList<>();
		for (int i = 0; i < pageEntities.size(); i++) {
			if (pageEntities.get(i).click_data == null || pageEntities.get(i).click_data.isEmpty())
				continue;
			for (BookPageDataEntity dataEntity : pageEntities.get(i).click_data) {
				if (dataEntity.lesson_id == lessonEntity.lesson_id) {
					result.add(pageEntities.get(i));
					// One matching region is enough; the break keeps the same page from being
					// added twice.
					break;
				}
			}
		}
		return result;
	}

	//下一页
	private boolean advanceToNextPage(int index) {
		boolean moved = false;
		if (index < pageEntities.size() - 1) {
			if (pageEntities.get(index + 1).click_data == null || pageEntities.get(index + 1).click_data.isEmpty()) {
				//下页不可点读 往后再找一页
				moved = advanceToNextPage(index + 1);
			} else {
				viewPager.setCurrentItem(index + 1);
				pageViews.get(index + 1).startRecite();
				moved = true;
			}
		}
		return moved;
	}

	public static void launch(Context context, ReadTextEntity entity) {
		Intent intent = new Intent(context, NewReciteBookHomeworkActivity.class);
		intent.putExtra(EXTRA_ENTITY, entity);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_new_lesson_homework);
		EventBus.getDefault().register(this);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void onStop() {
		super.onStop();
		recorder.stop();
	}

	@Override
	public void initComponentEvent() {
		// Guide text and microphone stay hidden until a recitation starts.
		guideText.setVisibility(View.GONE);
		recorderVisualizer.setVisibility(View.GONE);
		readIntentExtras();
		pagerAdapter = new BookPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		bindClickListeners();
	}

	private void bindClickListeners() {
		retryButton.setOnClickListener(this);
		changeSpeedButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		quitButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		initRecorder();

		KeepScreenOn.getInstance().setKeepOn(true);

		//创建状态
		readState = ReadBookMode.instance();
		reciteState = ReciteMode.instance();
		//音频控制器
		mediaController = AudioPlayer.getInstance();
		//速度控制对话框
		speedDialog = SeekBarDialog.create();
		speedDialog.setPlayerController(mediaController);
		// The screen starts in read mode; startRecite later switches the shared controller to
		// reciteState.
		BookPageController.get().setMode(readState);
		//查询题目
		loadHomeworkList();
		// Study time counting starts here; onPause and onResume pause and resume it, and
		// submitHomework reads the total.
		spendTimer.start();
	}

	/**
	 * Sends a type 240 request for this homework and lesson behind a cancellable loading
	 * indicator; on the first reply onRequestSuccess goes on to load the book.
	 */
	private void loadHomeworkList() {
		lessonEntity = (ReadTextEntity) getIntent().getSerializableExtra(EXTRA_ENTITY);
		homeworkId = lessonEntity.homework_id;
		gradeId = lessonEntity.grade_id;
		term = lessonEntity.term;
		bookType = lessonEntity.book_type;
		executeLoadingCanStop(RequestFactory.create(240, homeworkId, lessonEntity.lesson_id, 0, lessonEntity.homework_item_type), this);
	}

	//检测缓存数据
	private void checkCachedData() {
		if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType, lessonType, 2) == null) {
			// 缓存库没有数据
			hasCachedData = false;
			showSlowLoadingDialog();
		} else {
			showLoadingDialog();
		}
		BookDataLoader.obtain(gradeId, term, bookType, lessonType, 2).load();
	}

	/**
	 * Builds the recorder and routes its callbacks: a start records the current region, a score or
	 * a failure is stored against the entity passed as tag, and onScoreComplete runs the
	 * completion check.
	 */
	private void initRecorder() {
		recorder = new AudioRecorder(this, recorderVisualizer);
		recorder.setEnabled(true);
		recorder.setNormalBackground(R.drawable.recorder_green_normal);
		recorder.setPressedBackground(R.drawable.recorder_green_press);
		recorder.setCallback(new AudioRecorder.RecorderCallback() {
			@Override
			public void onPrepareRecord() {
				// Before the pages have loaded there is no current page, and nothing to record yet.
				if (currentPageView == null || currentPageView.getCurrentBoookEntity() == null) {//未就绪
					toast(getResources().getString(R.string.record_fail_check_retry));
					recorder.resetState();
				}
			}

			@Override
			public void onStartRecord() {
				startRecording();
			}

			@Override
			public void onStopRecord() {

			}

			// The duration is kept on the current region entity so buildSentenceList can send it
			// as last_audio_span_time.
			@Override
			public void onRecordDuration(int durationMs) {
				if (currentPageView.getCurrentBoookEntity() != null) {
					currentPageView.getCurrentBoookEntity().audio_span_time = durationMs;
				}
			}

			@Override
			public void onScoreFailed(SpeechEvaluator scoreEngine, EvalError e, SpeechEvaluator.EvalRequest request, SpeechEvaluator.EvalResult result, Object tag, int durationMs) {
				// Error codes -1001 and -1002 open CourseLockDialog rather than the retry dialog;
				// any other error, or a failure with no error object, goes to the retry dialog for
				// the tagged entity.
				if (e != null) {
					if (e.code == -1001 || e.code == -1002) {
						CourseLockDialog.show(NewReciteBookHomeworkActivity.this);
					} else {
						onRecordFailed(tag);
					}
				} else {
					if (currentPageView.getCurrentBoookEntity() != null) {
						currentPageView.getCurrentBoookEntity().audio_span_time = durationMs;
					}
					onRecordFailed(tag);
				}
			}

			@Override
			public void onScoreSuccess(String resultJson, String audioPath, SpeechEvaluator.EvalResult result, Object tag, int spanTimeMs) {
				if (currentPageView.getCurrentBoookEntity() != null) {
					currentPageView.getCurrentBoookEntity().audio_span_time = spanTimeMs;
				}
				// The score is saved before onRecordFinished so the set sizes are current when the
				// page advance and the final check run.
				saveRecordResult(resultJson, audioPath, tag);
				onRecordFinished();
			}

			@Override
			public void onScoreComplete() {
				onScoreChecked();
			}
		});
	}


	/**
	 * Stores the raw JSON, audio path and a score on the tagged entity, where the score is the
	 * mean of the per-line scores times 100: lines scoring 0.8 and 0.6 give (80 + 60) / 2 = 70.
	 * With no lines the score stays 0. The entity is then counted as scored and the recorder shows
	 * the score divided by 100.
	 */
	private void saveRecordResult(String resultJson, String audioPath, Object tag) {
		PCResult result = new PCResult();
		// If parsing throws, the empty PCResult made above is kept.
		try {
			result = JsonHp.getGson().fromJson(resultJson, PCResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		BookPageDataEntity tagEntity = (BookPageDataEntity) tag;
		tagEntity.last_result_json = resultJson;
		tagEntity.last_audio_path = audioPath;
		tagEntity.last_audio_score = 0;

		if (result.lines != null && !result.lines.isEmpty()) {
			for (int i = 0; i < result.lines.size(); i++) {
				tagEntity.last_audio_score += result.lines.get(i).score * 100.0;
			}
			tagEntity.last_audio_score /= result.lines.size();
		}
		scoredEntities.add(tagEntity);
		recorder.updateScore(tagEntity.last_audio_score / 100);
	}

	private void onRecordFailed(final Object tag) {
		showRecordErrorDialog(tag);
	}

	/**
	 * Retry only closes the dialog so the same region can be recorded again; Continue stores an
	 * empty result with a zero score, counts the entry as scored and runs the same advance and
	 * completion steps as a success.
	 */
	private void showRecordErrorDialog(final Object tag) {
		final ConfirmDialog failDialog = new ConfirmDialog(this);
		failDialog.setMessage("录音失败，是否重试？");
		failDialog.setCancelable(false);
		failDialog.setPositiveButton("重试", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				failDialog.dismiss();
			}
		});
		failDialog.setNegativeButton("继续", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookPageDataEntity tagEntity = (BookPageDataEntity) tag;
				tagEntity.last_result_json = "";
				tagEntity.last_audio_path = "";
				tagEntity.last_audio_score = 0;
				scoredEntities.add(tagEntity);
				onRecordFinished();
				onScoreChecked();
				failDialog.dismiss();
			}
		});
		failDialog.show();
	}

	/**
	 * Finds the current page's position by identity or id, then reads the current region. A region
	 * of -1 is taken as the page being finished: the pager moves to the next page with regions,
	 * or, when none is left, the recitation is marked done and a scoring indicator is shown while
	 * some recordings still lack a result.
	 */
	private void onRecordFinished() {
		int index = 0;
		for (int i = 0; i < pageEntities.size(); i++) {
			if (pageEntities.get(i) == currentPageView.getmBookPageEntity() ||
					pageEntities.get(i).id == currentPageView.getmBookPageEntity().id) {
				index = i;
			}
		}
		sentenceIndex = currentPageView.getCurrentRegion();
		if (sentenceIndex == -1) {
			if (advanceToNextPage(index)) {

			} else {
				allPagesDone = true;
				recorderVisualizer.setVisibility(View.GONE);
				if (recordedEntities.size() > scoredEntities.size()) {
					showLoadingDialog("正在打分");
				}
			}
		}
	}

	//检测打分完成，完成条数算对，上传结果判断
	private void onScoreChecked() {
		headerBar.enableButton(0);
		if (allPagesDone && scoredEntities.size() == recordedEntities.size()) {
			FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
			hideLoadingDialog();
			finishRecite();
		}
	}

	/**
	 * Fills the header with the fetched homework items; its start button begins a recitation only
	 * from read mode. After layout, while nothing has been submitted, a guide is placed 46dp left
	 * of the first button, so a button at x = 300px on a screen with density 2 puts it at about
	 * 208px.
	 */
	private void initHeaderBar() {
		headerBar.setData(homeworkItems, lessonEntity);
		headerBar.refresh();
		headerLayout.setVisibility(View.VISIBLE);
		headerBar.setOnStartButtonClickListener(new LessonHeaderBar.OnStartButtonClickListener() {
			@Override
			public void onStartButtonClick(int position) {
				if (BookPageController.get().getMode() == readState) {
					startRecite();
					headerBar.disableButton(0);
				} else {
					toast("请先完成当前背诵");
				}
			}
		});
		headerBar.post(new Runnable() {
			@Override
			public void run() {
				if (homeworkItems.isEmpty() && submitEntity == null) {
					int x = headerBar.getFirstButtonLocation()[0] - DensityUtils.dp2px(NewReciteBookHomeworkActivity.this, 46.0F);
					GuideOverlay.showHeaderGuide(NewReciteBookHomeworkActivity.this, (ViewGroup) getWindow().getDecorView(), x);
				}
			}
		});
	}

	/**
	 * Creates the dialog once and reuses it until dismissSlowLoadingDialog nulls it. Its button
	 * closes it and, while hasCachedData is false, shows the ordinary loading dialog.
	 */
	private void showSlowLoadingDialog() {
		if (alertDialog == null) {
			alertDialog = new ConfirmDialog(this);
			alertDialog.setPositiveButton("知道了", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissSlowLoadingDialog();
					if (!hasCachedData) {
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
			alertDialog.setMessage(text);
		}

		alertDialog.show();
	}

	private void dismissSlowLoadingDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Rewrites the message only while the slow-loading dialog exists; a value of 42 shows a
	 * highlighted 42%.
	 */
	private void updateLoadingProgress(int percents) {
		if (alertDialog != null) {
			Spanned text = Html.fromHtml(
					"第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + percents + "%</font>的数据");
			alertDialog.setMessage(text);
		}
	}

	/**
	 * Copies the launch entity's ids into fields before the adapter is created.
	 */
	private void readIntentExtras() {
		lessonEntity = (ReadTextEntity) getIntent().getSerializableExtra(EXTRA_ENTITY);
		homeworkId = lessonEntity.homework_id;
		gradeId = lessonEntity.grade_id;
		term = lessonEntity.term;
		bookType = lessonEntity.book_type;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_change_speed:
				if (speedDialog != null) {
					speedDialog.show(this);
				}
				break;
			// Retry also serves as the start button: from read mode it first disables the header
			// start button, then restarts the recitation from page one.
			case R.id.tv_right_retry:
				if (BookPageController.get().getMode() != reciteState) {
					headerBar.disableButton(0);
				}
				startRecite();
				break;
			case R.id.iv_back:
				finish();
				break;
			// Stop returns to read mode and re-enables the header start button without submitting
			// anything.
			case R.id.tv_quit:
				headerBar.enableButton(0);
				showStartState();
				break;
			case R.id.tv_submit:
				// Final submission needs at least one saved recitation in the fetched list.
				if (homeworkItems.size() == 0) {
					toast("请完成背诵作业");
					break;
				}
				confirmSubmit();
				break;
		}
	}

	/**
	 * Request type 250 is sent only after confirmation; its reply shows the success dialog or,
	 * with code 2, posts HomeworkSubmitFailedEvent.
	 */
	private void confirmSubmit() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle("提示")
				.setMessage("作业只能提交一次，提交之后无法进行更改，确认提交？")
				.setCancelable(false)
				.setPositiveButton("确认提交", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoadingDialog();
						execute(RequestFactory.create(250, lessonEntity.homework_id, lessonEntity.lesson_id, lessonEntity.homework_item_type), NewReciteBookHomeworkActivity.this);
						dialog.dismiss();
					}
				})
				.setNegativeButton("再想想", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Adds the current region to recordedEntities before recording, so the completion check waits
	 * for this entry's score; the entity is also the tag handed back in the scoring callbacks.
	 */
	private void startRecording() {
		BookPageDataEntity dataEntity = currentPageView.getCurrentBoookEntity();
		recordedEntities.add(dataEntity);
		recorder.record(dataEntity, dataEntity.english_text, "", ScoreAdjustUtil.getOralTestRatio());
	}

	/**
	 * Deletes earlier recordings and empties both tracking sets, so a new run's counts start from
	 * zero.
	 */
	private void resetForRecite() {
		retryButton.setVisibility(View.VISIBLE);
		guideText.setVisibility(View.VISIBLE);
		recorderVisualizer.setVisibility(View.VISIBLE);
		FileUtils.clearDirectory(AppConfig.getAudioRecordDir());
		scoredEntities.clear();
		recordedEntities.clear();
		allPagesDone = false;
		hasScoreError = false;
		sentenceIndex = 1;
		GuideOverlay.showGuide(this, (ViewGroup) getWindow().getDecorView(), "NEW_HOMEWORK_RECITE_GUIDE");
	}

	//显示页头和按钮
	private void showStartState() {
		if (viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
		}
		viewPager.swipeEnabled = true;
		BookPageController.get().setMode(readState);

		changeSpeedButton.setVisibility(View.VISIBLE);

		retryButton.setVisibility(homeworkItems.isEmpty() ? View.VISIBLE : View.GONE);
		retryButton.setText("开始背诵");
		quitButton.setVisibility(View.GONE);
		guideText.setVisibility(View.GONE);
		recorderVisualizer.setVisibility(View.GONE);
	}

	//显示背诵
	private void startRecite() {
		if (viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
		}
		resetForRecite();
		BookPageController.get().setMode(reciteState);
		viewPager.swipeEnabled = false;
		if (viewPager.getCurrentItem() != 0) {
			pageViews.get(0).startRecite();
		}

		changeSpeedButton.setVisibility(View.GONE);
		retryButton.setVisibility(View.VISIBLE);
		retryButton.setText("重背");
		quitButton.setVisibility(View.VISIBLE);
		quitButton.setText("停止背诵");
		guideText.setVisibility(View.VISIBLE);
		recorderVisualizer.setVisibility(View.VISIBLE);
	}

	private void releaseAllViews() {
		Iterator iterator = pageViews.keySet().iterator();
		while (iterator.hasNext()) {
			BookImageClickView view = pageViews.get(iterator.next());
			if (view != null) {
				view.release();
			}
		}
	}

	@Override
	protected void onResume() {
		spendTimer.resume();
		super.onResume();
	}

	/**
	 * Page views are released only outside recite mode; the timer is paused in both cases.
	 */
	@Override
	public void onPause() {

		if (BookPageController.get().getMode() instanceof ReciteMode) {

		} else {
			releaseAllViews();
		}
		spendTimer.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		KeepScreenOn.getInstance().setKeepOn(false);
		releaseAllViews();
		if (mediaController != null) {
			mediaController.release();
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		spendTimer.release();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Binds the page at once when its image and audio files exist; otherwise shows the download
	 * dialog and downloads the missing files under the page id, and the DownloadEvent handler
	 * binds the page when the download succeeds.
	 */
	public void preparePage(BookImageClickView clickView, int position) {
		ArrayList<ResourceFileEn> missingResList = getMissingResources(position);
		if (missingResList.size() == 0) {
			bindPageView(clickView, position);
		} else {
			showDownloadDialog();
			currentPageId = pageEntities.get(position).id;
			DownloadCacheHelper.get(currentPageId).download(missingResList, this);
		}
	}

	/**
	 * Gives the view its page data and the player, registers it with the controller and sets a
	 * tag, so setPrimaryItem does not prepare it again.
	 */
	private void bindPageView(BookImageClickView clickView, int position) {
		clickView.setBookPage(pageEntities.get(position));
		if (mediaController != null) {
			clickView.setMediaPlayerController(mediaController);
		}
		BookPageController.get().addView(clickView);
		clickView.setTag("init");
		if (lessonEntity != null)
			clickView.setExamLession(lessonEntity.lesson_id);
	}

	/**
	 * Lists the resource records to download: the page image record when its file is absent, plus
	 * one batch lookup for every region audio whose file is absent. An empty list means all files
	 * are local.
	 */
	private ArrayList<ResourceFileEn> getMissingResources(int position) {
		ArrayList<ResourceFileEn> resourceList = new ArrayList<>();
		BookPageEntity pageEntity = pageEntities.get(position);

		File imgFile = new File(AppConfig.getImagePath(pageEntity.image));
		if (!imgFile.exists()) {
			resourceList.add(ResourceFileDao.getInstance().findOne(pageEntity.image, 1));
		}
		ArrayList<Long> audioIdList = new ArrayList<>();
		for (int i = 0; i < pageEntity.click_data.size(); i++) {
			BookPageDataEntity clickData = pageEntity.click_data.get(i);
			File audioFile = new File(AppConfig.getAudioPath(clickData.audio_id));
			if (!audioFile.exists()) {
				audioIdList.add(clickData.audio_id);
			}
		}
		if (audioIdList.size() != 0) {
			List<ResourceFileEn> audioResList = ResourceFileDao.getInstance().findList(audioIdList, 2);
			if (audioResList != null) {
				resourceList.addAll(audioResList);
			}
		}
		return resourceList;
	}

	/**
	 * Keeps one dialog, dismissing a shown one before showing it again, and stops paging while
	 * files download.
	 */
	private void showDownloadDialog() {
		if (downloadDialog == null) {
			//初始化下载对话框
			downloadDialog = new DownProgressDialog();
		} else {
			downloadDialog.dismiss();
		}
		downloadDialog.show(this);
		viewPager.setPagingScroll(false);
	}

	private void dismissDownloadDialog() {
		if (downloadDialog != null) {
			downloadDialog.dismiss();
			// Swiping comes back, except in recite mode, where it stays off.
			viewPager.setPagingScroll(BookPageController.get().getMode() != reciteState);
		}
	}

	/**
	 * Confirming posts HomeworkSubmittedEvent before the screen closes.
	 */
	private void showSubmitSuccess() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage("恭喜你，背诵课文作业已提交成功！").setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new HomeworkSubmittedEvent());
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onRequestSuccess(RequestInfo info, RequestResponse response) {
		hideLoadingDialog();
		// A failed type 250 reply with code 2 posts HomeworkSubmitFailedEvent, a failed 249
		// returns to read mode, and every failed reply shows its message and stops here.
		if (!response.isSuccess()) {
			if (response.getCode() == 2 && info.getType() == 250) {
				EventBus.getDefault().post(new HomeworkSubmitFailedEvent());
			} else if (info.getType() == 249) {
				showStartState();
			}
			toast(response.getMessage());
			return;
		}
		switch (info.getType()) {
			// The fetched list replaces homeworkItems and its first item becomes submitEntity.
			// Only the first reply starts book loading; later replies refresh the header and
			// return to the start state.
			case 240://作业
				List<ReadTextEntity> items = (List<ReadTextEntity>) response.getData();
				if (homeworkItems == null) {
					homeworkItems = new ArrayList<>();
				}
				homeworkItems.clear();
				homeworkItems.addAll(items);
				if (!homeworkItems.isEmpty()) {
					submitEntity = homeworkItems.get(0);
				}
				if (firstLoad) {
					checkCachedData();
				} else {
					headerBar.refresh();
					headerBar.setCurrentIndex(0);
					showStartState();
				}
				firstLoad = false;
				break;
			case 249://提交
				// A saved result triggers a fresh type 240 request so the header shows it.
				executeLoadingCanStop(RequestFactory.create(240, homeworkId, lessonEntity.lesson_id, 0, lessonEntity.homework_item_type), this);
				break;
			case 250:
				showSubmitSuccess();
				break;
		}
	}

	@Override
	public void onRequestFailure(RequestInfo requestInfo, String msg) {
		// A transport failure only hides the indicator and shows the message; the screen state is
		// left as it was.
		hideLoadingDialog();
		toast(msg);
	}


	/**
	 * Follows only the task for currentPageId. Loading updates the dialog, failure closes it with
	 * a toast, and success removes the task, shows 100 and binds the page now current in the
	 * pager.
	 */
	public void onEventMainThread(final DownloadEvent event) {
		if (event == null) return;
		DownloadTask task = DownloadTask.find(currentPageId);
		if (task == null) return;
		if (task.getState().equals(DownloadEvent.DownloadState.LOADING)) {
			LogUtil.debug("loading", "loading" + task.getProgress());
			downloadDialog.setProgress(task.getProgress());
		} else if (task.getState().equals(DownloadEvent.DownloadState.FAILURE)) {
			dismissDownloadDialog();
			DensityUtils.showToast(NewReciteBookHomeworkActivity.this, "下载资源失败，请检查您的网络设置");
		} else if (task.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
			DownloadTask.remove(currentPageId);
			downloadDialog.setProgress(100);
			dismissDownloadDialog();
			bindPageView(currentPageView, viewPager.getCurrentItem());
		}
	}

	/**
	 * True until the first type 240 reply, which alone starts book loading.
	 */
	private boolean firstLoad = true;
	private StudyTimer spendTimer = new StudyTimer();
	/**
	 * Ignores events for other books. Failure and no-data fall back to cached pages when a cached
	 * version exists, else show the network error or not-open dialog; an update asks whether to
	 * refresh; success reads the pages from the database and applies them, and a null result
	 * closes the screen only when homework_id is 0.
	 */
	public void onEventMainThread(final BookDownloadEvent event) {
		if (event.gradeId != gradeId || event.volume != term || event.bookType != bookType || event.exerciseType != lessonType) {
			return;
		}
		if (event.state.equals(BookDownloadEvent.BookDownloadState.LOADING)) {
			updateLoadingProgress(event.progress);
		} else if (event.state.equals(BookDownloadEvent.BookDownloadState.FAILURE)) {
			//显示失败
			dismissSlowLoadingDialog();
			hideLoadingDialog();
			if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType, lessonType, 2) != null) {
				pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, term, bookType, lessonType, 2);
				applyPageData();
			} else {
				showNetworkError();
			}
		} else if (event.state.equals(BookDownloadEvent.BookDownloadState.NO_DATA)) {
			//没有数据
			dismissSlowLoadingDialog();
			hideLoadingDialog();
			if (BookPageCache.getInstance().queryVersion(gradeId, term, bookType, lessonType, 2) != null) {
				pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, term, bookType, lessonType, 2);
				applyPageData();
			} else {
				showLessonNotOpen();
			}
		} else if (event.state.equals(BookDownloadEvent.BookDownloadState.UPDATE)) {
			//更新
			dismissSlowLoadingDialog();
			hideLoadingDialog();
			showBookUpdateDialog();
		} else if (event.state.equals(BookDownloadEvent.BookDownloadState.SUCCESS)) {
			//下载完成 获取数据
			hideLoadingDialog();
			dismissSlowLoadingDialog();
			pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, term, bookType, lessonType, 2);
			if (pageEntities != null) {
				applyPageData();
			} else {//页面数据为空
				if (lessonEntity.homework_id == 0) {
					toast("没有资源信息！课程暂未开放哦！");
					finish();
				}
			}
		}
	}

	/**
	 * Non-cancelable notice whose only button closes the screen.
	 */
	private void showLessonNotOpen() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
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

	//跳转到指定页数
	public void onEventMainThread(final GoToPageEvent event) {
		viewPager.setCurrentItem(event.page, false);
	}

	/**
	 * Moves one page forward and starts reciting it, doing nothing on the last page; unlike
	 * advanceToNextPage it does not skip pages without regions.
	 */
	public void onEventMainThread(NextPageEvent event) {
		if (event == null) return;
		int index = viewPager.getCurrentItem();
		if (index + 1 < pagerAdapter.getCount()) {
			viewPager.setCurrentItem(index + 1);
			pageViews.get(index + 1).startRecite();
		}
	}

	/**
	 * Integer mean of the recorded entries' scores: 70 and 91 give 161 / 2 = 80, the remainder
	 * dropped. Entries continued after a failure count with 0.
	 */
	private int averageScore() {
		int totalScore = 0;
		int size = recordedEntities.size();
		Iterator<BookPageDataEntity> iterator = recordedEntities.iterator();
		while (iterator.hasNext()) {
			BookPageDataEntity entity = iterator.next();
			totalScore += entity.last_audio_score;
		}
		return totalScore / size;
	}

	/**
	 * With a scoring error the learner may cancel back to read mode or recite again; otherwise the
	 * results are sent and the screen returns to read mode while the request runs.
	 */
	private void finishRecite() {
		if (hasScoreError) {
			final ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage("打分失败,请检查您的网络，并重新背诵");
			dialog.setNegativeButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					showStartState();
				}
			});
			dialog.setPositiveButton("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startRecite();
				}
			});
			dialog.show();
		} else {
			submitHomework();
			showStartState();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Builds the result from recordedEntities: the average score, per-sentence data, and a star
	 * level from the score as a fraction, so 80 becomes 0.8f. The timer is paused before its total
	 * is read, and request type 249 sends it; its success fetches the list again.
	 */
	private void submitHomework() {
		submitEntity = new ReadTextEntity();
		submitEntity.homework_id = lessonEntity.homework_id;
		submitEntity.lesson_id = lessonEntity.lesson_id;
		submitEntity.score = averageScore();
		submitEntity.user_sentence_data = buildSentenceList();
		submitEntity.star = ScoreAdjustUtil.getScoreLevel(submitEntity.score / 100f, ScoreAdjustUtil.ModuleType.Recite);
		submitEntity.homework_item_type = lessonEntity.homework_item_type;
		spendTimer.pause();
		submitEntity.spend_time = spendTimer.getSpendTime();
		executeLoadingCanStop(RequestFactory.create(249, submitEntity), this);
	}

	/**
	 * One entry per recorded region in recording order, copying the texts, audio path, score,
	 * duration and raw result JSON.
	 */
	private List<LessonSentenceEntity> buildSentenceList() {
		List<LessonSentenceEntity> list = new ArrayList<>();
		Iterator<BookPageDataEntity> iterator = recordedEntities.iterator();
		while (iterator.hasNext()) {
			BookPageDataEntity entity = iterator.next();
			LessonSentenceEntity sentenceEntity = new LessonSentenceEntity();
			sentenceEntity.last_audio_url = entity.last_audio_path;
			sentenceEntity.last_score = entity.last_audio_score;
			sentenceEntity.last_audio_span_time = entity.audio_span_time;
			sentenceEntity.last_yun_json = entity.last_result_json;
			sentenceEntity.english_text = entity.english_text;
			sentenceEntity.chinese_text = entity.chinese_text;
			list.add(sentenceEntity);
		}
		return list;
	}

	/**
	 * Confirming asks the loader to refresh, and it answers again through BookDownloadEvent.
	 */
	private void showBookUpdateDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage("检测到书本资源有更新，是否更新？");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showLoadingDialog();
				BookDataLoader.obtain(gradeId, term, bookType, lessonType, 2).refresh();
			}
		});
		dialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Without the update, the book already cached is shown.
				pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().query(gradeId, term, bookType, lessonType, 2);
				applyPageData();
			}
		});
		dialog.show();
	}

	/**
	 * Retry asks the loader to refresh the book; cancel closes the screen.
	 */
	private void showNetworkError() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
		dialog.setCancelable(false);
		dialog.setPositiveButton("重试", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BookDataLoader.obtain(gradeId, term, bookType, lessonType, 2).refresh();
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

	//私有适配器
	private class BookPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Zero before the book data arrives, so the pager stays empty until applyPageData
			// notifies it.
			return pageEntities != null ? pageEntities.size() : 0;
		}

		//创建每一个View
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPageView(container, position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "页头信息";
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the view itself, so the view matches when it equals the
			// object.
			return view.equals(o);
		}


		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// When the shown page changes, it becomes the current view here and in the controller.
			// A null tag means createPageView could not bind it because files were missing, so
			// preparePage downloads them.
			if (currentPageView == null || !currentPageView.equals(object)) {
				if (object instanceof BookImageClickView) {
					currentPageView = (BookImageClickView) object;
					BookPageController.get().setCurrentView((BookImageClickView) object);
					if (currentPageView.getTag() == null) {
						preparePage(currentPageView, position);
					}
				}
			}
			super.setPrimaryItem(container, position, object);
		}

		/**
		 * Inflates and adds the page view, binds it only when every file is local, and records it
		 * under its position.
		 */
		public View createPageView(ViewGroup container, int position) {
			BookImageClickView pageView = (BookImageClickView) View.inflate(NewReciteBookHomeworkActivity.this, R.layout.read_book_pager_item, null);
			container.addView(pageView);
			if (getMissingResources(position).size() == 0) {
				bindPageView(pageView, position);
			}
			pageViews.put(position, pageView);
			return pageView;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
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
}
