/*
 * Shows one student's profile page: header, praise avatars, PK record, teacher stars, up to three
 * recordings and a gift grid. On start it runs requests 149, 150, 166 and 174 in order, each
 * success starting the next, and only the last one calls fillAll to fill every section at once.
 * Recordings play segment by segment through the shared AudioPlayer instance, and the fields
 * playingArc, playingRecord, segmentBase, totalDuration, resumeIndex and stopped carry state
 * between clicks, player callbacks and a polling thread. Tapping a gift shows its animation in a
 * popup; if the animation file is not on disk yet, it is downloaded first and an EventBus
 * DownloadEvent later opens the popup.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.image.util.UriUtils;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkRecordActivity;
import com.pelbelor.fep.aphone.config.FeatureSwitch;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.event.PraiseChangedEvent;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;
import com.pelbelor.fep.aphone.entity.mclass.PkCourseIdEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentStarCountEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.LogUtil;
import com.pelbelor.fep.aphone.util.SpokenLessonHelper;

import java.util.ArrayList;
import java.util.List;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

/**
 * Every execute call in this class passes this activity as its callback, so onRequestSuccess and
 * onRequestFailure handle all request types by switching on request.getType().
 */
public class StudentInfoActivity extends BaseActivity implements RequestCallback
{
    /**
     * Intent extra key written by start() and read in initComponentValue; when it is missing the
     * uid defaults to 0, and no request is sent.
     */
    private static final String EXTRA_UID = "uid";

