/*
 * Shows one course catalog as a vertical track of levels stacked from the bottom up, with a robot
 * that walks between levels and a treasure box on the top row. The start methods check course
 * purview before launching. onCreate fires request 231 for the level list and request 144 for
 * background images, and onRequestSuccess builds the rows with buildChapters. buildChapters places
 * the robot at the progress saved under "key_<catalogId>_<userId>". Clicks go through onClick to
 * moveRobotTo, which builds an arc-and-line Path that RobotPathUpdater follows frame by frame. On
 * arrival the animator listener plays the level's resource, shows the tip or opens the box.
 * currentIndex, lastUnlockedIndex, robotAnimating and robotIdle are shared by all of these;
 * onNewIntent refreshes state after a level is studied, and onDestroy writes the progress back.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.dialog.StudyGuidePassIssueDialog;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CatalogResources;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSeriesBgEntity;
import com.pelbelor.fep.aphone.entity.course.TreasureBoxEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.event.CatalogStudyStatusEvent;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.config.PurviewManager;
import com.pelbelor.fep.aphone.config.UserSync;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.ResourcePlayer;
import com.pelbelor.image.util.UriUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseRequestActivity;
import zhl.common.request.CachePolicy;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;
import zhl.common.utils.SharedPrefsHelper;

/**
 * 行程导航
 */
