/*
 * Prepares a spoken lesson before opening its study screen: it makes sure the lesson's sentences
 * are stored and their standard audio files are on disk, then starts the screen for the entry
 * mode. Sentences come from the local database or, when missing or due for refresh, from a type
 * 106 request whose response is normalized and saved. Missing audio is fetched through
 * DownloadCacheHelper keyed by lesson id, and its progress arrives as DownloadEvent on the
 * EventBus, handled on the main thread. The constructor registers on the bus, so release must be
 * called to unregister.
 */
package com.pelbelor.fep.aphone.util;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.pelbelor.fep.aphone.activity.study.SpokenChallengeSelfActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenEmigratedActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPracticeActivity;
import com.pelbelor.fep.aphone.db.LessonSentenceDao;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseRequestActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.NetworkUtils;

public class SpokenLessonHelper implements RequestCallback{
	private SpokenLessonHelper() {}

	private int lessonId;
	private int mode = 1; //进入口语的方式，默认是练习
	private long pkId;
	/**
	 * Passed to SpokenPkActivity; start and startWithPkId leave it unchanged, so it keeps the last
	 * value set by startWithPkType.
	 */
	private int pkType = 1;
	private LessonEntity lesson;
	private DownProgressDialog progressDialog;

	BaseRequestActivity activity;

	public SpokenLessonHelper(BaseRequestActivity activity){
		this();
		EventBus.getDefault().register(this);
		this.activity = activity;
	}

	public void release(){
		progressDialog = null;
		lesson = null;
		EventBus.getDefault().unregister(this);
		activity = null;
	}

	public void start(LessonEntity lesson, int mode){
		startWithPkId(lesson, mode, 0);
	}

	public void startWithPkType(LessonEntity lesson, int mode, long pkId, int pkType){
		this.pkType = pkType;
		startWithPkId(lesson, mode, pkId);
	}

	/**
	 * With no stored sentences it waits on a blocking 106 request before any audio check. With
	 * stored sentences due for refresh, the request runs in the background while the stored list
	 * is checked for audio at once. Otherwise only the audio check runs.
	 */
	public void startWithPkId(LessonEntity lesson, int mode, long pkId){
		this.lesson = lesson;
		this.lessonId = lesson.lesson_id;
		this.mode = mode;
		this.pkId = pkId;

		List<LessonSentenceEntity> sentences = LessonSentenceDao.getInstance().queryByLesson(lessonId);
		if(sentences == null || sentences.size() == 0){
			blockingLoad = true;
			activity.executeLoadingCanStop(RequestFactory.create(106,
					lessonId), this);
		}else if(DataSyncHelper.needsRefresh(106, lessonId)){
			blockingLoad = false;
			RequestExecutor.execute(RequestFactory.create(106,
					lessonId), this);
			downloadMissingAudio(sentences, lessonId);
		}else{
			downloadMissingAudio(sentences, lessonId);
		}
	}

	/**
	 * Without a network it only warns that scoring is unavailable and still opens the screen.
	 * Modes 1 and 2 open directly; modes 3 and 4 need lesson.star other than 0, and a null lesson
	 * skips that check; any other mode does nothing.
	 */
	private void openLessonPage(){
		if(!NetworkUtils.isConnected(activity)){
			activity.toast("当前没有网络，不能够打分哦！");
		}
		switch (mode) {
		case 1:
			SpokenPracticeActivity.start(activity, lessonId);
			break;
		case 2:
			SpokenEmigratedActivity.start(activity, lessonId);
			break;
		case 3:
			if(lesson != null && lesson.star == 0){
				activity.toast("本关你还没有完成闯关，需要先完成闯关才能PK哦");
			}else{
				SpokenPkActivity.start(activity, pkId, lesson, pkType);
			}
			break;
		case 4:
			if(lesson != null && lesson.star == 0){
				activity.toast("本关你还没有完成闯关，需要先完成闯关才能挑战哦");
			}else{
				SpokenChallengeSelfActivity.start(activity, lesson);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Queues a type 2 resource, with size 0, for every sentence whose standard audio file is
	 * absent. If any are queued the dialog is shown and the screen waits for a SUCCESS event; if
	 * none, it opens at once.
	 */
	private void downloadMissingAudio(List<LessonSentenceEntity> sentences, int lessonId){
		ArrayList<ResourceFileEn> resourceFiles = new ArrayList<ResourceFileEn>();

		for(LessonSentenceEntity sentence : sentences){
			File file = new File(AppConfig.getAudioPath(sentence.standard_audio_id));
			if(!file.exists()){
				ResourceFileEn resourceFile = new ResourceFileEn();
				resourceFile.id = sentence.standard_audio_id;
				resourceFile.url = sentence.standard_audio_url;
				resourceFile.size = 0;
				resourceFile.type = 2;
				resourceFiles.add(resourceFile);
			}
		}

		if(resourceFiles.size() != 0){
			showDownloadDialog();
			DownloadCacheHelper.get(lessonId).download(resourceFiles, activity);
		}else{
			hideDownloadDialog();
			openLessonPage();
		}
	}

	/**
	 * Built once and reused; the back key cancels this lesson's download and dismisses the dialog,
	 * other keys pass through.
	 */
	private void showDownloadDialog(){
		if(progressDialog == null){
			progressDialog = new DownProgressDialog();
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean isUsed = false;
					if(keyCode == KeyEvent.KEYCODE_BACK){
						DownloadCacheHelper.get(lessonId).cancel();
						progressDialog.dismiss();
						isUsed = true;
					}else{
						isUsed = false;
					}
					return isUsed;
				}
			});
		}
		progressDialog.show(activity);
	}

