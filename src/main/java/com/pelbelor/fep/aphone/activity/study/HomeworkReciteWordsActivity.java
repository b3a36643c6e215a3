/*
 * Shows a pager of recite words, taken either from a homework's word ids or from a textbook unit
 * that the user picks. Each load goes out through execute with this activity as the callback.
 * onRequestSuccess then swaps reciteWords, rebuilds both rows of page dots, has both adapters
 * notified and starts audio preloading. One ViewPager switches between a browse adapter and a
 * think adapter with Read, Image or Comment mode; switching between browse and think clears all
 * tracked fragments so pages are rebuilt. EventBus delivers unit changes and homework results, and
 * the chosen unit id is kept in preferences per user, grade and volume.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.constant.PaperType;
import com.pelbelor.fep.aphone.db.UnitDbManager;
import com.pelbelor.fep.aphone.dialog.WordSettingDialog;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.entity.BookUnitEntity;
import com.pelbelor.fep.aphone.entity.BookUnitsInfoEntity;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.event.HomeworkEvent;
import com.pelbelor.fep.aphone.event.UnitChangeEvent;
import com.pelbelor.fep.aphone.fragment.word.BrowseFragment;
import com.pelbelor.fep.aphone.fragment.word.ThinkFragment;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.sync.ReciteDataSync;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.EmptyViewUtil;
import com.pelbelor.fep.aphone.util.LogUtil;
import com.pelbelor.fep.aphone.util.PrefKeys;
import com.pelbelor.fep.aphone.util.paper.PaperLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.NetworkUtils;

/**
 * 单词跟读作业
 */
public class HomeworkReciteWordsActivity extends BaseActivity implements RequestCallback
{
    /**
     * Finishes the activity when clicked.
     */
    @ViewInject(R.id.tv_back) private View backView;

    /** 查看结果或开始考试view */
    @ViewInject(R.id.tv_exam) private TextView examView;

    /**
     * Shared by both adapters; showBrowseMode and showThinkMode swap which adapter it holds.
     */
    @ViewInject(R.id.vp_pager) private ViewPager viewPager;

    /**
     * One dot per word, rebuilt by refreshYellowPoints, shown only in browse mode and highlighted
     * in onPageSelected.
     */
    @ViewInject(R.id.ll_bottom_yellow_points) private LinearLayout yellowPointsLayout;

    /**
     * One dot per word, rebuilt by refreshOrangePoints; onPageSelected indexes it with the same
     * loop as the yellow dots, so both rows must have the same child count.
     */
    @ViewInject(R.id.ll_bottom_orange_points) private LinearLayout orangePointsLayout;

    /**
     * Hidden in homework mode; otherwise opens WordSettingDialog with the current unit.
     */
    @ViewInject(R.id.iv_setting) private ImageView settingView;

    /**
     * Shows loading, result or error. Each load path installs its own reload listener, so a retry
     * repeats the most recently started kind of word or unit request.
     */
    @ViewInject(R.id.rl_loading) private RequestLoadingView loadingView;

    @ViewInject(R.id.tv_model_browse) private TextView browseModelView;

    @ViewInject(R.id.tv_model_think) private TextView thinkModelView;

    /**
     * Visible only in think mode.
     */
    @ViewInject(R.id.ll_think) private LinearLayout thinkLayout;

    /** 朗读模式按钮 */
    @ViewInject(R.id.btn_read_model) private Button readModelButton;

    /** 看图模式 */
    @ViewInject(R.id.btn_img_model) private Button imageModelButton;

    /** 默写模式 */
    @ViewInject(R.id.btn_comment_model) private Button commentModelButton;

    /**
     * Builds BrowseFragment pages from reciteWords.
     */
    private BrowsePagerAdapter browseAdapter;

    /**
     * Builds ThinkFragment pages from reciteWords and the current viewMode.
     */
    private ThinkPagerAdapter thinkAdapter;

    /**
     * Fragments the adapters have created, keyed by page position; clearFragments removes them and
     * notifyCurrentFragment refreshes them.
     */
    private SparseArray<Fragment> fragmentSparseArray;

    // 当前位置
    private int currentPosition;

    // 单元id
    private int unitId;

    // 原有作业
    private HomeworkEntity homework;

    // view模式
    public static enum ViewMode
    {
        /**
         * Browse pairs with browseAdapter; the other three select the think adapter and are handed
         * to ThinkFragment.
         */
        Browse, Read, Image, Comment
    }