public class StudyGuideActivity extends BaseRequestActivity implements StudyGuidePassIssueDialog.PassIssueListener,
        RequestCallback {

    /**
     * Extras read in onNewIntent: the updated level entity and whether to replay the current level
     * instead of moving on.
     */
    public static final String EXTRA_RESOURCE = "RESOURCE";
    public static final String EXTRA_FLAG = "FLAG";
    /**
     * Used as a step of one: clickNextChapter adds it to currentIndex, the lock test allows one
     * level past the last finished one, and onNewIntent compares currentIndex with it.
     */
    public static final int STATE_CURRENT = 1;
    /**
     * Set only by start and read in initComponentValue; a missing catalog makes the activity
     * finish.
     */
    private static final String EXTRA_CATALOG = "KEY_CATALOG";
    /**
     * The short duration is used for the jump onto the first level and for some title lifts; the
     * long one is used for the other moves.
     */
    public static final int DURATION_SHORT_MS = 800;
    public static final int DURATION_LONG_MS = 1500;

    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.ll_guide)
    RelativeLayout guideLayout;
    @ViewInject(R.id.iv_robot)
    ImageView robotView;
    @ViewInject(R.id.iv_study_guide_tip)
    ImageView studyTipView;
    @ViewInject(R.id.fl_robot_screen)
    FrameLayout robotScreenLayout;
    @ViewInject(R.id.scroll_view)
    ScrollView scrollView;
    @ViewInject(R.id.sdv_bg)
    SimpleDraweeView backgroundImage;
    // 机器人路径
    RobotPathUpdater pathUpdater;
    // 机器人动画器
    ValueAnimator robotAnimator;
    /**
     * Plays a level's resource when the robot arrives or a level is replayed; released in
     * onDestroy.
     */
    ResourcePlayer resourcePlayer;
    private CourseCatalogEntity catalog;
    /**
     * Horizontal straight-line lengths in dp, converted with dp2px and passed as straightOffsetX
     * to buildRobotPath; a negated value makes the robot walk and face left.
     */
    private final float firstArcOffset = 40;    // 机器人跳到第一个
    private final float secondArcOffset = 153;  // 第一个到第二个
    private final float thirdArcOffset = 162;  // 第二个到第三个
    private final float fourthArcOffset = 145;  // 最后一个到终点
    /**
     * Row i in this list matches entry i of resourceList. The last row also holds the treasure
     * box.
     */
    private ArrayList<View> chapterViews;
    private List<CourseResourceEntity> resourceList;
    /**
     * Running frame animations swapped onto robotView while it moves and stopped when a move ends
     * or is cancelled.
     */
    private AnimationDrawable leftRunAnimation;
    private AnimationDrawable rightRunAnimation;
    /**机器人方向*/
    private boolean robotFacingLeft;
    /**
     * Radius in pixels (44.5 dp) of every arc in the robot's paths; computeArcPoint uses it to
     * find arc centres.
     */
    private int arcRadius;
    /**
     * Decides which side of the first arc's circle the straight segment leaves from: the top when
     * moving forward, the bottom when moving back.
     */
    private boolean pathReversed;
    // 线段
    int[] lineDrawableIds = new int[]{R.drawable.guide_line1_green, R.drawable.guide_line2_green,
            R.drawable.guide_line3_green, R.drawable.guide_line4_green, R.drawable.guide_line5_green};
    // ScrollView可视高度
    private int visibleHeight;
    // 机器人初始位置的Y值(dp)
    private float robotStartY;
    private boolean pendingScroll = false;
    /**
     * When false at the end of a move, the tip bubble is shown instead of playing the level. It is
     * reset to true after every completed move.
     */
    private boolean robotIdle = true;
    //宝箱状态
    private int boxStatus;
    //机器人当前所在的关卡索引，-1表示无
    private int currentIndex = -1;
    /**
     * Whole pixels per dp, used to scale the 55 dp and 34 dp treasure-box offsets in
     * alignRobotToView.
     */
    private int pixelsPerDp;
    //背景图
    private String backgroundImageUrl;
    // 当前的章节view
    private View currentChapterView;
    //移动过程中跳过中间的屏蔽点击
    private boolean robotAnimating = false;
    //最后一个已完成关卡的索引
    private int lastUnlockedIndex = -1;
    /**
     * The icon the robot stands on; clicking the robot replays a click on it, and it stays null
     * until the robot reaches a level.
     */
    private View robotTargetView;

    /**
     * Launches the guide for a catalog. If the catalog's lock flag is not 1 and the user lacks the
     * purview for its course type, the lock dialog is shown instead.
     */
    public static void start(Context context, CourseCatalogEntity catalogEntity) {
        String courseCode = getCourseTypeName(catalogEntity.course_type);
        if (catalogEntity.lock != 1 && !PurviewManager.hasPurview(courseCode)) {
            CourseLockDialog.show(context, false, courseCode);
        } else {
            Intent intent = new Intent(context, StudyGuideActivity.class);
            intent.putExtra(EXTRA_CATALOG, catalogEntity);
            // Contexts that are not a BaseRequestActivity get FLAG_ACTIVITY_NEW_TASK so
            // startActivity works from a non-activity context.
            if (!(context instanceof BaseRequestActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Sends an updated level entity and the replay flag, with the same purview check as start.
     * onNewIntent reads both extras.
     */
    public static void startWithResource(Context context, CourseResourceEntity entity, boolean isReadAfter) {
        String courseCode = getCourseTypeName(entity.course_type);
        if (entity.lock != 1 && !PurviewManager.hasPurview(courseCode)) {
            CourseLockDialog.show(context, false, courseCode);
        } else {
            Intent intent = new Intent(context, StudyGuideActivity.class);
            intent.putExtra(EXTRA_RESOURCE, entity);
            intent.putExtra(EXTRA_FLAG, isReadAfter);
            context.startActivity(intent);
        }
    }

    /**
     * 根据不同课程类型，获取不同的进入课程权限码
     */
    private static String getCourseTypeName(int courseType) {
        // Maps the course type to a purview code. Types without a case here, such as 7, get their
        // code from PurviewManager.extendCourseCode.
        String courseCode;
        switch (courseType) {
            case 1:
                courseCode = "ZHL_EARLY_READING";
                break;
            case 2:
                courseCode = "ZHL_STUDY_BEFORE_CLASS";
                break;
            case 3:
                courseCode = "ZHL_CONSOLIDATE_AFTER_CLASS";
                break;
            case 4:
                courseCode = "ZHL_READING_TRAINING";
                break;
            case 5:
                courseCode = "ZHL_GRAMMAR_TRAINING";
                break;
            case 6:
                courseCode = "ZHL_LISTENING_TRAINING";
                break;
            case 8:
                courseCode = "ZHL_XIAOSHENGCHU";
                break;
            case 9:
                courseCode = "ZHL_EXPAND_COURSE";
                break;
            case 10:
                courseCode = "ZHL_BEI_WORD";
                break;
            default:
                courseCode = PurviewManager.extendCourseCode(courseType);
                break;
        }
        return courseCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_guide_activity);
        ViewUtils.inject(this);
        // Registration is needed for onEventMainThread to receive DownloadEvent for the background
        // image. It is removed in onDestroy.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        robotView.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        pixelsPerDp = DensityUtils.dp2px(this, 1);
        resourcePlayer = new ResourcePlayer(this);
        // The casts assume both drawables are frame animations; placeRobot's listener starts and
        // stops them.
        leftRunAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.robot_left_run);
        rightRunAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.robot_right_run);
        arcRadius = DensityUtils.dp2px(this, 44.5f);
        catalog = (CourseCatalogEntity) getIntent().getSerializableExtra(EXTRA_CATALOG);
        // finish() only schedules closing, so a catalog whose id is 0 still runs the rest of this
        // method. A null catalog must return here because the lines below dereference it.
        if (catalog == null || catalog.catalog_id == 0) {
            finish();
            if (catalog == null) {
                return;
            }
        }
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AndikaBasic.ttf");
        //设置引导页面的Header
        if (typeface != null) {
            titleView.setTypeface(typeface);
        }
        titleView.setText(catalog.catalog_en_text);
        showLoadingDialog();
        // Level list request; its CatalogResources response sets boxStatus and resourceList and
        // then builds the rows.
        execute(RequestFactory.create(231, catalog.catalog_id, catalog.course_type), this);
        // The background config is fetched under a CachePolicy with a 3600 lifetime, so repeat
        // visits can be served from cache.
        CachePolicy mHttpCachePolicy = new CachePolicy(CachePolicy.Mode.DEFAULT, CachePolicy.Source.CACHE, 3600);
        execute(RequestFactory.create(144, "course_background_img_url"), this, mHttpCachePolicy);
        // Screen height minus the 44 dp header. Half of it is subtracted from a target's y to
        // centre that target in the scroll view.
        visibleHeight = getResources().getDisplayMetrics().heightPixels;
        visibleHeight -= DensityUtils.dp2px(this, 44);
    }

    /**
     * 生成关卡itemView
     */
    private void buildChapters() {
        // Sums row heights in dp: 113 for the first row and 89 for each later row. For example,
        // four levels give 113 + 3 × 89 = 380 dp.
        float totalHeight = 0;
        // Must run before the loop, because setChapterBackground and the lock icons both read
        // lastUnlockedIndex.
        findLastUnlocked();
        chapterViews = new ArrayList<View>();
        for (int i = 0; i < resourceList.size(); i++) {
            View chapterView = null;
            // Layouts alternate so the track zigzags. Row 0 uses item1, middle odd rows use item2
            // and middle even rows use item3. The last row uses item4 if its index is odd and
            // item5 otherwise. With four levels, rows 0 to 3 use item1, item2, item3 and item4.
            if (i == 0) {
                // 第一个布局高度113
                totalHeight += 113;
                chapterView = getLayoutInflater().inflate(R.layout.study_guide_item1, guideLayout, false);
            } else {
                // 其它布局高度89
                totalHeight += 89;
                if (i < resourceList.size() - 1) {
                    if (i % 2 == 1) {
                        chapterView = getLayoutInflater().inflate(R.layout.study_guide_item2, guideLayout, false);
                    } else {
                        chapterView = getLayoutInflater().inflate(R.layout.study_guide_item3, guideLayout, false);
                    }
                } else {
                    if ((resourceList.size() - 1) % 2 == 1) {
                        chapterView = getLayoutInflater().inflate(R.layout.study_guide_item4, guideLayout, false);
                    } else {
                        chapterView = getLayoutInflater().inflate(R.layout.study_guide_item5, guideLayout, false);
                    }
                }
            }
            ChapterViewHolder mViewHolder = new ChapterViewHolder(chapterView, i);
            setChapterBackground(i, mViewHolder);
            mViewHolder.chapterIconView.setOnClickListener(this);
            CourseResourceEntity entity = resourceList.get(i);
            mViewHolder.chapterTitleView.setText(entity.title);
            chapterView.setTag(mViewHolder);
            // Each row needs an id so the next row can be placed ABOVE it. Row 0 is aligned to the
            // parent's bottom, so the track grows upward.
            chapterView.setId(View.generateViewId());
            RelativeLayout.LayoutParams params;
            // Non-empty here means i > 0, so chapterViews.get(i - 1) is the row just added below.
            if (chapterViews.size() != 0) {
                params = (RelativeLayout.LayoutParams) chapterView.getLayoutParams();
                params.addRule(RelativeLayout.ABOVE, chapterViews.get(i - 1).getId());
            } else {
                params = (RelativeLayout.LayoutParams) chapterView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            chapterView.setLayoutParams(params);
            guideLayout.addView(chapterView);
            chapterViews.add(chapterView);
            //展示金币
            if (entity.get_gold < 0) {    //未去拿过金币的情况
                mViewHolder.showCoins(entity.gold / 100);
            } else {
                mViewHolder.showCoins(0);    //已去拿过金币的情况
            }
            //显示星星
            if (entity.get_gold >= 0) {
                mViewHolder.chapterIconView.setImageResource(R.drawable.guide_chapter_star);
            }
            // 是否显示锁图标
            mViewHolder.chapterLockView.setVisibility(i > lastUnlockedIndex + 1 ? View.VISIBLE : View.GONE);
        }
        // 初始化宝箱
        ChapterViewHolder mViewHolder = (ChapterViewHolder) chapterViews.get(chapterViews.size() - 1).getTag();
        if (boxStatus == mViewHolder.TREASURE_WAITING) {
            mViewHolder.showTreasureBox();
        } else {
            mViewHolder.setTreasureState(boxStatus);
        }
        // The container's height must cover all stacked rows for the scroll view to reach the top
        // row.
        guideLayout.getLayoutParams().height = DensityUtils.dp2px(this, totalHeight);
        // The robot's start Y sits 63 dp above the bottom of the stacked rows. It is kept in
        // robotStartY so onRestartGuide can put the robot back in the same place.
        float limitY = totalHeight - 63;
        placeRobot(limitY);
        robotStartY = limitY;
    }

    /**
     * @param index     关卡索引
     * @param viewHolder view的缓存
     */
    private void setChapterBackground(int index, ChapterViewHolder viewHolder) {
        // Picks the green line drawable using the same row rules as the layouts in buildChapters.
        // The line is applied only to rows up to lastUnlockedIndex, and other rows keep their
        // layout's own background.
        int background;
        if (index == 0) {
            background = 0;
        } else if (index < resourceList.size() - 1) {
            if (index % 2 == 1) {
                background = 1;
            } else {
                background = 2;
            }
        } else {
            if ((resourceList.size() - 1) % 2 == 1) {
                background = 3;
            } else {
                background = 4;
            }
        }
        if (index <= lastUnlockedIndex) {
            viewHolder.lineLayout.setBackgroundResource(lineDrawableIds[background]);
        }
    }

    /**
     * 找到最后一个已完成的关卡索引
     */
    private void findLastUnlocked() {
        // A level counts as finished when get_gold equals gold or get_gold is not negative. The
        // loop keeps the highest such index rather than stopping at the first unfinished one, and
        // it never lowers a value set by an earlier call.
        for (int i = 0; i < resourceList.size(); i++) {
            if (resourceList.get(i).gold == resourceList.get(i).get_gold || resourceList.get(i).get_gold >= 0) {
                lastUnlockedIndex = i;
            }
        }
    }

    /**
     * 创建机器人动画，以及机器人动画状态监听，机器人停留在上次打开引导页的位置
     */
    private void placeRobot(float limitY) {
        // One animator running from 0 to 1 is reused for every move. moveRobotTo swaps the path in
        // RobotPathUpdater and sets the duration before each start.
        robotView.setLayoutParams(computeRobotLayout(limitY));
        robotView.setVisibility(View.VISIBLE);
        robotAnimator = ValueAnimator.ofFloat(0, 1);
        robotAnimator.setDuration(DURATION_LONG_MS);
        pathUpdater = new RobotPathUpdater();
        robotAnimator.addUpdateListener(pathUpdater);
        robotAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                robotAnimating = true;
                // robotFacingLeft was already set by buildRobotPath, which runs just before each
                // start.
                AnimationDrawable runAnimation = robotFacingLeft ? leftRunAnimation : rightRunAnimation;
                robotView.setImageDrawable(robotFacingLeft ? leftRunAnimation : rightRunAnimation);
                runAnimation.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                robotAnimating = false;
                resetRobotImage();
                // currentIndex equals resourceList.size() only after moveRobotToEnd or a restored
                // end state, so this branch separates reaching a level from reaching the box.
                if (currentIndex < resourceList.size()) {
                    if (robotIdle) {
                        playResource(currentIndex);
                    } else {
                        // The tip is placed 28 dp above and 35 dp right of the robot's final
                        // margins.
                        FrameLayout.LayoutParams robotParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) studyTipView.getLayoutParams();
                        layoutParams.topMargin = robotParams.topMargin - DensityUtils.dp2px(getBaseContext(), 28);
                        layoutParams.leftMargin = robotParams.leftMargin + DensityUtils.dp2px(getBaseContext(), 35);
                        studyTipView.setLayoutParams(layoutParams);
                        studyTipView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Arriving at the end with the box still unopened clicks it automatically,
                    // which sends request 232.
                    if (boxStatus == 0) {
                        // 如果是处于未能领取宝箱状态,自动领取宝箱。
                        ((ChapterViewHolder) chapterViews.get(chapterViews.size() - 1).getTag()).treasureBoxView.performClick();
                    }
                }
                robotIdle = true;
            }

            public void resetRobotImage() {
                leftRunAnimation.stop();
                rightRunAnimation.stop();
                int imageResId = robotFacingLeft ? R.drawable.robot_left_sit_1 : R.drawable.robot_right_sit_1;
                robotView.setImageResource(imageResId);
            }

            // A cancelled move resets the image but skips the arrival actions in onAnimationEnd.
            @Override
            public void onAnimationCancel(Animator animation) {
                resetRobotImage();
                robotAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * 根据上次保留的进度，算出机器人的位置
     */
    private FrameLayout.LayoutParams computeRobotLayout(float limitY) {
        // The saved value is ",end", "<module_id>," or "" (see onDestroy). ",end".split(",") gives
        // ["", "end"], length 2, which places the robot by the box. "57,".split(",") drops the
        // trailing empty part and gives ["57"], which is looked up by module_id.
        String progressKey = "key_" + catalog.catalog_id + "_" + OwnApplicationLike.getUserId();
        String position = SharedPrefsHelper.getString(this, progressKey, "");
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
        layoutParams.topMargin = DensityUtils.dp2px(this, limitY);
        // The default x centres a 38 + 284 + 13 dp span on the screen. onRestartGuide uses the
        // same formula.
        layoutParams.leftMargin = (DensityUtils.getScreenWidth(this) - DensityUtils.dp2px(this, 38) - DensityUtils.dp2px(this, 284) - DensityUtils.dp2px(this, 13)) / 2;
        if (!TextUtils.isEmpty(position)) {
            String[] ends = position.split(",");
            if (ends.length == 2) {
                ChapterViewHolder lastVH = (ChapterViewHolder) chapterViews.get(chapterViews.size() - 1).getTag();
                alignRobotToView(layoutParams, lastVH, lastVH.treasureBoxView);
                currentIndex = resourceList.size();
            } else {
                int pos = -1;
                for (int i = 0; i < resourceList.size(); i++) {
                    if (resourceList.get(i).module_id == Integer.valueOf(ends[0])) {
                        pos = i;
                        break;
                    }
                }
                // If the saved module is no longer in the list, the robot stays at the start
                // position and currentIndex keeps its value.
                if (pos != -1) {
                    currentChapterView = chapterViews.get(pos);
                    ChapterViewHolder viewHolder = (ChapterViewHolder) currentChapterView.getTag();
                    ImageView iconView = viewHolder.chapterIconView;
                    // Tag 1 marks the title as already raised, so moveRobotTo will not animate it
                    // again.
                    viewHolder.chapterTitleView.setTranslationY(-35);
                    viewHolder.chapterTitleView.setTag(1);
                    robotTargetView = viewHolder.chapterIconView;
                    alignRobotToView(layoutParams, viewHolder, iconView);
                    currentIndex = pos;
                }
            }
        } else {
            if (currentIndex == -1) {
                // With no saved progress, the view scrolls to the robot once after the first
                // layout. The listener removes itself so later layouts do not scroll again.
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        scrollView.scrollTo(0, robotView.getTop());
                    }
                });
            }
        }
        return layoutParams;
    }

    /**
     * 根据已学习的关卡，放置机器人位置
     */
    private void alignRobotToView(final FrameLayout.LayoutParams layoutParams, final ChapterViewHolder viewHolder, final ImageView iconView) {
        // Screen positions are only valid after layout, so the work waits for the icon's next
        // global layout and then removes the listener. The robot's margins are relative to
        // robotScreenLayout, and its bottom is set at the vertical centre of the row's chapter
        // icon.
        iconView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                iconView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] globalPos = new int[2];
                // 获取关卡的位置
                iconView.getLocationOnScreen(globalPos);
                int[] containerPos = new int[2];
                //获取机器人所在容器的屏幕位置
                robotScreenLayout.getLocationOnScreen(containerPos);
                Point point = new Point(globalPos[0] - containerPos[0],
                        (globalPos[1] - containerPos[1] + viewHolder.chapterIconView.getHeight() / 2) - robotView.getHeight());
                layoutParams.topMargin = point.y;
                layoutParams.leftMargin = point.x;
                // For the box, the robot shifts 55 dp right when the level count is even and 55 dp
                // left when it is odd, and 34 dp down.
                if (iconView.getId() == R.id.iv_treasure_box) {
                    if (resourceList.size() % 2 == 0) {
                        layoutParams.leftMargin += 55 * pixelsPerDp;
                    } else {
                        layoutParams.leftMargin -= 55 * pixelsPerDp;
                    }
                    layoutParams.topMargin += 34 * pixelsPerDp;
                }
                robotView.setLayoutParams(layoutParams);
                // Scrolls so the robot is mid-screen. For example, y = 900 px and visibleHeight =
                // 1200 give 300, and negative results are clamped to 0.
                int scrollY = point.y - visibleHeight / 2;
                scrollY = scrollY < 0 ? 0 : scrollY;
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();    //点击返回按钮时
                break;
            case R.id.iv_robot:
                // 点击机器人
                if (robotAnimating || robotTargetView == null) {
                    return;
                }
                robotTargetView.performClick();
                break;
            case R.id.iv_guide_chapter:    //点击关卡时
                // The row holder is the tag of the icon's parent, so the icon must be a direct
                // child of the row view.
                View parentView = (View) v.getParent();
                ChapterViewHolder holder = (ChapterViewHolder) parentView.getTag();
                // A level more than one past the last finished level is refused with a toast.
                if (holder.index > lastUnlockedIndex + 1) { // 超出了解锁的
                    toast("还没闯到这里哦，先闯前面的关卡吧！");
                    return;
                }
                if (robotAnimating) {
                    return;
                }
                studyTipView.setVisibility(View.GONE);
                moveRobotTo(v);
                break;
            case R.id.iv_treasure_box:
                executeLoadingCanStop(RequestFactory.create(232, catalog.catalog_id), this);
                break;
            default:
                break;
        }
    }

    /**
     * 点击后移动机器人的位置，及对应效果
     */
    private void moveRobotTo(View v) {
        int[] globalPos = new int[2];
        v.getLocationOnScreen(globalPos);
        int[] pos = new int[2];
        robotView.getLocationOnScreen(pos);
        int[] containerPos = new int[2];
        robotScreenLayout.getLocationOnScreen(containerPos);
        // The target uses the same formula as alignRobotToView: robot bottom at the icon's
        // vertical centre, x at the icon's left edge, both relative to robotScreenLayout.
        Point point = new Point(globalPos[0] - containerPos[0],
                (globalPos[1] - containerPos[1] + v.getHeight() / 2) - robotView.getHeight());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
        ChapterViewHolder viewHolder = (ChapterViewHolder) ((View) v.getParent()).getTag();
        // currentChapterView becomes the level being left. RobotPathUpdater drops that level's
        // coins during the move.
        if (currentIndex >= 0 && currentIndex < chapterViews.size()) {
            currentChapterView = chapterViews.get(currentIndex);
        }
        // An off-screen target is scrolled into the middle of the screen before the move starts.
        if (!isViewVisible(v)) {
            Point chapterPoint = new Point(globalPos[0] - containerPos[0],
                    (globalPos[1] - containerPos[1] + currentChapterView.getHeight() / 2) - robotView.getHeight());
            int scrollY = chapterPoint.y - visibleHeight / 2;
            scrollY = scrollY < 0 ? 0 : scrollY;
            scrollView.scrollTo(0, scrollY);
        }
        // Three cases. A target one step ahead animates forward, a target one step behind animates
        // backward, and any other target makes the robot jump straight there and play at once.
        if (currentIndex + 1 == viewHolder.index) {
            pathReversed = false;
            // Each forward shape has its own first-arc angle and sweep, straight length and second
            // arc, chosen by the target index and its parity to match the zigzag rows. Every
            // forward path ends at the target point.
            if (viewHolder.index == 0) {
                Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 215, 55,
                        DensityUtils.dp2px(this, firstArcOffset), 0, 0, point);
                pathUpdater.setPath(path);
                robotAnimator.setDuration(DURATION_SHORT_MS);
                robotAnimator.start();
            } else if (viewHolder.index == 1) {
                Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 0, 0,
                        DensityUtils.dp2px(this, secondArcOffset), 90, -173, point);
                pathUpdater.setPath(path);
                robotAnimator.setDuration(DURATION_LONG_MS);
                robotAnimator.start();
            } else if (viewHolder.index % 2 == 1) {
                Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 263, 7,
                        DensityUtils.dp2px(this, thirdArcOffset), 90, -160, point);
                pathUpdater.setPath(path);
                robotAnimator.setDuration(DURATION_LONG_MS);
                robotAnimator.start();
            } else if (viewHolder.index % 2 == 0) {
                Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 282, -7,
                        -DensityUtils.dp2px(this, thirdArcOffset), 90, 173, point);
                pathUpdater.setPath(path);
                robotAnimator.setDuration(DURATION_LONG_MS);
                robotAnimator.start();
            }
            // The title is raised 30 px once. fillAfter keeps it raised and tag 1 stops a repeat,
            // just as computeRobotLayout and the jump branch do.
            if (viewHolder.chapterTitleView.getTag() == null) {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -30);
                if (viewHolder.index == 0) {
                    translateAnimation.setDuration(DURATION_LONG_MS);
                } else {
                    translateAnimation.setDuration(DURATION_SHORT_MS);
                }
                translateAnimation.setFillAfter(true);
                viewHolder.chapterTitleView.startAnimation(translateAnimation);
                viewHolder.chapterTitleView.setTag(1);
            }
        } else if (currentIndex - 1 == viewHolder.index) {
            pathReversed = true;
            if (viewHolder.index == 0) {
                Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, -83, 173,
                        -DensityUtils.dp2px(this, secondArcOffset), 0, 0, point);
                pathUpdater.setPath(path);
                robotAnimator.start();
            } else if (viewHolder.index == resourceList.size() - 1) {
                if (viewHolder.index % 2 == 1) {
                    Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 0, 0,
                            DensityUtils.dp2px(this, fourthArcOffset), -90, 7, null);
                    pathUpdater.setPath(path);
                    robotAnimator.start();
                } else if (viewHolder.index % 2 == 0) {
                    Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 0, 0,
                            -DensityUtils.dp2px(this, fourthArcOffset), 270, -7, null);
                    pathUpdater.setPath(path);
                    robotAnimator.start();
                }
            } else if (viewHolder.index % 2 == 1) {
                Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 263, -173,
                        DensityUtils.dp2px(this, thirdArcOffset), -90, 7, point);
                pathUpdater.setPath(path);
                robotAnimator.start();
            } else if (viewHolder.index % 2 == 0) {
                Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, -83, 173,
                        -DensityUtils.dp2px(this, thirdArcOffset), 270, -7, point);
                pathUpdater.setPath(path);
                robotAnimator.start();
            }
            if (viewHolder.chapterTitleView.getTag() == null) {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -30);
                if (viewHolder.index == 0) {
                    translateAnimation.setDuration(DURATION_SHORT_MS);
                } else {
                    translateAnimation.setDuration(DURATION_LONG_MS);
                }
                translateAnimation.setFillAfter(true);
                viewHolder.chapterTitleView.startAnimation(translateAnimation);
                viewHolder.chapterTitleView.setTag(1);
            }
        } else {
            // For a jump, the level being left has its coins hidden immediately if its get_gold is
            // positive, since there is no animation to drop them.
            if (currentChapterView != null) {
                if (((ChapterViewHolder) currentChapterView.getTag()).getEntity().get_gold > 0) {
                    //隐藏之前关卡的金币
                    ((ChapterViewHolder) currentChapterView.getTag()).bottomCoinsLayout.setVisibility(View.GONE);
                    ((ChapterViewHolder) currentChapterView.getTag()).topCoinsLayout.setVisibility(View.GONE);
                }
            }
            if (viewHolder.chapterTitleView.getTag() == null) {
                viewHolder.chapterTitleView.setTranslationY(-35);
                viewHolder.chapterTitleView.setTag(1);
            }
            layoutParams.leftMargin = point.x;
            layoutParams.topMargin = point.y;
            robotView.setLayoutParams(layoutParams);
            // A jump plays the level here because the animator never runs, so its end listener
            // never fires.
            playResource(viewHolder.index);
        }
        // currentIndex is updated after start(). The end listener fires later, so
        // playResource(currentIndex) there plays the target level.
        ChapterViewHolder viewHolder2 = (ChapterViewHolder) ((View) v.getParent()).getTag();
        currentIndex = viewHolder2.index;
        robotTargetView = viewHolder2.chapterIconView;
    }

    /**
     * 判断view是否在屏幕里面
     */
    private boolean isViewVisible(View view) {
        // getLocalVisibleRect overwrites rect and returns true when any part of the view is
        // visible, so the hit rect stored first has no effect on the result.
        Rect rect = new Rect();
        scrollView.getHitRect(rect);
        if (view.getLocalVisibleRect(rect)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves from the last level to the box. The parity of currentIndex picks the direction, and
     * with no second sweep and no end point the path is one arc plus a straight line.
     */
    private void moveRobotToEnd() {
        pathReversed = false;
        currentChapterView = chapterViews.get(currentIndex);
        int[] pos = new int[2];
        robotView.getLocationOnScreen(pos);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
        if (currentIndex % 2 == 0) {
            Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 263, 7,
                    DensityUtils.dp2px(this, fourthArcOffset), 90, 0, null);
            pathUpdater.setPath(path);
            robotAnimator.start();
        } else if (currentIndex % 2 == 1) {
            Path path = buildRobotPath(layoutParams.leftMargin, layoutParams.topMargin, 277, -7,
                    -DensityUtils.dp2px(this, fourthArcOffset), 90, 0, null);
            pathUpdater.setPath(path);
            robotAnimator.start();
        }
        // Setting currentIndex to the list size makes the end listener take the box branch and
        // makes onDestroy save ",end".
        currentIndex = resourceList.size();
    }

    /**
     * 构建机器人路径
     *
     * @param startCenterX    开始点X
     * @param startCenterY    开始点Y
     * @param arcStartAngle   角度1
     * @param arcSweep1       角度1滑动角度
     * @param straightOffsetX 偏移量
     * @param arcStartAngle2  角度2
     * @param arcSweep2       角度2滑动角度
     * @param pathEnd         结束点
     * @return 机器人路径
     */
    public Path buildRobotPath(int startCenterX, int startCenterY, float arcStartAngle,
                               float arcSweep1, float straightOffsetX, float arcStartAngle2, float arcSweep2, Point pathEnd) {
        // The sign of the straight offset sets facing. The path runs: start, an optional arc, a
        // horizontal line of straightOffsetX, an optional second arc, then an optional line to
        // pathEnd. arcTo draws a connecting line when the current point is not the arc's start.
        robotFacingLeft = straightOffsetX < 0;
        Path localPath = new Path();
        localPath.moveTo(startCenterX, startCenterY);
        if (arcSweep1 != 0) {
            // computeArcPoint returns the centre of the circle on which the start point lies at
            // arcStartAngle. For 90°, the centre is arcRadius above the start, so the start is the
            // circle's bottom in screen coordinates where y grows downward.
            Point firstCentre = computeArcPoint(startCenterX, startCenterY, arcStartAngle * Math.PI / 180.0);
            RectF rectF = new RectF(firstCentre.x - arcRadius, firstCentre.y - arcRadius, firstCentre.x + arcRadius, firstCentre.y + arcRadius);
            localPath.arcTo(rectF, arcStartAngle, arcSweep1);
            startCenterX = firstCentre.x;
            // After the first arc, the line begins at the circle's top (centre y − radius) when
            // moving forward, or its bottom when reversed.
            if (pathReversed) {
                startCenterY = firstCentre.y + arcRadius;
            } else {
                startCenterY = firstCentre.y - arcRadius;
            }

        }
        int startX = (int) (startCenterX + straightOffsetX);
        localPath.lineTo(startCenterX + straightOffsetX, startCenterY);
        if (arcSweep2 != 0) {
            Point secondCentre = computeArcPoint(startX, startCenterY, arcStartAngle2 * Math.PI / 180.0);
            RectF rectF2 = new RectF(secondCentre.x - arcRadius, secondCentre.y - arcRadius, secondCentre.x + arcRadius, secondCentre.y + arcRadius);
            localPath.arcTo(rectF2, arcStartAngle2, arcSweep2);
        }
        if (pathEnd != null) {
            localPath.lineTo(pathEnd.x, pathEnd.y);
        }
        return localPath;
    }

    /**
     * 根据圆心坐标，弧度，计算X,Y
     */
    private Point computeArcPoint(int cx, int cy, double radian) {
        // Equivalent to centre = point − r·(cos θ, sin θ) in every branch, in screen coordinates.
        // For example, θ = 215° gives x = cx + cos 35°·r ≈ cx + 0.82r and y = cy + sin 35°·r ≈ cy
        // + 0.57r. Angles of 0, above 270° or negative fall through to the last branch, which
        // gives the same formula.
        Point mPoint = new Point();
        if (0 < radian && radian <= Math.PI / 2) {
            mPoint.x = (int) (cx - (Math.cos(radian) * arcRadius));
            mPoint.y = (int) (cy - (Math.sin(radian) * arcRadius));
        } else if (Math.PI / 2 < radian && radian <= Math.PI) {
            mPoint.x = (int) (cx + (Math.cos(Math.PI - radian) * arcRadius));
            mPoint.y = (int) (cy - (Math.sin(Math.PI - radian) * arcRadius));
        } else if (Math.PI < radian && radian <= 3 * (Math.PI / 2)) {
            mPoint.x = (int) (cx + (Math.cos(radian - Math.PI) * arcRadius));
            mPoint.y = (int) (cy + (Math.sin(radian - Math.PI) * arcRadius));
        } else {
            mPoint.x = (int) (cx - (Math.cos(2 * Math.PI - radian) * arcRadius));
            mPoint.y = (int) (cy + (Math.sin(2 * Math.PI - radian) * arcRadius));
        }
        return mPoint;
    }

    // 机器人路线更新器
    private class RobotPathUpdater implements ValueAnimator.AnimatorUpdateListener {
        /**
         * Turns the animated fraction into a point on the current path and writes it straight into
         * the robot's left and top margins, so path coordinates are the robot's top-left corner.
         * setPath must run before each animator start, and the tangent is ignored.
         */
        private PathMeasure pathMeasure;
        private float pathLength;
        private Path path;
        private boolean coinsDropped = false;

        public RobotPathUpdater() {
            pathMeasure = new PathMeasure();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float percentage = (float) animation.getAnimatedValue();
            // For example, a 600 px path at fraction 0.5 puts the robot 300 px along it.
            float distance = percentage * pathLength;
            float[] position = new float[2];
            float[] tan = new float[2];
            pathMeasure.getPosTan(distance, position, tan);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
            layoutParams.leftMargin = (int) position[0];
            layoutParams.topMargin = (int) position[1];
            robotView.setLayoutParams(layoutParams);
            if (currentChapterView != null) {
                ChapterViewHolder viewHolder = (ChapterViewHolder) currentChapterView.getTag();
                // The coin fall starts once the robot is more than a quarter of the way along.
                // coinsDropped stops it repeating on later frames; setPath clears it for the next
                // move.
                if (((ChapterViewHolder) currentChapterView.getTag()).getEntity().get_gold > 0
                        && percentage > .25f && !coinsDropped) {
                    coinsDropped = true;
                    viewHolder.animateCoins();
                }

            }
        }

        public Path getPath() {
            return path;
        }

        /**
         * Re-measures the new path and clears coinsDropped so the next move can drop coins again.
         */
        public void setPath(Path path) {
            this.path = path;
            pathMeasure.setPath(this.path, false);
            pathLength = pathMeasure.getLength();
            coinsDropped = false;
        }
    }

    /**
     * 关卡item缓存
     */
    public class ChapterViewHolder {
        //初始点的显示控件
        @ViewInject(R.id.iv_guide_start_point)
        ImageView startPointView;
        //学习icon
        @ViewInject(R.id.iv_guide_chapter)
        ImageView chapterIconView;
        //游戏关卡锁
        @ViewInject(R.id.iv_guide_chapter_lock)
        ImageView chapterLockView;
        //游戏关卡标题
        @ViewInject(R.id.tv_chapter_title)
        TextView chapterTitleView;
        //游戏icon上面的金币
        @ViewInject(R.id.ll_top_coins)
        LinearLayout topCoinsLayout;

        @ViewInject(R.id.ll_bottom_coins)
        LinearLayout bottomCoinsLayout;

        // 10个金币
        @ViewInject(R.id.iv_coin0)
        ImageView coinView0;
        @ViewInject(R.id.iv_coin1)
        ImageView coinView1;
        @ViewInject(R.id.iv_coin2)
        ImageView coinView2;
        @ViewInject(R.id.iv_coin3)
        ImageView coinView3;
        @ViewInject(R.id.iv_coin4)
        ImageView coinView4;
        @ViewInject(R.id.iv_coin5)
        ImageView coinView5;
        @ViewInject(R.id.iv_coin6)
        ImageView coinView6;
        @ViewInject(R.id.iv_coin7)
        ImageView coinView7;
        @ViewInject(R.id.iv_coin8)
        ImageView coinView8;
        @ViewInject(R.id.iv_coin9)
        ImageView coinView9;

        @ViewInject(R.id.iv_guide_line1)
        FrameLayout lineLayout;

        @ViewInject(R.id.iv_treasure_box)
        ImageView treasureBoxView;

        /**
         * These values are compared with boxStatus from the server and passed to setTreasureState,
         * so they must match the server's box status codes.
         */
        public final int TREASURE_WAITING = 0;
        public final int TREASURE_OPEN = 1;
        public final int TREASURE_CLOSED = 2;
        public final int TREASURE_NONE = -1;

        List<ImageView> coinViews = new ArrayList<ImageView>();
        int index;

        /**
         * Injects this row's views and keeps the ten coins in order 0 to 9. showCoins and
         * animateCoins rely on that order. index is the row's position in resourceList and
         * chapterViews.
         */
        ChapterViewHolder(View convertView, int index) {
            ViewUtils.inject(this, convertView);
            coinViews.add(coinView0);
            coinViews.add(coinView1);
            coinViews.add(coinView2);
            coinViews.add(coinView3);
            coinViews.add(coinView4);
            coinViews.add(coinView5);
            coinViews.add(coinView6);
            coinViews.add(coinView7);
            coinViews.add(coinView8);
            coinViews.add(coinView9);
            this.index = index;
        }

        /**
         * 显示金币图标 总共10个，最多显示10个
         * @param coinCount 金币个数
         */
        void showCoins(int coinCount) {
            // Shows the first min(count, 10) coins and never hides any, so coins beyond the count
            // keep their layout visibility. With 3 coins, coins 0 to 2 show and the top layout is
            // hidden because the count is below 5.
            for (int c = 0; c < Math.min(coinCount, coinViews.size()); c++) {
                coinViews.get(c).setVisibility(View.VISIBLE);
            }
            if (coinCount < 5) {
                topCoinsLayout.setVisibility(View.GONE);
            }
            //不显示底部金币
            if (coinCount == 0) {
                bottomCoinsLayout.setVisibility(View.GONE);
            }
        }

        /**
         * 金币下落消失动画
         */
        void animateCoins() {
            // Only coins in a visible parent layout that are themselves visible animate. Delays of
            // (c % 5) × 80 ms give 0, 80, 160, 240 and 320 ms, repeated for each group of five,
            // and both layouts are hidden after 1000 ms.
            for (int c = 0; c < 10; c++) {
                final ImageView coin = coinViews.get(c);
                View parent = (View) coin.getParent();
                if (parent.getVisibility() == View.VISIBLE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(coin.getVisibility()==View.VISIBLE){
                                AnimationSet animationSet = createCoinAnimation();
                                coin.startAnimation(animationSet);
                            }
                        }
                    }, c%5* 80);
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomCoinsLayout.setVisibility(View.GONE);
                    topCoinsLayout.setVisibility(View.GONE);
                }
            }, 1000);
        }

        CourseResourceEntity getEntity(){
            return resourceList.get(index);
        }

        @NonNull
        private AnimationSet createCoinAnimation() {
            AnimationSet set =new AnimationSet(false);
             // Each coin falls by its own height with a strong anticipate (tension 8) while fading
             // out over 200 ms. fillAfter keeps it invisible at the end.
             Animation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1);
            transAnim.setInterpolator(new AnticipateInterpolator(8));
            Animation alphaAnim = new AlphaAnimation(1,0);
            alphaAnim.setInterpolator(new AccelerateInterpolator(8));
            set.addAnimation(transAnim);
            set.addAnimation(alphaAnim);
            set.setFillAfter(true);
            set.setDuration(200);
            return set;
        }

        /**
         * 根据状态设置宝箱
         */
        void setTreasureState(int state) {
            // Only the open state adds a click listener here; showTreasureBox adds one for the
            // waiting state. A status without a case leaves the image unchanged.
            switch (state) {
                case TREASURE_NONE:
                    treasureBoxView.setImageResource(R.drawable.guide_flag);
                    break;
                case TREASURE_WAITING:
                    treasureBoxView.setImageResource(R.drawable.treasure_box_frame_anim);
                    break;
                case TREASURE_OPEN:
                    treasureBoxView.setImageResource(R.drawable.treasure_box_open);
                    treasureBoxView.setOnClickListener(StudyGuideActivity.this);
                    break;
                case TREASURE_CLOSED:
                    treasureBoxView.setImageResource(R.drawable.icon_treasure_box_02);
                    break;
            }
        }

        void showTreasureBox() {
            setTreasureState(TREASURE_WAITING);
            // The waiting drawable is a frame animation and needs start() to play.
            AnimationDrawable anim = (AnimationDrawable) treasureBoxView.getDrawable();
            if (anim != null) {
                anim.start();
            }
            treasureBoxView.setOnClickListener(StudyGuideActivity.this);
        }

        void openTreasureBox() {
            AnimationDrawable anim = (AnimationDrawable) treasureBoxView.getDrawable();
            if (anim != null) {
                anim.stop();
            }
            setTreasureState(TREASURE_OPEN);
        }

    }

    @Override
    public void onRequestSuccess(RequestInfo requestInfo, RequestResponse response) {
        // Responses are dispatched by request type: 231 is the level list, 144 the background
        // config and 232 the treasure box result.
        if (response.isSuccess()) {
            switch (requestInfo.getType()) {
                case 231:
                    hideLoadingDialog();
                    CatalogResources resources = (CatalogResources) response.getData();
                    boxStatus = resources.box_status;
                    resourceList = resources.catalog_resource_list;
                    if (resourceList == null || resourceList.size() == 0) {
                        toast("内容制作中，敬请期待");
                        finish();
                        return;
                    }
                    // Each entity gets its position and the catalog's course type.
                    // startWithResource later checks purview with entity.course_type.
                    for (int i = 0; i < resourceList.size(); i++) {
                        resourceList.get(i).index = i;
                        resourceList.get(i).course_type = catalog.course_type;
                    }
                    buildChapters();
                    break;
                case 144:
                    // The config value holds a JSON list of series backgrounds. The first entry
                    // whose series_type matches the course type supplies a random image URL,
                    // chosen with nextInt over the list size.
                    final SpokenConfigEntity spokenConfigEntity = (SpokenConfigEntity) response.getData();
                    if (spokenConfigEntity != null) {
                        Type type = new TypeToken<List<CourseSeriesBgEntity>>() {
                        }.getType();
                        List<CourseSeriesBgEntity> list = JsonHp.getGson().fromJson(spokenConfigEntity.value, type);
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                CourseSeriesBgEntity entity = list.get(i);
                                if (catalog.course_type == entity.series_type) {
                                    List<String> bgImgUrls = entity.bg_img_urls;
                                    if (bgImgUrls != null && !bgImgUrls.isEmpty()) {
                                        Random random = new Random();
                                        int n = random.nextInt(bgImgUrls.size());
                                        backgroundImageUrl = bgImgUrls.get(n);
                                        String localPath = DownloadCacheHelper.getLocalPath(1, 0L, backgroundImageUrl);
                                        File file = new File(localPath);
                                        // A file already on disk is shown at once. Otherwise it is
                                        // downloaded, and onEventMainThread shows it when a
                                        // DownloadEvent reports success.
                                        if (file.exists()) {
                                            backgroundImage.setImageURI(UriUtils.getFileUri(localPath));
                                        } else {
                                            List<ResourceFileEn> resourceFiles = new ArrayList<ResourceFileEn>();
                                            ResourceFileEn backgroundFile = new ResourceFileEn();
                                            backgroundFile.url = backgroundImageUrl;
                                            backgroundFile.size = 0;
                                            backgroundFile.id = 0;
                                            backgroundFile.type = 1;
                                            resourceFiles.add(backgroundFile);
                                            DownloadCacheHelper.get(catalog.course_type).download(resourceFiles, this);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 232:
                    hideLoadingDialog();
                    TreasureBoxEntity box = (TreasureBoxEntity) response.getData();
                    // For box status 0, the first level whose module_id matches unfinish_module
                    // becomes unfinished_position, and its title goes to the dialog.
                    if (box.box_status == 0) {
                        for (int i = 0; i < resourceList.size(); i++) {
                            if (box.unfinish_module == resourceList.get(i).module_id) {
                                box.unfinished_position = i;
                                break;
                            }
                        }
                        if (box.unfinished_position != -1) {
                            box.unfinished_title = resourceList.get(box.unfinished_position).title;
                        }
                    } else if (box.box_status == 1) {
                        box.before_status = boxStatus;
                        // 通过
                        if (boxStatus == 0) {
                            //之前是待拆宝箱
                            ChapterViewHolder holder = (ChapterViewHolder) chapterViews.get(chapterViews.size() - 1).getTag();
                            holder.setTreasureState(holder.TREASURE_OPEN);
                            boxStatus = 1;
                            UserSync.syncUserInfo();
                        }
                    }
                    // The dialog calls back onGoToChapter or onRestartGuide through the
                    // PassIssueListener.
                    StudyGuidePassIssueDialog.newInstance(box)
                            .setListener(this)
                            .show(this);
                    break;
            }

        } else {
            // A failed level list closes the activity. A failed background is ignored. Other
            // requests hide the loading dialog and show the server message.
            switch (requestInfo.getType()) {
                case 231:
                    finish();
                    hideLoadingDialog();
                    toast(response.getMessage());
                    break;
                case 144:

                    break;
                default:
                    hideLoadingDialog();
                    toast(response.getMessage());
                    break;
            }
        }

    }

    @Override
    public void onRequestFailure(RequestInfo requestInfo, String error) {
        // Mirrors the error branch of onRequestSuccess for transport failures: 231 finishes, 144
        // stays silent and others toast the error.
        switch (requestInfo.getType()) {
            case 231:
                finish();
                toast(error);
                hideLoadingDialog();
                break;
            case 144:

                break;
            default:
                hideLoadingDialog();
                toast(error);
                break;
        }
    }

    /**
     * 下载结果事件
     */
    public void onEventMainThread(DownloadEvent event) {
        // Any successful download makes this re-check the background path, so it only sets the
        // image once that file exists.
        if (event.state == DownloadEvent.DownloadState.SUCCESS) {
            String localPath = DownloadCacheHelper.getLocalPath(1, 0L, backgroundImageUrl);
            File file = new File(localPath);
            if (file.exists()) {
                backgroundImage.setImageURI(UriUtils.getFileUri(localPath));
            }
        } else if (event.state == DownloadEvent.DownloadState.FAILURE) {

        }
    }

    @Override
    protected void onDestroy() {
        resourcePlayer.release();
        // Nothing is saved if the level list never arrived. Otherwise the progress uses the format
        // parsed by computeRobotLayout: ",end" at the box, "<module_id>," at a level, or "" before
        // the first level.
        if (resourceList != null) {
            if (currentIndex == resourceList.size()) {
                SharedPrefsHelper.putString(this, "key_" + catalog.catalog_id + "_" + OwnApplicationLike.getUserId(), ",end");
            } else if (currentIndex != -1) {
                SharedPrefsHelper.putString(this, "key_" + catalog.catalog_id + "_" + OwnApplicationLike.getUserId(), resourceList.get(currentIndex).module_id + ",");
            } else {
                SharedPrefsHelper.putString(this, "key_" + catalog.catalog_id + "_" + OwnApplicationLike.getUserId(), "");
            }
        }
        // Cancelling would also fire onAnimationEnd, which opens a level or the box, so the
        // listeners are dropped first.
        if (robotAnimator != null && robotAnimator.isRunning()) {
            // Cancelling would fire onAnimationEnd, which plays a level or opens the box, so the
            // listeners are dropped first.
            robotAnimator.removeAllListeners();
            robotAnimator.cancel();
            robotAnimator = null;
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The position must be a valid index into resourceList. Callers pass currentIndex or a row
     * index.
     */
    public void playResource(int position) {
        resourcePlayer.play(resourceList.get(position));
    }

    /**
     * The click runs the normal onClick path, including the lock and animating checks. Beyond the
     * last level it does nothing.
     */
    private void clickNextChapter() {
        int nextIndex = currentIndex + STATE_CURRENT;
        if (nextIndex < chapterViews.size()) {
            View view = chapterViews.get(nextIndex);
            View clickArea = view.findViewById(R.id.iv_guide_chapter);
            clickArea.performClick();
        }
    }

    /**
     * 用传入的关卡数据替换列表中相同module_id的元素
     * @param resourceEntity 新的关卡数据
     */
    private void replaceResource(CourseResourceEntity resourceEntity) {
        // Only the first entry with a matching module_id is replaced, and an entity with no match
        // is dropped.
        for (int i = 0; i < resourceList.size(); i++) {
            if (resourceList.get(i).module_id == resourceEntity.module_id) {
                resourceList.set(i, resourceEntity);
                break;
            }
        }
    }

    /**
     * Recomputes lock icons, line backgrounds and icons from the current list. A level earns the
     * star only when get_gold reaches gold, a stricter test than buildChapters uses.
     */
    public void refreshChapterStates() {
        for (int i = 0; i < chapterViews.size(); i++) {
            View view = chapterViews.get(i);
            ChapterViewHolder holder = (ChapterViewHolder) view.getTag();
            holder.chapterLockView.setVisibility(
                    holder.index > lastUnlockedIndex + STATE_CURRENT ? View.VISIBLE : View.GONE);
            setChapterBackground(i, holder);
            CourseResourceEntity entity = resourceList.get(holder.index);
            if (entity.get_gold >= entity.gold) {
                holder.chapterIconView.setImageResource(R.drawable.guide_chapter_star);
            } else {
                holder.chapterIconView.setImageResource(R.drawable.guide_chapter);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CourseResourceEntity entity = (CourseResourceEntity) intent.getSerializableExtra(EXTRA_RESOURCE);
        boolean needContinue = intent.getBooleanExtra(EXTRA_FLAG, false);
        // After a level is studied, the new data updates unlocks and icons. With the replay flag
        // the same level plays again.
        if (entity != null) {
            replaceResource(entity);
            findLastUnlocked();
            refreshChapterStates();
            if (needContinue) {
                playResource(currentIndex);
            } else {
                // Finishing the last level sends the robot to the box and marks the catalog's
                // study status 2.
                if (currentIndex == resourceList.size() - 1) {
                    moveRobotToEnd();
                    if (catalog.study_status < 2) {
                        catalog.study_status = 2;
                        EventBus.getDefault().post(new CatalogStudyStatusEvent(catalog.catalog_id, catalog.study_status));
                    }
                } else {
                    // Otherwise robotIdle is cleared, so the automatic move to the next level ends
                    // with the tip instead of playing it. The 300 ms delay lets the refreshed
                    // views settle before the click.
                    pendingScroll = true;
                    robotIdle = false;
                    if (catalog.study_status < 2) {
                        catalog.study_status = 1;
                        EventBus.getDefault().post(new CatalogStudyStatusEvent(catalog.catalog_id, catalog.study_status));
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickNextChapter();
                        }
                    }, 300);
                }
                if (currentIndex == STATE_CURRENT && catalog.study_status == 0) {
                    catalog.study_status = 1;
                    EventBus.getDefault().post(new CatalogStudyStatusEvent(catalog.catalog_id, catalog.study_status));
                }
            }
        }

    }

    @Override
    public void onGoToChapter(int moduleIndex) {
        // currentIndex is set to the target before the click, so moveRobotTo sees neither a
        // forward nor a backward step and jumps straight there, playing the level. An index
        // outside chapterViews throws before the null check.
        View view = chapterViews.get(moduleIndex);
        if (view != null) {
            currentIndex = moduleIndex;
            ChapterViewHolder holder = (ChapterViewHolder) view.getTag();
            holder.chapterIconView.performClick();
        }
    }

    @Override
    public void onRestartGuide(){
         // Returns the robot to its starting spot: scroll to the bottom, clear the current level
         // and target, and restore the position buildChapters stored in robotStartY. The saved
         // progress is overwritten with "" in onDestroy because currentIndex is now −1.
         scrollView.smoothScrollTo(0,scrollView.getHeight());
        currentIndex =  -1;
        robotTargetView = null;
        currentChapterView = null;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
        layoutParams.topMargin = DensityUtils.dp2px(this,robotStartY);
        layoutParams.leftMargin =  (DensityUtils.getScreenWidth(this) - DensityUtils.dp2px(this,38) - DensityUtils.dp2px(this,284) - DensityUtils.dp2px(this,13)) / 2;
        robotView.setLayoutParams(layoutParams);
    }

}