	private void hideDownloadDialog(){
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Any DownloadEvent makes it read this lesson's task state rather than the event. Failure,
	 * pause and success remove the task; only success opens the lesson screen.
	 */
	public void onEventMainThread(DownloadEvent event){
		DownloadTask task = DownloadTask.find(lessonId);
		if(task != null){
			if(task.getState().equals(DownloadEvent.DownloadState.LOADING)){
				progressDialog.setProgress(task.getProgress());
			}else if(task.getState().equals(DownloadEvent.DownloadState.FAILURE)){
				DensityUtils.showToast(activity, "下载资源失败，请检查您的网络");
				hideDownloadDialog();
				DownloadTask.remove(lessonId);
			}else if(task.getState().equals(DownloadEvent.DownloadState.PAUSE)){
				activity.toast("下载已取消");
				DownloadTask.remove(lessonId);
			}else if(task.getState().equals(DownloadEvent.DownloadState.SUCCESS)){
				DownloadTask.remove(lessonId);
				progressDialog.setProgress(100);
				hideDownloadDialog();
				openLessonPage();
			}
		}
	}

	private boolean blockingLoad;
	/**
	 * Runs of spaces become one, full-width comma, full stop, ! ? and : become ASCII, a space is
	 * added after each mark, the space before . , ? ! ; is removed, then doubled spaces are cut
	 * and the ends trimmed. For example "Hi ,  Tom。" becomes "Hi , Tom.", then "Hi ,  Tom. ", then
	 * "Hi, Tom.". Remark text also loses the space before "[2]".
	 */
	private void normalizeText(LessonSentenceEntity sentence){
	    sentence.english_text = sentence.english_text.replaceAll("[ ]+", " ");
	    sentence.english_text = sentence.english_text.replace("，", ",").replace("。", ".").replace("！", "!").replace("？", "?").replace("：", ":");
	    sentence.english_text = sentence.english_text.replace(".", ". ").replace(",", ", ").replace("?", "? ").replace("!", "! ").replace(":", ": ").replace(";", "; ");
	    sentence.english_text = sentence.english_text.replace(" .", ".").replace(" ,", ",").replace(" ?", "?").replace(" !", "!").replace(" ;", ";").replace("  ", " ").trim();

	    sentence.remark_text = sentence.remark_text.replaceAll("[ ]+", " ").replace(" [2]", "[2]");
	    sentence.remark_text = sentence.remark_text.replace("，", ",").replace("。", ".").replace("！", "!").replace("？", "?").replace("：", ":");
	    sentence.remark_text = sentence.remark_text.replace(".", ". ").replace(",", ", ").replace("?", "? ").replace("!", "! ").replace(":", ": ").replace(";", "; ");
	    sentence.remark_text = sentence.remark_text.replace(" .", ".").replace(" ,", ",").replace(" ?", "?").replace(" !", "!").replace(" ;", ";").replace("  ", " ").trim();
	}

	/**
	 * On a 106 success each new sentence keeps the last_audio_path of a stored sentence with the
	 * same sentence_id and last_score, then the new list replaces the stored rows for the lesson.
	 */
	@Override
	public void onRequestSuccess(RequestInfo requestInfo,
			RequestResponse response) {
		activity.hideLoadingDialog();
		// A background refresh leaves the download dialog of the open page alone.
		if (blockingLoad) {
			hideDownloadDialog();
		}

		if (response.isSuccess()) {
			switch (requestInfo.getType()) {
			case 106: //关卡句子列表

				@SuppressWarnings("unchecked")
				ArrayList<LessonSentenceEntity> sentences = (ArrayList<LessonSentenceEntity>)response.getData();

				// An empty list leaves the stored sentences and the refresh record untouched.
				if(sentences == null || sentences.size() == 0){
					DensityUtils.showToast(activity, "本关暂未开放");
					return;
				}

				for(LessonSentenceEntity sentence : sentences){
					normalizeText(sentence);
				}

				List<LessonSentenceEntity> dbSentences = LessonSentenceDao.getInstance().queryByLesson(lessonId);
				if(dbSentences != null && dbSentences.size() > 0){
					for(LessonSentenceEntity sentence : sentences){
						for(LessonSentenceEntity dbSentence : dbSentences){
							if(dbSentence.sentence_id == sentence.sentence_id && dbSentence.last_score == sentence.last_score){
								sentence.last_audio_path = dbSentence.last_audio_path;
								break;
							}
						}
					}
				}

				LessonSentenceDao.getInstance().deleteAll(dbSentences);
				LessonSentenceDao.getInstance().saveAll(sentences);

				// A background refresh already checked audio on the stored list in startWithPkId.
				if(blockingLoad){
					downloadMissingAudio(sentences, lessonId);
				}

				// Recorded only after the new rows are saved; an empty or failed response is never
				// recorded.
				DataSyncHelper.markRefreshed(106, lessonId);

				break;

			default:
				break;
			}
		} else {
			activity.toast(response.getMessage());
		}
	}

	/**
	 * Only a failed blocking 106 request asks the user; a failed background refresh is dropped and
	 * the stored sentences stay in use. A retry sends the same blocking request with blockingLoad
	 * still true, so its response takes the blocking path.
	 */
	@Override
	public void onRequestFailure(RequestInfo requestInfo, String message) {
		activity.hideLoadingDialog();

		if (requestInfo.getType() == 106 && blockingLoad) {
			final ConfirmDialog dialog = new ConfirmDialog(activity);
		    dialog.setMessage("请求页面失败，是否重试");
		    dialog.setCancelable(false);
		    dialog.setPositiveButton("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					activity.executeLoadingCanStop(RequestFactory.create(106,
							lessonId), SpokenLessonHelper.this);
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
	}
}