    /** 头部布局：头部 头像、姓名、学校、闪币、点赞 **/
    @ViewInject(R.id.ib_back)
    TextView backView;

    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.iv_head)
    SimpleDraweeView headView;

    @ViewInject(R.id.tv_name)
    TextView nameView;

    @ViewInject(R.id.tv_gold)
    TextView goldView;

    @ViewInject(R.id.tv_school)
    TextView schoolView;

    @ViewInject(R.id.ib_edit)
    ImageButton editButton;

    /**
     * Shows the praise count; its selected state mirrors studentInfo.if_has_praise, and clicking
     * it toggles the praise.
     */
    @ViewInject(R.id.tv_user_prise)
    TextView priseView;

    /**
     * Receives one inflated avatar item per praising user, capped by how many fit in its width.
     */
    @ViewInject(R.id.ll_prise_user)
    LinearLayout priseUserLayout;

    @ViewInject(R.id.ll_prise)
    LinearLayout priseLayout;

    @ViewInject(R.id.tv_record)
    TextView recordView;

    @ViewInject(R.id.tv_record_more)
    TextView recordMoreView;

    @ViewInject(R.id.ll_record_tip)
    LinearLayout recordTipLayout;

    @ViewInject(R.id.ib_pk)
    ImageButton pkButton;

    /** 教师奖励的星星 **/
    @ViewInject(R.id.tv_star_tip)
    TextView starTipView;

    @ViewInject(R.id.ll_star_tip)
    LinearLayout starTipLayout;

    /**
     * Together with starLayout1, the ImageView children of these rows are the star slots, lit in
     * order from this row first.
     */
    @ViewInject(R.id.ll_star0)
    LinearLayout starLayout0;

    @ViewInject(R.id.ll_star1)
    LinearLayout starLayout1;

    @ViewInject(R.id.ll_star)
    LinearLayout starLayout;

    /** 闯关录音 **/
    @ViewInject(R.id.tv_audio_tip)
    TextView audioTipView;

    @ViewInject(R.id.ll_audio_tip)
    LinearLayout audioTipLayout;

    @ViewInject(R.id.ll_audio)
    LinearLayout audioLayout;

    /**
     * These three slots are the only places recordings are shown, so at most three records appear
     * here.
     */
    @ViewInject(R.id.rl_item1)
    RelativeLayout item1;

    @ViewInject(R.id.rl_item2)
    RelativeLayout item2;

    @ViewInject(R.id.rl_item3)
    RelativeLayout item3;

    /** 礼物布局 **/
    @ViewInject(R.id.tv_gift_tip)
    TextView giftTipView;

    /**
     * Its height is set explicitly by fillGifts from the computed row count.
     */
    @ViewInject(R.id.gv_gift)
    GridView giftGrid;

    @ViewInject(R.id.ll_gift)
    LinearLayout giftLayout;

    @ViewInject(R.id.sv_scroll)
    ScrollView scrollView;

    /**
     * The id of the student shown; comparing it with OwnApplicationLike.getUserId() decides
     * between own-profile and other-profile behaviour throughout the class.
     */
    private long uid;
    /**
     * Null until request 149 succeeds; fillAll does nothing while it is null.
     */
    private StudentInfoEntity studentInfo;

    private List<MyGiftEntity> giftList; // 礼物数据源
    /**
     * Anchor view for the gift popup, kept while the gift animation is downloading.
     */
    private View pendingView;
    private MyGiftEntity pendingGift; // 正在下载的礼物（图标）
    /**
     * Created on the first popup and reused afterwards; popupImage is looked up again from its
     * content view each time it is shown.
     */
    private PopupWindow giftPopup;
    private SimpleDraweeView popupImage;

    /**
     * Created in initComponentValue, used to start a PK lesson after request 159, and released and
     * nulled in onDestroy.
     */
    public SpokenLessonHelper pkLauncher;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mclass_student_info_activity);
        // Injection must run before initComponentEvent, because the listeners are attached to the
        // injected views.
        ViewUtils.inject(this);
        // Registration lets onEventMainThread receive download events; it is undone in onDestroy.
        EventBus.getDefault().register(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onResume()
    {
        // Cleared here and set in onStop, so segment chaining in playSegment only continues while
        // the page is in the foreground.
        stopped = false;

        // On the user's own page the header is redrawn from the locally held user info on every
        // resume, so changes from the edit screen appear on return without a new request.
        if (uid == OwnApplicationLike.getUserId())
        {
            nameView.setText(TextUtils.isEmpty(OwnApplicationLike.getUserInfo().real_name) ? String.valueOf(OwnApplicationLike.getUserId())
                    : OwnApplicationLike.getUserInfo().real_name);
            schoolView.setText(OwnApplicationLike.getUserInfo().school_name + (TextUtils.isEmpty(OwnApplicationLike.getUserInfo().class_name) ? "" : " " + OwnApplicationLike.getUserInfo().class_name));

            // Integer division by 100, so a stored 1250 shows as 12.
            goldView.setText(String.valueOf(OwnApplicationLike.getUserInfo().memberInfo.gold / 100));

            if (!TextUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url))
                headView.setImageURI(UriUtils.fromUrl(OwnApplicationLike.getUserInfo().avatar_url));
            else
                headView.setImageURI(UriUtils.fromResource(R.drawable.default_head));
        }

        super.onResume();
    }

    @Override
    public void initComponentEvent()
    {
        // All clicks go to onClick, which switches on the view id.
        editButton.setOnClickListener(this);
        backView.setOnClickListener(this);

        priseView.setOnClickListener(this);
        priseLayout.setOnClickListener(this);
        pkButton.setOnClickListener(this);
        starTipLayout.setOnClickListener(this);
        audioTipLayout.setOnClickListener(this);
        recordTipLayout.setOnClickListener(this);

        // Builds the single playback listener and gets the player instance; playSegment attaches
        // the listener again before every segment.
        createPlaybackListener();
    }

    private void createPlaybackListener()
    {
        playbackListener =new AudioPlayer.PlaybackListener()
        {
            @Override
            public void onStopped()
            {
                // 停止播放
                if (playingArc != null)
                {
                    // Style -1 with progress 0 puts the arc back to its idle look; nulling
                    // playingArc keeps later callbacks from touching an item that no longer plays.
                    playingArc.setStyle(-1);
                    playingArc.setProgress(0, false);
                    playingArc.setForegroundResource(playIconRes);
                    playingArc = null;
                }

                playingRecord = null;
            }

            @Override
            public void onStarted()
            {
                // 开始播放或继续播放
                if (playingArc != null && playingArc.getTag() == playingRecord)
                {
                    playingArc.setForegroundResource(pauseIconRes);
                    playingArc.setStyle(0);
                }

                // A new thread starts on each start or resume and polls every 50 ms until the
                // player stops playing or the thread is interrupted. Overall progress is
                // (segmentBase + position) / totalDuration; with durations 3000, 2000 and 5000 ms,
                // total 10000, at 1000 ms into the third segment the base is 5000 and progress is
                // 0.6.
                playThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        while (audioPlayer.isPlaying())
                        {
                            // A local copy is taken because onStopped can null playingArc from
                            // another thread between the check and the call.
                            ProgressArc arc = playingArc;
                            if (arc != null)
                                arc.setProgress((segmentBase + audioPlayer.getCurrentPosition()) * 1.0f / totalDuration, true);

                            try
                            {
                                Thread.sleep(50);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                                // Leaving on interrupt is how onCompleted ends polling.
                                break;
                            }
                        }

                    }
                };
                playThread.start();
            }

            @Override
            public void onPaused()
            {
                // 播放暂停
                if (playingArc != null)
                {
                    // A pause only swaps the icon; the progress drawn so far stays.
                    playingArc.setForegroundResource(playIconRes);
                }

            }

            @Override
            public void onCompleted()
            {
                // 播放完成
                if (playThread != null)
                    playThread.interrupt();

            }
        };

        audioPlayer = AudioPlayer.getInstance();
    }

    private AudioPlayer audioPlayer;
    private AudioPlayer.PlaybackListener playbackListener;

    /**
     * The arc of the item currently playing, or null when idle.
     */
    private ProgressArc playingArc;
    private StudentRecordEntity playingRecord;
    private Thread playThread;
    /**
     * Sum of the durations of all segments before the current one, so progress keeps growing
     * across segments.
     */
    private int segmentBase = 0;
    /**
     * Sum of all segment durations of the current record; it is the denominator of the progress
     * ratio.
     */
    private int totalDuration = 0;

    /**
     * Index of the next segment to play when a segment ended while paused or stopped; togglePlay
     * resumes from it.
     */
    private int resumeIndex = 0;
    private boolean stopped = false;

    @Override
    public void initComponentValue()
    {
        pkLauncher = new SpokenLessonHelper(this);

        // Defaults to 0 when the extra is missing; the uid != 0 check below then skips loading.
        uid = getIntent().getLongExtra(EXTRA_UID, 0L);


        // For another student the edit button is hidden, and "TA" replaces the default name part
        // used in the audio and gift section titles.
        if (uid != OwnApplicationLike.getUserId())
        {
            editButton.setVisibility(View.GONE);

            nameTitle = "TA";
            titleView.setText("TA的空间");
        }

        if (uid != 0L)
        {
            loadingView.setBackgroundColor(getResources().getColor(R.color.white_xx));
            // Reload repeats only request 149, and its success restarts the whole 149, 150, 166,
            // 174 chain.
            loadingView.setOnReloadListener(new RequestLoadingView.LoadingListener()
            {
                @Override
                public void onReload()
                {
                    loadingView.showLoading("正在加载学生信息，请稍后...");

                    execute(RequestFactory.create(149, uid), StudentInfoActivity.this);
                }
            });

            loadingView.showLoading("正在加载学生信息，请稍后...");

            // Starts the chain; the loading view stays up until request 174 has been handled.
            execute(RequestFactory.create(149, uid), StudentInfoActivity.this);
        }
    }

    /**
     * Starts empty, is replaced by the request 150 response, and is passed to
     * StudentRecordActivity when the section title is clicked.
     */
    private ArrayList<StudentRecordEntity> recordList = new ArrayList<StudentRecordEntity>();
    private int playIconRes = R.drawable.mclass_gray_play;
    private int pauseIconRes = R.drawable.mclass_gray_pause;

    private String nameTitle = "我"; // 标题中名字的部分

    private void fillAll()
    {
        // Runs only after the last request of the chain, so every section sees the data of all
        // four responses.
        if (studentInfo != null)
        {
            fillHeader();
            fillPraiseUsers();
            fillRecordInfo();
            fillStars();
            fillAudio();
            fillGifts();
        }
    }

    private void fillHeader()
    {
        // Falls back to the numeric uid when the real name is empty.
        nameView.setText(TextUtils.isEmpty(studentInfo.real_name) ? String.valueOf(uid) : studentInfo.real_name);
        schoolView.setText((studentInfo.school_name + (TextUtils.isEmpty(studentInfo.class_name) ? "" : " " + studentInfo.class_name)));

        goldView.setText(String.valueOf(studentInfo.gold / 100));

        // At 10000 or more the count is shown in thousands with two decimals, e.g. 15000 becomes
        // "15.00K".
        if (studentInfo.praise_count < 10000)
        {
            priseView.setText(String.valueOf(studentInfo.praise_count));
        }
        else
        {
            priseView.setText(String.format("%.2f", studentInfo.praise_count * 1f / 1000) + "K");
        }

        priseView.setSelected(studentInfo.if_has_praise == 1);

        if (TextUtils.isEmpty(studentInfo.avatar_url))
        {
            headView.setImageURI(UriUtils.fromResource(R.drawable.default_head));
        }
        else
        {
            headView.setImageURI(UriUtils.fromUrl(studentInfo.avatar_url));
        }
    }

    private void fillPraiseUsers()
    {

        // Integer division gives how many 38 dp avatars fit: a 380 px row at 2x density (76 px
        // each) fits 5.
        int maxCount = priseUserLayout.getWidth() / DensityUtils.dp2px(this, 38);
        if (studentInfo.praise_user_list != null && studentInfo.praise_user_list.size() > 0)
        {
            int count = Math.min(maxCount, studentInfo.praise_user_list.size());
            for (int i = 0; i < count; i++)
            {
                // Inflated without attaching and then added by hand; the item's first child is the
                // avatar view.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.mclass_student_info_prise_item, priseUserLayout, false);
                SimpleDraweeView view = (SimpleDraweeView) layout.getChildAt(0);

                view.setImageURI(UriUtils.fromUrl(studentInfo.praise_user_list.get(i).avatar_url));

                priseUserLayout.addView(layout);
            }

        }
    }

    private void fillRecordInfo()
    {
        // Builds wins, losses and draws as numbers followed by small gray win, loss and draw
        // labels.
        recordView.setText(Html.fromHtml(studentInfo.pk_win_count+"<font color='#3C3C3C'><small>胜</small> </font>"+studentInfo.pk_lost_count
                                        +"<font color='#3C3C3C'><small>负</small> </font>"+studentInfo.pk_draw_count + "<font color='#3C3C3C'><small>平</small></font>"));


        // The "more" link is hidden for other students, matching onClick, which opens the PK
        // record list only for the user's own page.
        if (OwnApplicationLike.getUserId() != uid)
            recordMoreView.setVisibility(View.GONE);
    }

    /**
     * Term star count from the request 174 response.
     */
    private int starCount = 0;

    private void fillStars()
    {
        // The count in parentheses is shown only when it is non-zero.
        starTipView.setText("老师奖励的星星 " + (starCount == 0 ? "" : "(" + starCount + ")"));
        if (starCount > 0)
        {
            // Gathers the ImageView children of both rows in order, skipping other views, so star
            // i lights the i-th slot.
            List<ImageView> views = new ArrayList<ImageView>();

            for (int i = 0; i < starLayout0.getChildCount(); i++)
            {
                if (starLayout0.getChildAt(i) instanceof ImageView)
                    views.add((ImageView) starLayout0.getChildAt(i));
            }

            for (int i = 0; i < starLayout1.getChildCount(); i++)
            {
                if (starLayout1.getChildAt(i) instanceof ImageView)
                    views.add((ImageView) starLayout1.getChildAt(i));
            }

            // Stars beyond the number of slots are not drawn; 7 stars and 10 slots light the first
            // 7.
            int constrain = Math.min(starCount, views.size());

            for (int i = 0; i < constrain; i++)
            {
                views.get(i).setImageResource(R.drawable.mclass_student_red_star);
            }
        }
    }

    private void fillAudio()
    {
        // With no records the whole audio section is hidden.
        if (recordList != null && recordList.size() != 0)
        {
            audioTipView.setText(nameTitle + "的闯关录音");

            List<RelativeLayout> layouts = new ArrayList<RelativeLayout>();
            layouts.add(item1);
            layouts.add(item2);
            layouts.add(item3);

            // Only the first three records get a slot.
            int constrain = Math.min(layouts.size(), recordList.size());
            for (int i = 0; i < constrain; i++)
            {
                StudentRecordEntity record = recordList.get(i);

                bindRecordItem(layouts.get(i), record);
            }
        }
        else
            audioLayout.setVisibility(View.GONE);
    }

    /**
     * Makes a slot visible and binds one record to it. The record is stored as the icon's tag,
     * because onClick and the playback code find the record, and check that an arc still belongs
     * to it, by comparing that tag with playingRecord.
     */
    private void bindRecordItem(View view, StudentRecordEntity record)
    {
        RecordViewHolder holder = new RecordViewHolder();
        view.setVisibility(View.VISIBLE);
        // A fresh holder is injected for each bind, and nothing keeps it afterwards.
        ViewUtils.inject(holder, view);

        holder.titleView.setText(record.name);

        // trim drops the trailing space when the unit name is empty.
        holder.remarkView.setText((record.grade_name + record.volumn + " " + record.unit_name).trim());
        // Score is stored times 100; integer division shows 8650 as "86分".
        holder.scoreView.setText(String.valueOf(record.total_score / 100) + "分");
        holder.timeView.setText(record.add_time_str);

        holder.iconView.setForegroundResource(playIconRes);
        holder.iconView.setIntervalDP(0);
        holder.iconView.setLineWidthDP(2);

        holder.iconView.setOnClickListener(this);
        holder.iconView.setTag(record);
    }

    private class RecordViewHolder
    {
        @ViewInject(R.id.tv_title)
        private TextView titleView;

        @ViewInject(R.id.tv_remark)
        private TextView remarkView;

        @ViewInject(R.id.tv_score)
        private TextView scoreView;

        @ViewInject(R.id.tv_time)
        private TextView timeView;

        @ViewInject(R.id.ib_record_icon)
        private ProgressArc iconView;
    }

    private void fillGifts()
    {
        // With no gifts the whole gift section is hidden.
        if (giftList != null && giftList.size() != 0)
        {
            // Sums the number of each gift type for the title total.
            int count = 0;
            for (MyGiftEntity gift : giftList)
            {
                count += gift.number;
            }

            giftTipView.setText(nameTitle + "的礼物 (" + count + ")");


            List<ImageView> views = new ArrayList<ImageView>();

            // n columns need n items and n−1 gaps, so one gap is added to the width before
            // dividing by item plus gap: a 700 px grid with 20 px gaps and 150 px items gives 720
            // / 170 = 4 columns.
            int widthVal = giftGrid.getWidth() + getResources().getDimensionPixelSize(R.dimen.mclass_grid_space);
            int itemVal = getResources().getDimensionPixelSize(R.dimen.mclass_grid_space) + getResources().getDimensionPixelSize(R.dimen.mclass_grid_gift_width_height);

            // 列数
            int numColumns = widthVal / itemVal;
            // Rounds up, so 9 gifts in 4 columns need 3 rows.
            int rows = (int) Math.ceil(giftList.size() * 1.0 / numColumns);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) giftGrid.getLayoutParams();
            // The height is set to the full content (3 rows × 170 px = 510 px in the example), so
            // every row shows without the grid scrolling on its own inside the ScrollView.
            params.height = rows * (getResources().getDimensionPixelSize(R.dimen.mclass_grid_space) + getResources().getDimensionPixelSize(R.dimen.mclass_grid_gift_width_height)) ;

            giftGrid.setLayoutParams(params);
            giftGrid.setAdapter(new StudentGiftAdapter());
            // Returns the page to its top 100 ms after the grid has been resized and filled.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.scrollTo(0, 0);
                }
            }, 100);



            giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Set before the branch so the download event handler knows which gift's task
                    // to look up.
                    pendingGift = giftList.get(position);

                    // 动图已下载则直接展示，否则先下载
                    if (FileUtils.exists(DownloadCacheHelper.getLocalPath(1, pendingGift.dynamic_image_id, pendingGift.dynamic_image_url)))
                    {
                        showGiftPopup(view, pendingGift);
                    }
                    else
                    {
                        // Remembered so the popup can be anchored to the tapped cell once the
                        // download finishes.
                        pendingView = view;
                        downloadGift(pendingGift);
                    }
                }
            });
        }
        else
        {
            giftLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a loading dialog, which onEventMainThread hides, and downloads the single animation
     * file under a task keyed by the gift id, the same key DownloadTask.find uses later.
     */
    private void downloadGift(MyGiftEntity gift)
    {
        showLoadingDialog();

        List<ResourceFileEn> files = new ArrayList<ResourceFileEn>();

        ResourceFileEn file = new ResourceFileEn();

        file.id = gift.dynamic_image_id;
        file.url = gift.dynamic_image_url;
        file.size = 0;
        file.type = 1;

        files.add(file);

        if (files.size() != 0)
        {
            DownloadCacheHelper.get(gift.id).download(files, null);
        }
    }

    /**
     * Reads giftList live on every call, so its count and items always match the current list.
     */
    private class StudentGiftAdapter extends BaseAdapter
    {

        @Override
        public Object getItem(int position)
        {
            return getGift(position);
        }

        @Override
        public int getCount()
        {
            return giftList == null ? 0 : giftList.size();
        }

        public MyGiftEntity getGift(int position)
        {
            return giftList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return getGift(position).id;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            GiftViewHolder holder;

            // Inflates a cell only when no recycled view is given, and keeps its holder as the
            // view's tag for reuse.
            if (convertView == null) {
                view = LayoutInflater.from(StudentInfoActivity.this).inflate(R.layout.mclass_student_gift_item, parent, false);

                holder = new GiftViewHolder();
                ViewUtils.inject(holder, view);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (GiftViewHolder)view.getTag();
            }

            MyGiftEntity gift = getGift(position);

            // The grid shows the static image_url, while the popup plays the downloaded dynamic
            // image.
            holder.imageView.setImageURI(UriUtils.fromUrl(gift.image_url));
            holder.numberView.setText("(" + gift.number + ")");

            return view;
        }

        private class GiftViewHolder
        {
            @ViewInject(R.id.sdv_gift_icon)
            private SimpleDraweeView imageView;
            @ViewInject(R.id.tv_coin)
            private TextView numberView;
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        return super.onMenuItemSelected(featureId, item);
    }

    // 弹popu 动画
    public void showGiftPopup(View anchor, MyGiftEntity gift)
    {
        // 1加载布局文件
        View contentView = LayoutInflater.from(this).inflate(R.layout.mclass_gift_pop, null);

        // 2创建popupWindow
        if (giftPopup == null)
        {
            giftPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            giftPopup.setFocusable(false);
            giftPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            giftPopup.setOutsideTouchable(true);
        }

        // Measuring with UNSPECIFIED gives the popup's natural size before it is shown, which the
        // positioning below needs.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = contentView.getMeasuredWidth();//popupView宽度
        int popupHeight = contentView.getMeasuredHeight();//popupView高度

        //3获取anchorView 在屏幕中的位置
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // 4显示或隐藏popupwindow
        if (giftPopup.isShowing())
            giftPopup.dismiss();


        popupImage = (SimpleDraweeView) giftPopup.getContentView().findViewById(R.id.sdv_icon);

        // Sets the view's aspect ratio from the decoded image so the wrap-content view follows the
        // animation's proportions; a 300×200 image gives 1.5.
        ControllerListener controllerListener = new BaseControllerListener<ImageInfo>()
        {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable)
            {
                if (imageInfo != null)
                {
                    popupImage.setAspectRatio(imageInfo.getWidth() * 1.0f / imageInfo.getHeight());
                }
            }
        };

        // Loads the cached local file and starts the animation as soon as it is ready.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(UriUtils.getFileUri(DownloadCacheHelper.getLocalPath(1, gift.dynamic_image_id, gift.dynamic_image_url)))
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener)
                .build();

        popupImage.setController(controller);

        // Centres the popup horizontally over the anchor, 10 px above its top: anchor x 100 and
        // width 80 with popup width 200 gives x = 100 + 40 − 100 = 40.
        giftPopup.showAtLocation(anchor.getRootView(), Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - popupWidth / 2, location[1] - popupHeight - 10);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ib_back:
                finish();
                break;
            case R.id.ib_edit:
                if (uid == OwnApplicationLike.getUserId())
                    MeUserInfoActivity.start(this);
                break;
            case R.id.ll_prise:
                PriseInfoActivity.start(this, uid);
                break;

            case R.id.tv_user_prise:
                // Changes the praise state locally first: it flips the flag, adjusts the count by
                // one and updates the selected state.
                if (studentInfo.if_has_praise == 0)
                {
                    studentInfo.if_has_praise = 1;
                    v.setSelected(true);
                    studentInfo.praise_count ++;
                }
                else
                {
                    studentInfo.if_has_praise = 0;
                    studentInfo.praise_count --;
                    v.setSelected(false);
                }

                if (studentInfo.praise_count < 10000)
                {
                    priseView.setText(String.valueOf(studentInfo.praise_count));
                }
                else
                {
                    // At 10000 or more the count is shown in whole thousands here, e.g. 12345
                    // becomes "12K".
                    priseView.setText(String.format("%d", studentInfo.praise_count / 1000) + "K");
                }


                // Other screens get the new state through the event; request 156 sends 1 for a new
                // praise and 2 for a withdrawn one. Both callbacks ignore failures of 156, so the
                // local change stays.
                EventBus.getDefault().post(new PraiseChangedEvent(uid, v.isSelected()));
                execute(RequestFactory.create(156, uid, v.isSelected() ? 1 : 2, 2, 0), StudentInfoActivity.this);
                break;
            case R.id.ll_record_tip:
            {
                // When the feature is off a lock dialog appears and the method returns before any
                // navigation.
                if (!FeatureSwitch.isEnabled("ZHL_ORALTEST"))
                {
                    CourseLockDialog.show(this, false, null);
                    return;
                }

                if (uid == OwnApplicationLike.getUserId())
                    SpokenPkRecordActivity.start(this);
            }
                break;
            case R.id.ib_pk:
                if (!FeatureSwitch.isEnabled("ZHL_ORALTEST"))
                {
                    CourseLockDialog.show(this, false, null);
                    return;
                }

                // 强制停止录音
                audioPlayer.stop();

                showLoadingDialog();

                execute(RequestFactory.create(159, uid), StudentInfoActivity.this);
                com.umeng.b.a_2.a(this, "class_operate", "type", "PK一下");

                break;
            case R.id.ll_star_tip:
                // 奖励的星星
                StarRewardActivity.start(this, uid);
                break;
            case R.id.ll_audio_tip:
                // 点击跳转全部
                StudentRecordActivity.start(this, recordList, uid);
                break;
            case R.id.ib_record_icon:
                // Clicking the record already playing toggles pause and resume; any other record
                // restarts playback from its first segment.
                StudentRecordEntity record = (StudentRecordEntity) v.getTag();

                if (playingRecord == record)
                {
                    togglePlay((ProgressArc) v);
                }
                else
                {
                    startPlay((ProgressArc) v);
                }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Set before stopping, so a segment that completes now stores resumeIndex instead of
        // starting the next one.
        stopped = true;

        audioPlayer.stop();
        // Clearing the record makes the next tap on the same item start over through startPlay
        // instead of toggling.
        playingRecord = null;
    }

    @Override
    protected void onDestroy()
    {
        audioPlayer.release();
        EventBus.getDefault().unregister(this);

        pkLauncher.release();
        pkLauncher = null;

        super.onDestroy();
    }

    /**
     * Entry point for other screens; the uid travels as the intent extra read in
     * initComponentValue.
     */
    public static void start(Context context, long uid)
    {
        Intent intent = new Intent(context, StudentInfoActivity.class);
        intent.putExtra(EXTRA_UID, uid);

        context.startActivity(intent);
    }

    /************************** 播放相关               **************************/
    private void startPlay(ProgressArc view)
    {
        // Stops any current playback before the new record takes over the shared player.
        stopPlay();
        StudentRecordEntity record = (StudentRecordEntity) view.getTag();

        // A record lacking urls or durations plays nothing.
        if (record != null && record.audio_url != null && record.audio_span_times != null)
        {
            playingRecord = record;
            // Resets and sums all segment durations; this total is the denominator used by the
            // polling thread.
            totalDuration = 0;
            List<Integer> durations = record.audio_span_times;
            for (int i = 0; i < durations.size(); i++)
                totalDuration += durations.get(i);

            playSegment(view, record.audio_url, record.audio_span_times, 0);
        }
    }

    public void stopPlay()
    {
        audioPlayer.stop();
    }

    private void togglePlay(final ProgressArc view)
    {
        if (audioPlayer.isPlaying())
        {
            audioPlayer.pause();
        }
        else
        {
            StudentRecordEntity record = (StudentRecordEntity) view.getTag();
            // MEDIA_FINISHED here means a segment ended while paused and the chain stored
            // resumeIndex, so playback restarts at that segment; otherwise the player resumes
            // inside the current segment.
            if (audioPlayer.getState().equals(AudioPlayer.PlayState.MEDIA_FINISHED))
            {
                playSegment(playingArc, record.audio_url, record.audio_span_times, resumeIndex);
            }
            else
            {
                audioPlayer.resume();
            }
        }
    }

    // 录音分段播放，每段结束后接着播放下一段
    private void playSegment(final ProgressArc view, final List<String> urls, final List<Integer> durations, final int index)
    {
        // Points the shared player's callbacks back at this activity and moves the progress arc to
        // this view.
        audioPlayer.setPlaybackListener(playbackListener);
        playingArc = view;

        if (playingArc.getTag() == playingRecord)
        {
            playingArc.setForegroundResource(pauseIconRes);
        }

        // Recomputes the base for this index: durations 3000, 2000, 5000 at index 2 give 5000.
        segmentBase = 0;
        if (index > 0)
        {
            for (int i = 0; i < index; i++)
                segmentBase += durations.get(i);
        }

        // Every segment but the last chains to the next one when it completes, unless the player
        // is paused or the activity stopped; then only resumeIndex is stored for togglePlay.
        if (index < urls.size() - 1)
        {
            audioPlayer.play(urls.get(index), new AudioPlayer.SegmentCompleteListener()
            {
                @Override
                public void onComplete()
                {
                    if (!audioPlayer.getState().equals(AudioPlayer.PlayState.MEDIA_PAUSED) && !stopped)
                        playSegment(view, urls, durations, index + 1);
                    else
                    {
                        resumeIndex = index + 1;
                    }
                }
            }, durations.get(index));
        }
        else
        {
            // The last segment's completion resets the arc and clears playingRecord, so the next
            // tap starts from the beginning.
            audioPlayer.play(urls.get(index), new AudioPlayer.SegmentCompleteListener()
            {
                @Override
                public void onComplete()
                {
                    if (playingArc != null)
                    {
                        playingArc.setStyle(-1);
                        playingArc.setForegroundResource(playIconRes);
                        playingArc.setProgress(0, false);
                    }

                    playingRecord = null;
                }
            }, durations.get(index));
        }

    }

    /*********************************** 网络请求回调 ***********************************/
    @Override
    public void onRequestSuccess(RequestInfo request, RequestResponse response)
    {
        // Each successful step of the loading chain sends the next request; request 174 ends the
        // chain.
        if (response.isSuccess())
        {
            switch (request.getType())
            {
                case 149:
                    studentInfo = (StudentInfoEntity)response.getData();
                    execute(RequestFactory.create(150, uid, 0), this);
                    break;
                case 150:
                    recordList = (ArrayList<StudentRecordEntity>)response.getData();
                    execute(RequestFactory.create(166, uid), this);
                    break;
                case 159:
                {
                    hideLoadingDialog();
                    PkCourseIdEntity entity = (PkCourseIdEntity) response.getData();
                    // A course id of 0 means there is no lesson to PK with, so only a toast is
                    // shown.
                    if (entity.course_id == 0)
                    {
                       toast("没有找到合适的关卡，暂时不能PK。叫上他一起练口语完成闯关吧！");
                    }
                    else
                    {

                        // Builds a minimal lesson from the returned course id; the user's own page
                        // and another student's page start the PK in different ways.
                        LessonEntity lessonEntity = new LessonEntity();

                        lessonEntity.lesson_id = entity.course_id;
                        lessonEntity.star = 1;

                       if (uid == OwnApplicationLike.getUserId())
                           pkLauncher.start(lessonEntity, 4);
                       else
                           pkLauncher.startWithPkId(lessonEntity, 3, uid);
                    }
                }
                    break;
                case 166:
                {
                    giftList = (List<MyGiftEntity>)response.getData();

                    execute(RequestFactory.create(174, uid), StudentInfoActivity.this);
                }
                    break;
                case 174:
                    {
                        // Stores the star count, then fills every section now that all four
                        // responses are in.
                        starCount = ((StudentStarCountEntity)response.getData()).term_star_count;

                        fillAll();

                        // The loading view is hidden 500 ms after the sections are filled.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadingView.hideLoading();
                            }
                        }, 500);
                    }
                    break;
            }
        }
        else
        {
            // Failures of 156 are ignored, 159 only shows a toast, and any chain step shows an
            // error on the loading view, whose reload starts the chain again.
            switch (request.getType())
            {
                case 156:
                    break;
                case 159:
                    hideLoadingDialog();
                    toast(response.getMessage());
                    break;
                default:
                    loadingView.showError(response.getMessage());
            }
        }
    }

    @Override
    public void onRequestFailure(RequestInfo request, String error)
    {
        // Routes by request type the same way as the unsuccessful-response branch above.
        switch (request.getType())
        {
            case 156:
                break;
            case 159:
                hideLoadingDialog();
                toast(error);
                break;
            default:
                loadingView.showError(error);
        }
    }

    /************************** 下载 EventBus       **************************/
    public void onEventMainThread(DownloadEvent event) {

        // Other downloads (a PK lesson's audio) also send events before any gift was tapped.
        DownloadTask downloadTask = pendingGift == null ? null : DownloadTask.find(pendingGift.id);
        // Events are ignored while the gift's task is still loading. Failure, pause and success
        // all hide the dialog and remove the task, so the next tap starts a fresh download, and
        // success also shows the popup at the remembered cell.
        if (downloadTask != null && !downloadTask.getState().equals(DownloadEvent.DownloadState.LOADING)) {


            if (downloadTask.getState().equals(DownloadEvent.DownloadState.FAILURE)) {
                LogUtil.info("download", "Failure");
                hideLoadingDialog();
                DownloadTask.remove(pendingGift.id);
            } else if (downloadTask.getState().equals(DownloadEvent.DownloadState.PAUSE)) {
                LogUtil.info("download", "PAUSE");
                hideLoadingDialog();
                DownloadTask.remove(pendingGift.id);
            } else if (downloadTask.getState().equals(DownloadEvent.DownloadState.SUCCESS)) {
                LogUtil.info("download", "SUCCESS");

                hideLoadingDialog();
                DownloadTask.remove(pendingGift.id);

                showGiftPopup(pendingView, pendingGift);
            }
        }
    }
}