    // 当前view模式
    private ViewMode viewMode;

    // 单词列表
    private ArrayList<ReciteWordEntity> reciteWords = new ArrayList<ReciteWordEntity>();

    // 教材单元list
    private ArrayList<BookUnitEntity> units;

    // 是否已获取过单元数据
    private boolean hasRequestedUnits = false;

    // 是否正在加载单词数据
    private boolean isLoadingWords = false;

    /**
     * Extra key written by startWithHomework; when it is present, initComponentValue enters
     * homework mode.
     */
    public static final String HOMEWORK_KEY = "homework";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Views are injected before listeners and values are set, and the EventBus registration
        // comes before any request, so the onEventMainThread handlers can receive events while
        // loads are running.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_recite_words_main);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
        ReciteDataSync.getInstance().sync(this, 5);
    }

    @Override
    public void initComponentEvent()
    {
        browseModelView.setOnClickListener(this);
        thinkModelView.setOnClickListener(this);
        backView.setOnClickListener(this);
        examView.setOnClickListener(this);
        readModelButton.setOnClickListener(this);
        imageModelButton.setOnClickListener(this);
        commentModelButton.setOnClickListener(this);
        settingView.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new WordPageChangeListener());
    }

    @Override
    public void initComponentValue()
    {
        fragmentSparseArray = new SparseArray<Fragment>();
        // A null homework, which is what start produces, selects unit mode.
        homework = (HomeworkEntity) getIntent().getSerializableExtra(
                HOMEWORK_KEY);
        if (homework != null)
        {
            // Homework words come from words_ids rather than a unit, so the unit setting has no
            // use here.
            settingView.setVisibility(View.GONE);
            // The label shows results when if_word_finished is 1; onEventMainThread(HomeworkEvent)
            // can switch it later.
            if (homework.if_word_finished == 1)
            {
                examView.setText("查看结果");
            }
            else
            {
                examView.setText("考一考");
            }
            // A retry re-sends request 110 with the same homework word ids.
            loadingView.setOnReloadListener(new RequestLoadingView.LoadingListener()
            {

                @Override
                public void onReload()
                {
                    loadingView.showLoading("正在加载单词信息,请稍后...");
                    execute(
                            RequestFactory.create(110,
                                    new Object[]{homework.words_ids}),
                            HomeworkReciteWordsActivity.this);
                }
            });
            // Marks a word load in progress, so a failed response shows its error inside
            // loadingView and not only as a toast.
            isLoadingWords = true;
            loadingView.showLoading("正在加载单词信息,请稍后...");
            execute(
                    RequestFactory.create(110,
                            new Object[]{homework.words_ids}), HomeworkReciteWordsActivity.this);
            // Both adapters start out empty, since reciteWords is empty until the response
            // arrives; showBrowseMode attaches the browse one.
            browseAdapter = new BrowsePagerAdapter(getSupportFragmentManager());
            thinkAdapter = new ThinkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(browseAdapter);
            showBrowseMode();
        }
        else
        {
            // Cached units are looked up by the user's grade, volume and business id.
            units = UnitDbManager.getInstance().getUnits(
                    OwnApplicationLike.getUserInfo().grade_id,
                    OwnApplicationLike.getUserInfo().volume,
                    OwnApplicationLike.getUserInfo().business_id);
            // With no cached units, the unit list is fetched first, and the case 117 response then
            // requests the words. hasRequestedUnits stops the settings click from fetching units a
            // second time.
            if (units == null || units.size() == 0)
            {
                hasRequestedUnits = true;
                loadingView.setOnReloadListener(new RequestLoadingView.LoadingListener()
                {

                    @Override
                    public void onReload()
                    {
                        loadingView.showLoading("");
                        // 加载单元列表
                        execute(RequestFactory.create(
                                117,
                                OwnApplicationLike.getUserInfo().grade_id,
                                OwnApplicationLike.getUserInfo().volume),
                                HomeworkReciteWordsActivity.this);
                    }
                });
                // The saved unit is restored before the units arrive; 0 means nothing was saved,
                // and case 117 then falls back to the first unit.
                unitId = getSavedUnitId();
                loadingView.showLoading("");
                // 加载单元列表
                execute(
                        RequestFactory.create(117,
                                OwnApplicationLike.getUserInfo().grade_id,
                                OwnApplicationLike.getUserInfo().volume),
                        HomeworkReciteWordsActivity.this);
            }
            else
            {
                unitId = getSavedUnitId();
                // With cached units, an unsaved unit (0) falls back to the first unit in the list.
                if (unitId == 0)
                {
                    unitId = units.get(0).unit_id;
                }
                loadWordsByUnit();
            }
            browseAdapter = new BrowsePagerAdapter(getSupportFragmentManager());
            thinkAdapter = new ThinkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(browseAdapter);
            showBrowseMode();
        }
    }

    // 由单元加载单词
    private void loadWordsByUnit()
    {
        // The reload listener reads the unitId field only when it runs, so a retry after a unit
        // change loads the new unit.
        isLoadingWords = true;
        loadingView.setOnReloadListener(new RequestLoadingView.LoadingListener()
        {

            @Override
            public void onReload()
            {
                loadingView.showLoading("正在加载单词信息,请稍后...");
                execute(
                        RequestFactory.create(118, unitId),
                        HomeworkReciteWordsActivity.this);
            }
        });
        loadingView.showLoading("正在加载单词信息,请稍后...");
        execute(RequestFactory.create(118, unitId),
                HomeworkReciteWordsActivity.this);
    }

    // 重置模式按钮
    private void resetModelButtons()
    {
        // Callers select exactly one button right after this call, so one mode button at a time is
        // shown as selected.
        readModelButton.setSelected(false);
        imageModelButton.setSelected(false);
        commentModelButton.setSelected(false);
    }

    // 浏览模式
    private void showBrowseMode()
    {
        // Setting the browse adapter replaces the think adapter. currentPosition keeps the same
        // word across mode switches, and a zero bottom margin undoes the negative margin that
        // think mode sets.
        viewMode = ViewMode.Browse;
        yellowPointsLayout.setVisibility(View.VISIBLE);
        thinkLayout.setVisibility(View.GONE);
        browseModelView.setSelected(true);
        thinkModelView.setSelected(false);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewPager
                .getLayoutParams();
        param.bottomMargin = 0;
        viewPager.setAdapter(browseAdapter);
        browseAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
        if (browseAdapter != null && browseAdapter.getCount() > 0)
        {
            // Only refreshes a page whose fragment already exists; pages created later are not
            // refreshed here.
            notifyCurrentFragment(viewPager.getCurrentItem());
        }
    }

    // 思考模式
    private void showThinkMode()
    {
        // viewMode is not set here: callers must set it first, because getItem and instantiateItem
        // pass it to each ThinkFragment.
        yellowPointsLayout.setVisibility(View.GONE);
        thinkLayout.setVisibility(View.VISIBLE);
        browseModelView.setSelected(false);
        thinkModelView.setSelected(true);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewPager
                .getLayoutParams();
        // A negative margin of 25 dp pulls the pager's bottom edge down while think mode is shown.
        param.bottomMargin = DensityUtils.dp2px(this, -25);
        viewPager.setAdapter(thinkAdapter);
        thinkAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
    }

    // 清除fragment
    private void clearFragments()
    {
        // FragmentPagerAdapter reuses fragments it finds under its tag, so removing every tracked
        // fragment forces getItem to build new pages with the current words and mode.
        if (viewPager.getAdapter() != null)
        {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            for (int i = 0; i < fragmentSparseArray.size(); i++)
            {
                int key = fragmentSparseArray.keyAt(i);
                Fragment fragment = fragmentSparseArray.get(key);
                if (fragment != null)
                {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
            // The pager's adapter commits only its own transactions at once, so the removal runs
            // now, before the pager asks for its pages again.
            getSupportFragmentManager().executePendingTransactions();
        }
        // Cleared even when no adapter is set, so notifyCurrentFragment never reaches a removed
        // fragment.
        fragmentSparseArray.clear();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // unitId stays 0 in homework mode and before any unit is known, so nothing is saved then.
        if (unitId != 0)
            saveUnitId(unitId);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering stops event delivery once the activity is gone, and the shared audio
        // player is released.
        EventBus.getDefault().unregister(this);
        AudioPlayer.getInstance().release();
        super.onDestroy();
    }

    // 开始考试
    public void startExam()
    {
        // Homework mode launches the paper at once with its word ids. Unit mode first requests the
        // paper id (121) and launches it in onRequestSuccess; with unitId 0 nothing happens.
        if (homework != null)
        {
            PaperLauncher.launch(this, new PaperEntity(
                    PaperType.Homework_Words, homework.home_work_id,
                    homework.word_score), homework.words_ids);
        }
        else
        {
            if (unitId != 0)
            {
                execute(
                        RequestFactory.create(
                                121, unitId),
                        this);
            }
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.tv_back:
            finish();
            break;
        case R.id.tv_exam:
            startExam();
            break;
        case R.id.tv_model_browse:
            // Does nothing if browse is already showing; otherwise pages are cleared and rebuilt
            // as browse pages.
            if (viewMode == ViewMode.Browse)
                return;
            clearFragments();
            showBrowseMode();
            break;
        case R.id.tv_model_think:
            // Acts only when coming from browse. It restores whichever mode button is still
            // selected, or defaults to Read and selects its button the first time.
            if (viewMode != ViewMode.Browse)
                return;
            clearFragments();

            if (readModelButton.isSelected())
            {
                viewMode = ViewMode.Read;
                showThinkMode();
                break;
            }

            if (imageModelButton.isSelected())
            {
                viewMode = ViewMode.Image;
                showThinkMode();
                break;
            }

            if (commentModelButton.isSelected())
            {
                viewMode = ViewMode.Comment;
                showThinkMode();
                break;
            }

            viewMode = ViewMode.Read;
            readModelButton.setSelected(true);
            showThinkMode();
            break;
        case R.id.iv_setting:
            // Units are fetched at most once per screen; case 117 then updates the units field and
            // the database without loading words, because units is already known here.
            if (!hasRequestedUnits)
            {
                hasRequestedUnits = true;
                execute(RequestFactory.create(
                        117,
                        OwnApplicationLike.getUserInfo().grade_id,
                        OwnApplicationLike.getUserInfo().volume),
                        HomeworkReciteWordsActivity.this);
            }
            WordSettingDialog.newInstance(unitId).show(this);
            break;
        case R.id.btn_read_model:
            // Each mode button does nothing for the mode already shown. Switching between think
            // modes keeps the existing fragments, and instantiateItem hands them the new viewMode.
            if (viewMode == ViewMode.Read)
                return;
            resetModelButtons();
            readModelButton.setSelected(true);
            viewMode = ViewMode.Read;
            showThinkMode();
            break;
        case R.id.btn_img_model:
            if (viewMode == ViewMode.Image)
                return;
            resetModelButtons();
            imageModelButton.setSelected(true);
            viewMode = ViewMode.Image;
            showThinkMode();
            break;
        case R.id.btn_comment_model:
            if (viewMode == ViewMode.Comment)
                return;
            resetModelButtons();
            commentModelButton.setSelected(true);
            viewMode = ViewMode.Comment;
            showThinkMode();
            break;
        }
    }

    /**
     * Browse pages for each word; getItemPosition and getItemId make notifyDataSetChanged rebuild
     * the pages and keep their fragment tags apart from the think adapter's.
     */
    class BrowsePagerAdapter extends FragmentPagerAdapter
    {
        public BrowsePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return reciteWords.size() == 0 ? 0 : reciteWords.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // The boolean tells each page whether it is in homework mode.
            BrowseFragment fragment = BrowseFragment.newInstance(
                    reciteWords.get(position), homework != null);
            fragmentSparseArray.append(position, fragment);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes notifyDataSetChanged drop and re-instantiate every page, so a
            // new word list appears; fragments still found under their tag are reused unless
            // clearFragments ran.
            return POSITION_NONE;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids run 1, 2, 3…, while the think adapter uses -1, -2, -3…. FragmentPagerAdapter
            // tags fragments by item id, so page 0 is tagged 1 in browse and -1 in think, and the
            // two adapters never pick up each other's fragments.
            return position + 1;
        }
    }

    class ThinkPagerAdapter extends FragmentPagerAdapter
    {
        public ThinkPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public long getItemId(int position)
        {
            return -position - 1;
        }

        @Override
        public int getCount()
        {
            return reciteWords.size() == 0 ? 0 : reciteWords.size();
        }

        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The superclass may return a fragment it already holds instead of calling getItem, so
            // the current viewMode is pushed here as well; this is what lets Read, Image and
            // Comment switch without clearing fragments.
            ThinkFragment fragment = (ThinkFragment) super.instantiateItem(
                    container, position);
            if(fragment != null)
            {
                fragment.setViewMode(viewMode);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position)
        {
            ThinkFragment fragment = ThinkFragment.newInstance(
                    reciteWords.get(position), viewMode);
            fragmentSparseArray.append(position, fragment);
            return fragment;
        }
    }

    class WordPageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // The position is stored so a mode switch returns to the same word, and any audio from
            // the previous page is stopped.
            currentPosition = position;
            AudioPlayer.getInstance().stop();
            // For example, with 3 words and position 1, dots 0 and 2 in both rows get the _n
            // drawables and dot 1 gets _p.
            for (int i = 0; i < yellowPointsLayout.getChildCount(); i++)
            {
                if (i == position)
                {
                    yellowPointsLayout.getChildAt(i).setBackgroundResource(
                            R.drawable.recite_word_yellow_point_p);
                    orangePointsLayout.getChildAt(i).setBackgroundResource(
                            R.drawable.recite_word_orange_point_p);
                }
                else
                {
                    yellowPointsLayout.getChildAt(i).setBackgroundResource(
                            R.drawable.recite_word_yellow_point_n);
                    orangePointsLayout.getChildAt(i).setBackgroundResource(
                            R.drawable.recite_word_orange_point_n);
                }
            }
            // Only a BrowseFragment page is refreshed.
            notifyCurrentFragment(position);
        }
    }

    /**
     * 跳转到跟读作业目录
     * 
     * @param context
     * @param homework
     */
    public static void startWithHomework(Context context, HomeworkEntity homework)
    {
        // The HomeworkEntity is put into the extra and read back as Serializable in
        // initComponentValue.
        Intent intent = new Intent(context, HomeworkReciteWordsActivity.class);
        intent.putExtra(HOMEWORK_KEY, homework);
        context.startActivity(intent);
    }

    /**
     * 跳转到单元单词跟读
     * 
     * @param context
     */
    public static void start(Context context)
    {
        // No extra is added, so the activity opens in unit mode.
        Intent intent = new Intent(context, HomeworkReciteWordsActivity.class);
        context.startActivity(intent);
    }

    /**
     * 刷新当前fragment
     * 
     * @param position
     */
    private void notifyCurrentFragment(int position)
    {
        // Does nothing for ThinkFragment pages or positions whose fragment is not yet built.
        if (fragmentSparseArray.get(position) != null
                && fragmentSparseArray.get(position) instanceof BrowseFragment)
        {
            ((BrowseFragment) fragmentSparseArray.get(position)).refresh();
        }
    }

    @Override
    public void onRequestSuccess(RequestInfo request, RequestResponse response)
    {
        // The dialog is hidden before dispatch, whatever the request type.
        hideLoadingDialog();
        if (response.isSuccess())
        {
            switch (request.getType())
            {
            // 作业单词列表
            case 110:
                // Response data replaces the list object itself. A null result counts as no words,
                // so the points and adapters are refreshed to an empty list.
                reciteWords = (ArrayList<ReciteWordEntity>) response.getData();
                if (reciteWords == null)
                {
                    reciteWords = new ArrayList<ReciteWordEntity>();
                }
                // refreshYellowPoints notifies the think adapter and refreshOrangePoints the
                // browse adapter, so calling both updates both pagers.
                refreshYellowPoints();
                refreshOrangePoints();
                // The result or empty text is shown after a 500 ms delay, and the empty view is
                // then hidden.
                new Handler().postDelayed(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        loadingView.showResult(reciteWords, "暂无作业信息");
                        EmptyViewUtil.hideEmptyView(
                                HomeworkReciteWordsActivity.this,
                                (ViewGroup) getWindow().getDecorView());
                    }
                }, 500);
                notifyCurrentFragment(viewPager.getCurrentItem());
                preloadAudio(reciteWords);
                break;
            // 教材单元列表
            case 117:
                BookUnitsInfoEntity unitData = (BookUnitsInfoEntity) response
                        .getData();
                // Only a non-empty unit list is used; otherwise the empty-result branch runs.
                if (unitData != null && unitData.unit_data != null
                        && unitData.unit_data.size() != 0)
                {
                    // Words are requested only when no units were known before; when units were
                    // already known (the settings fetch), the list is just replaced and saved.
                    if (units == null || units.size() == 0)
                    {
                        units = unitData.unit_data;
                        if (unitId == 0)
                        {
                            unitId = units.get(0).unit_id;
                        }
                        // Words are requested for unitId: the one restored from preferences, else
                        // the first unit.
                        execute(RequestFactory.create(
                                118, unitId),
                                HomeworkReciteWordsActivity.this);
                    }
                    units = unitData.unit_data;
                    // 单元数据存db
                    UnitDbManager.getInstance().saveOrUpdateAll(units);
                }
                else
                {
                    // With no unit data, loadingView shows units, which may still be null, with
                    // the empty text, and the word-load flag is cleared.
                    new Handler().postDelayed(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            loadingView.showResult(units, "暂无单词信息");
                            isLoadingWords = false;
                        }
                    }, 500);
                }
                break;
            // 单元单词列表
            case 118:
                reciteWords = (ArrayList<ReciteWordEntity>) response.getData();
                // Old pages are removed before the dot refreshes notify the adapters, so every
                // page is rebuilt with the new unit's words.
                clearFragments();
                // A null result counts as no words.
                if (reciteWords == null)
                {
                    reciteWords = new ArrayList<ReciteWordEntity>();
                }
                refreshYellowPoints();
                refreshOrangePoints();
                // A new unit starts at its first word; onPageSelected updates currentPosition if
                // the page changes.
                viewPager.setCurrentItem(0);
                new Handler().postDelayed(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        loadingView.showResult(reciteWords, "暂无单词信息");
                        isLoadingWords = false;
                        EmptyViewUtil.hideEmptyView(
                                HomeworkReciteWordsActivity.this,
                                (ViewGroup) getWindow().getDecorView());
                        // The current page's fragment is looked up when the delayed task runs,
                        // since the pages were rebuilt after the request.
                        if (fragmentSparseArray.get(viewPager.getCurrentItem()) != null
                                && fragmentSparseArray.get(viewPager
                                        .getCurrentItem()) instanceof BrowseFragment)
                        {
                            ((BrowseFragment) fragmentSparseArray
                                    .get(viewPager.getCurrentItem()))
                                    .refresh();
                        }
                    }
                }, 500);
                preloadAudio(reciteWords);
                break;
            // 单元单词试卷id
            case 121:
                // The response is unboxed as an Integer paper id; the unit paper gets no word ids.
                int paperId = (Integer) response.getData();
                PaperLauncher.launch(this, new PaperEntity(
                        PaperType.Unit_Words, unitId, paperId), (String[]) null);
                break;
            }
        }
        else
        {
            toast(response.getMessage());
            hideLoadingDialog();
            // Errors go to loadingView only while a word load is pending; other failures, such as
            // the exam paper request, show only a toast.
            if(isLoadingWords)
            {
                loadingView.showError(response.getMessage());
            }
        }
    }

    /**
     * Builds one 8 dp dot with 5 dp side margins per word, then marks the pager's current item.
     * getChildAt returns null when the current item is past the new list's end, so no dot is
     * marked then.
     */
    private void refreshYellowPoints()
    {
        yellowPointsLayout.removeAllViews();
        int size = reciteWords.size();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                View dotView = new View(this);
                dotView.setBackgroundResource(R.drawable.recite_word_yellow_point_n);
                LinearLayout.LayoutParams dotParam = new LinearLayout.LayoutParams(
                        DensityUtils.dp2px(this, 8), DensityUtils.dp2px(this, 8));
                dotParam.leftMargin = DensityUtils.dp2px(this, 5);
                dotParam.rightMargin = DensityUtils.dp2px(this, 5);
                dotView.setLayoutParams(dotParam);
                yellowPointsLayout.addView(dotView);
            }
            if (viewPager != null)
            {
                View dotView = yellowPointsLayout.getChildAt(viewPager.getCurrentItem());
                if(dotView != null)
                {
                    dotView.setBackgroundResource(R.drawable.recite_word_yellow_point_p);
                }
            }
        }
        // Notified even when there are no words, so the think pager also empties.
        thinkAdapter.notifyDataSetChanged();
    }
    
    private void refreshOrangePoints()
    {
        orangePointsLayout.removeAllViews();
        int size = reciteWords.size();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                View dotView = new View(this);
                dotView.setBackgroundResource(R.drawable.recite_word_orange_point_n);
                LinearLayout.LayoutParams dotParam = new LinearLayout.LayoutParams(
                        DensityUtils.dp2px(this, 8), DensityUtils.dp2px(this, 8));
                dotParam.leftMargin = DensityUtils.dp2px(this, 5);
                dotParam.rightMargin = DensityUtils.dp2px(this, 5);
                dotView.setLayoutParams(dotParam);
                orangePointsLayout.addView(dotView);
            }
            if (viewPager != null)
            {
                View dotView = orangePointsLayout.getChildAt(viewPager.getCurrentItem());
                if(dotView != null)
                {
                    dotView.setBackgroundResource(R.drawable.recite_word_orange_point_p);
                }
            }
        }
        // The browse adapter is refreshed here, whatever the word count.
        browseAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onRequestFailure(RequestInfo request, String msg)
    {
        hideLoadingDialog();
        // Unlike a failed response, a request failure always shows its error in loadingView.
        loadingView.showError(msg);
        toast(msg);
    }

    public void onEventMainThread(UnitChangeEvent event)
    {
        // The current unit is ignored; any other unit replaces unitId and reloads words, and
        // onPause later saves it.
        if (event.unitId == unitId)
        {
            return;
        }
        unitId = event.unitId;
        loadWordsByUnit();
    }

    public void onEventMainThread(HomeworkEvent event)
    {
        // Acts only in homework mode, for a words-type event whose homework id matches. The local
        // entity is updated so the exam click reflects the new score and finished state.
        boolean shouldRefresh = (homework != null
                && event.type == HomeworkEvent.Type.Homework_words && homework.home_work_id == event.homeworkId);
        if (shouldRefresh)
        {
            homework.if_word_finished = 1;
            homework.word_score = event.score;
            examView.setText("查看结果");
        }
    }

    // 保存的是当前单元id
    public void saveUnitId(int unitId)
    {
        // The key combines user id, grade and volume, so each volume remembers its own unit.
        PrefKeys.putInt(
                OwnApplicationLike.getOauthApplicationContext(),
                "KEY_WOED_UNIT_" + OwnApplicationLike.getUserId()
                        + "_" + OwnApplicationLike.getUserInfo().grade_id + "_"
                        + OwnApplicationLike.getUserInfo().volume, this.unitId);
    }

    public int getSavedUnitId()
    {
        // Returns 0 when nothing is saved; callers treat 0 as no unit.
        return PrefKeys.getInt(
                OwnApplicationLike.getOauthApplicationContext(),
                "KEY_WOED_UNIT_" + OwnApplicationLike.getUserId()
                        + "_" + OwnApplicationLike.getUserInfo().grade_id + "_"
                        + OwnApplicationLike.getUserInfo().volume, 0);
    }

    /**
     * 预下载单词跟读音频
     * @param words 单词
     */
    private void preloadAudio(List<ReciteWordEntity> words)
    {
        // Skipped when offline or when the list is null or empty.
        if (NetworkUtils.isConnected(OwnApplicationLike
                .getOauthApplicationContext())
                && words != null && words.size() != 0)
        {
            ArrayList<Integer> wordIds = new ArrayList<Integer>();
            ArrayList<ResourceFileEn> resourceList = new ArrayList<ResourceFileEn>();
            for (ReciteWordEntity word : words)
            {
                // 单词音频
                if (!TextUtils.isEmpty(word.audio_url))
                {
                    ResourceFileEn resource = new ResourceFileEn();
                    resource.type = 2;
                    resource.id = 0;
                    resource.url = word.audio_url;
                    resourceList.add(resource);
                }

                // 例句音频
                if (word.sentence_audio_url != null
                        && word.sentence_audio_url.size() != 0)
                {
                    for (int i = 0; i < word.sentence_audio_url.size(); i++)
                    {
                        if (!TextUtils.isEmpty(word.sentence_audio_url.get(i)))
                        {
                            ResourceFileEn resource = new ResourceFileEn();
                            resource.type = 2;
                            resource.id = 0;
                            resource.url = word.sentence_audio_url.get(i);
                            resourceList.add(resource);
                        }
                    }

                }

                // Each word's id is collected, even when the word has no audio.
                wordIds.add(word.id);
            }
            // Only lists with at least one audio URL start a download.
            if (resourceList.size() != 0)
            {
                // 加载到下载管理器下载资源
                Collections.sort(wordIds);
                // Sorting makes the id independent of word order: for example, ids 7 and 3 become
                // [3, 7], and the hash of the string "[3, 7]" is the download id for that set.
                int downloadId = Arrays.toString(wordIds.toArray()).hashCode();
                LogUtil.info("下载", "单词列表生成的下载id = " + downloadId);
                DownloadCacheHelper.get(downloadId)
                        .download(resourceList, null);
            }
        }
    }
}
