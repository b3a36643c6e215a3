/*
 * Shows the user's homework as swipeable pages, one HomeworkFragment per HomeworkEntity, and keeps
 * their completion state in step with the app. initComponentValue requests the first page (type
 * 17) and onRequestSuccess stores it reversed in homeworkList, which the adapter reads directly.
 * Landing on page 0 asks for the next older page (type 18), which is prepended. EventBus events
 * mark parts of a homework finished; once every part is done the list reloads and a reward lookup
 * (type 144) runs. The completion toast appears at once if the activity is resumed, or is deferred
 * to onResume.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ReciteTextEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.event.HomeworkEvent;
import com.pelbelor.fep.aphone.fragment.study.HomeworkFragment;
import com.pelbelor.fep.aphone.sync.ReciteDataSync;
import com.pelbelor.fep.aphone.ui.DepthPageTransformer;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.TouchOutsideLinearView;
import com.pelbelor.fep.aphone.util.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.request.RequestFactory;

/**
 * 作业
 * 
 * @ClassName: HomeworkMainActivity
 */
public class HomeworkMainActivity extends BaseActivity implements RequestCallback {
	@ViewInject(R.id.tv_back)
	private View backButton;
	@ViewInject(R.id.tv_history_homework)
	private View historyButton;
	@ViewInject(R.id.linearWithViewPage)
	private TouchOutsideLinearView linearWithViewPager;
	@ViewInject(R.id.vp_pager)
	private ViewPager viewPager;
	@ViewInject(R.id.rl_loading)
	private RequestLoadingView loadingView;

	private HomeworkPagerAdapter pagerAdapter;
	/**
	 * Cleared once a page arrives with fewer than 15 items; while true, reaching page 0 requests
	 * another older page.
	 */
	private Boolean hasMoreData;
	private List<HomeworkEntity> homeworkList = null;
	/**
	 * Counts full pages of 15 received and is sent with each type 18 request, so after one full
	 * first page the next request asks for page 1.
	 */
	private int pageNumber = 0;
	/**
	 * Set when the reward answer arrives while paused; onResume shows the message then and clears
	 * it.
	 */
	private boolean pendingResultShown = false;
	private boolean resumed = false;
	/**
	 * The reward config value divided by 100 with integer division: "250" gives 2. Zero drops the
	 * reward part from the toast.
	 */
	private int goldReward = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_main_activity);
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);

		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backButton.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		viewPager.setOnPageChangeListener(new HomeworkPageChangeListener());
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		// Each side margin is one twelfth of the screen width, e.g. 90 px on a 1080 px screen.
		int marginWidth = DensityUtils.getScreenWidth(this) / 12;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
		params.leftMargin = marginWidth;
		params.rightMargin = marginWidth;
		viewPager.setLayoutParams(params);
	}


	/**
	 * @Title: loadHomework
	 * @Description: 读取作业列表信息
	 */
	@Override
	public void initComponentValue() {
		// Reset before the first page request; a short first page clears it again in
		// onRequestSuccess. The pages are counted from the first again.
		hasMoreData = true;
		pageNumber = 0;
		linearWithViewPager.setView(viewPager);
		loadingView.setOnReloadListener(new RequestLoadingView.LoadingListener() {
			@Override
			public void onReload() {
				loadingView.showLoading("正在加载作业信息，请稍后...");
				execute(RequestFactory.create(17, 0), HomeworkMainActivity.this);
			}
		});
		loadingView.showLoading("正在加载作业信息，请稍后...");
		execute(RequestFactory.create(17, 0), this);
		// The adapter reads this field on every call, so replacing the list in onRequestSuccess is
		// seen after notifyDataSetChanged.
		homeworkList = new ArrayList<HomeworkEntity>();
		viewPager.setOffscreenPageLimit(4);
		pagerAdapter = new HomeworkPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		ReciteDataSync.getInstance().sync(this, 4);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_history_homework:
			HomeworkHistoryActivity.start(this);
			break;
		default:
			break;
		}
	}

	/**
	 * @MethodName: selectPage
	 * @Description: 选中要显示的页面
	 * @param page
	 */
	private void selectPage(final int page) {
		loadingView.showLoading("正在加载作业信息，请稍后...");
		// ViewPager only reports onPageSelected when the page changes, so a target of 0 is reached
		// through page 1 first. The listener then fires for page 0 and can load older homework.
		// The loading view is replaced by the result 600 ms after the call.
		if (page == 0 && viewPager.getAdapter().getCount() > 1) {
			viewPager.setCurrentItem(1);
		} else {
			viewPager.setCurrentItem(page);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				viewPager.setCurrentItem(page);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingView.showResult(homeworkList, "暂无作业信息");
					}
				}, 100);
			}
		}, 500);
	}

	/**
	 * @MethodName: scrollToCurrentHomework
	 * @Description: 根据当前时间，定位到正在进行中的作业
	 */
	private void scrollToCurrentHomework() {
		// Walks from the last index back to the first; lastCurrentHomework stays 0 until an
		// in-progress item (begin_time <= now_time <= end_time) is found. With five items where 4
		// and 3 are in progress and 2 is not, the walk selects page 3.
		int position = homeworkList.size() - 1;
		int lastCurrentHomework = 0;
		for (int i = position; i >= 0; i--) {
			// At the oldest item: if it has expired, show the run found, or with no run the
			// newest; otherwise show the oldest.
			if (i == 0) {
				HomeworkEntity homeworkEntity = homeworkList.get(0);
				if (homeworkEntity.end_time < homeworkEntity.now_time) {
					selectPage(lastCurrentHomework != 0 ? lastCurrentHomework : homeworkList.size() - 1);
				} else {
					selectPage(0);
				}
				return;
			} else {
				HomeworkEntity homeworkEntity = homeworkList.get(i);
				if (homeworkEntity.begin_time <= homeworkEntity.now_time && homeworkEntity.end_time >= homeworkEntity.now_time) {
					lastCurrentHomework = i;
				} else {
					// Items outside their time window are skipped until a run of in-progress items
					// has begun; the first such item after the run ends the search at the run's
					// earliest index.
					if (lastCurrentHomework != 0) {
						selectPage(lastCurrentHomework);
						return;
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (pendingResultShown) {
			pendingResultShown = false;
			showFinishedMessage();
		}
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	/**
	 * 
	 * @MethodName: onEventMainThread
	 * @Description:修改作业完成状态
	 * @param event
	 */
	public void onEventMainThread(HomeworkEvent event) {
		switch (event.type) {
		case Homework_exercise:
			// An id of 0 matches no homework for these two event types and is ignored.
			if (event.homeworkId == 0) {
				return;
			}
			for (HomeworkEntity homeworkEntity : homeworkList) {
				if (homeworkEntity.home_work_id == event.homeworkId) {
					homeworkEntity.if_exercises_finished = 1;
					homeworkEntity.exercises_score = event.score;
					checkHomeworkCompletion(homeworkEntity);
					break;
				}
			}
			break;
		case Homework_words:
			if (event.homeworkId == 0) {
				return;
			}
			for (HomeworkEntity homeworkEntity : homeworkList) {
				if (homeworkEntity.home_work_id == event.homeworkId) {
					homeworkEntity.if_word_finished = 1;
					homeworkEntity.word_score = event.score;
					checkHomeworkCompletion(homeworkEntity);
					break;
				}
			}
			break;
		case Homework_recite:
			for (HomeworkEntity homeworkEntity : homeworkList) {
				if (homeworkEntity.home_work_id == event.homeworkId) {
					// With no text given, the homework is still checked for completion as it
					// stands.
					if (event.reciteText != null) {
						for (ReciteTextEntity reciteText : homeworkEntity.recite_text_list) {
							if (reciteText.id == event.reciteText.id) {
								reciteText.if_finished = event.reciteText.if_finished;
								break;
							}
						}
					}
					checkHomeworkCompletion(homeworkEntity);
					break;
				}
			}
			break;
		case Homework_read:
			for (HomeworkEntity homeworkEntity : homeworkList) {
				if (homeworkEntity.home_work_id == event.homeworkId) {
					if (event.readText != null) {
						for (ReadTextEntity readText : homeworkEntity.read_text_list) {
							if (readText.id == event.readText.id) {
								readText.if_finished = event.readText.if_finished;
								break;
							}
						}
					}
					checkHomeworkCompletion(homeworkEntity);
					break;
				}
			}
			break;
		case Homework_write:
			for (HomeworkEntity homeworkEntity : homeworkList) {
				if (homeworkEntity.home_work_id == event.homeworkId) {
					homeworkEntity.if_hand_written_work_finished = 1;
					checkHomeworkCompletion(homeworkEntity);
					break;
				}
			}
		default:
			break;
		}
	}

	/**
	 * 
	 * @MethodName: checkHomeworkCompletion
	 * @Description:检测该作业的各项是否全部完成
	 * @param homeworkEntity
	 */
	private void checkHomeworkCompletion(HomeworkEntity homeworkEntity) {
		// Each part counts as finished when the homework has none of it or its flag or every item
		// is set. Blank written content means no written part.
		Boolean exercisesAllFinished = homeworkEntity.exercises_ids == null || homeworkEntity.exercises_ids.length == 0
				|| homeworkEntity.if_exercises_finished == 1;
		Boolean wordsAllFinished = homeworkEntity.words_ids == null || homeworkEntity.words_ids.length == 0
				|| homeworkEntity.if_word_finished == 1;
		Boolean writeAllFinished = TextUtils.isEmpty(homeworkEntity.hand_written_work_content.trim())
				|| homeworkEntity.if_hand_written_work_finished == 1;
		Boolean reciteAllFinished = true;
		if (homeworkEntity.recite_text_list == null || homeworkEntity.recite_text_list.size() == 0) {

		} else {
			for (ReciteTextEntity reciteText : homeworkEntity.recite_text_list) {
				if (reciteText.if_finished == 0) {
					reciteAllFinished = false;
					break;
				}
			}
		}
		Boolean readAllFinished = true;
		if (homeworkEntity.read_text_list == null || homeworkEntity.read_text_list.size() == 0) {

		} else {
			for (ReadTextEntity readText : homeworkEntity.read_text_list) {
				if (readText.if_finished == 0) {
					readAllFinished = false;
					break;
				}
			}
		}
		// Reloading from the first page resets paging and rebinds every page to fresh data before
		// the reward value is fetched. This runs on every event whose homework ends up fully
		// finished.
		if (exercisesAllFinished && wordsAllFinished && reciteAllFinished && readAllFinished && writeAllFinished) {
			initComponentValue();
			execute(RequestFactory.create(144, "finish_homework_gold_count"), this);
		}
	}

	@Override
	public void onRequestSuccess(RequestInfo request, RequestResponse response) {
		hideLoadingDialog();
		if (response.isSuccess()) {
			switch (request.getType()) {
			case 17:
				// The received list replaces the field outright, so earlier prepended pages are
				// dropped.
				homeworkList = (List<HomeworkEntity>) response.getData();
				if (homeworkList == null || homeworkList.size() == 0) {
					homeworkList = new ArrayList<HomeworkEntity>();
					loadingView.showResult(homeworkList, "暂无作业信息");
				}
				// A full page of 15 means more may exist and advances pageNumber for the next type
				// 18 request; a shorter page ends paging.
				if (homeworkList.size() < 15) {
					hasMoreData = false;
				} else {
					pageNumber++;
				}
				// reverse
				Collections.reverse(homeworkList);
				pagerAdapter.notifyDataSetChanged();
				if (homeworkList.size() > 0) {
					scrollToCurrentHomework();
				}
				break;
			case 18:
				List<HomeworkEntity> moreHomeworkList = (List<HomeworkEntity>) response.getData();
				if (moreHomeworkList == null || moreHomeworkList.size() < 15) {
					hasMoreData = false;
				} else {
					pageNumber++;
				}
				if (moreHomeworkList != null && moreHomeworkList.size() > 0 && homeworkList != null) {
					// reverse
					Collections.reverse(moreHomeworkList);
					// Prepending shifts every existing item up by the number added: with 15 added,
					// the old first item moves to index 15. selectPage(15) keeps it on screen.
					homeworkList.addAll(0, moreHomeworkList);
					pagerAdapter.notifyDataSetChanged();
					selectPage(moreHomeworkList.size());
					return;
				} else {
					loadingView.hideLoading();
				}
				return;
			case 144:
				SpokenConfigEntity configEntity = (SpokenConfigEntity) response.getData();
				goldReward = 0;
				if (configEntity != null && !TextUtils.isEmpty(configEntity.value)) {
					goldReward = Integer.valueOf(configEntity.value) / 100;
				}
				// Shows the toast only while the activity is in the foreground; otherwise it waits
				// for onResume.
				if (resumed) {
					showFinishedMessage();
					pendingResultShown = false;
				} else {
					pendingResultShown = true;
				}
				break;
			}
		} else {
			if (request.getType() == 17) {
				toast(response.getMessage());
				loadingView.showError(response.getMessage());
			} else if (request.getType() == 144) {
				// A rejected reward lookup still announces completion, just without a reward
				// amount.
				goldReward = 0;
				if (resumed) {
					showFinishedMessage();
					pendingResultShown = false;
				} else {
					pendingResultShown = true;
				}
			} else {
				loadingView.hideLoading();
				toast(response.getMessage());
			}
		}
	}

	private void showFinishedMessage() {
		toast("本次作业已经全部完成" + (goldReward == 0 ? "" : "，获得" + goldReward + "智慧币"));
	}

	@Override
	public void onRequestFailure(RequestInfo request, String error) {
		hideLoadingDialog();
		if (request.getType() == 17) {
			loadingView.showError(error);
			toast(error);
		} else if (request.getType() == 144) {
			// When resumed the message is shown without a reward; when paused goldReward is zeroed
			// so the deferred message has none either.
			if (resumed) {
				toast("本次作业已经全部完成");
				pendingResultShown = false;
			} else {
				goldReward = 0;
				pendingResultShown = true;
			}
		} else {
			loadingView.hideLoading();
			toast(error);
		}
	}

	/**
	 * @ClassName: HomeworkPageChangeListener
	 */
	private class HomeworkPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Redraws the whole window on every scroll step while pages move under the depth
			// transformer.
			getWindow().getDecorView().invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			// reaching the first page loads older homework
			if (position == 0 && hasMoreData) {
				loadingView.showLoading("正在加载作业信息，请稍后...");
				execute(RequestFactory.create(18, pageNumber), HomeworkMainActivity.this);
			}
		}
	}

	/**
	 * @ClassName: HomeworkPagerAdapter
	 */
	class HomeworkPagerAdapter extends FragmentPagerAdapter {

		public HomeworkPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return homeworkList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager recreate every page on notifyDataSetChanged,
			// so reversed or prepended lists rebind through instantiateItem.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter reuses the fragment cached for this position, which may hold
			// the entity that used to sit there. It is compared by reference and refreshed only
			// when the position now maps to a different object.
			HomeworkFragment fragment = (HomeworkFragment) super.instantiateItem(container, position);
			HomeworkEntity homeworkEntity = homeworkList.get(position);
			if (fragment.homeworkEntity != homeworkEntity) {
				fragment.homeworkEntity = homeworkEntity;
				fragment.refreshView();
			}
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			return HomeworkFragment.newInstance(homeworkList.get(position));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so events stop reaching a destroyed activity.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 
	 * @MethodName: launch
	 * @Description:启动该界面
	 * @param context
	 */
	public static void launch(Context context) {
		context.startActivity(new Intent(context, HomeworkMainActivity.class));
	}
}
