/*
 * Builds the profile screen from the logged-in user in OwnApplicationLike and from counts cached
 * in PrefKeys. Each cached value is painted first, then refreshed by a request whose reply, routed
 * by request type in onRequestSuccess, writes the cache and repaints it. Clicks either open other
 * screens or start requests whose replies open them. The firstResume flag gates a one-shot user
 * sync and the count requests. Click cases that leave for payment-like pages set it again, so
 * returning reruns them. pendingUrlKey carries the help-or-reward choice from onClick to the reply
 * and failure handlers.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.pelbelor.english.aphone.R;
import com.pelbelor.image.util.UriUtils;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.activity.dubbing.MyDubbingListActivity;
import com.pelbelor.fep.aphone.activity.home.ChooseBookActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentStarActivity;
import com.pelbelor.fep.aphone.activity.recharge.RechargeMoneyActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkHistoryActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.UserSync;
import com.pelbelor.fep.aphone.config.DiscoverPageType;
import com.pelbelor.fep.aphone.event.UserEvent;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.MiGuUrlEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubCountEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentStarCountEntity;
import com.pelbelor.fep.aphone.entity.me.MiGuMemberInfo;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.helper.GiftIconHelper;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.util.PrefKeys;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.GradeUtil;

import java.lang.reflect.Type;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;

/**
 * Serves as its own click listener and request callback, so every view listener and every execute
 * call in the class ends up in onClick or in the two request methods below.
 */
public class MeMainActivity extends AppBaseActivity implements RequestCallback
{
	@ViewInject(R.id.tv_back)
	private TextView backText;
	@ViewInject(R.id.ib_message)
	private ImageButton messageButton;
	@ViewInject(R.id.iv_head)
	private SimpleDraweeView avatarView;
	@ViewInject(R.id.tv_realname)
	private TextView realNameText;
	@ViewInject(R.id.iv_sign_in)
	private ImageView signInIcon;
	@ViewInject(R.id.ll_member)
	private LinearLayout memberLayout;
	@ViewInject(R.id.tv_member_tip)
	private TextView memberTipText;
	@ViewInject(R.id.tv_member)
	private TextView memberText;
	@ViewInject(R.id.ll_money)
	private View moneyLayout;
	@ViewInject(R.id.tv_money)
	private TextView moneyText;
	@ViewInject(R.id.ll_gold)
	private LinearLayout goldLayout;
	@ViewInject(R.id.tv_gold)
	private TextView goldText;
	@ViewInject(R.id.ll_gold_store)
	private LinearLayout goldStoreLayout;
	@ViewInject(R.id.ll_hongbao)
	private LinearLayout hongbaoLayout;
	@ViewInject(R.id.ll_read_mi_gu)
	private LinearLayout miGuLayout;
	@ViewInject(R.id.ll_book)
	private LinearLayout bookLayout;
	@ViewInject(R.id.tv_book)
	private TextView bookText;
	@ViewInject(R.id.ll_class)
	private LinearLayout classLayout;
	@ViewInject(R.id.tv_class)
	private TextView classText;
	@ViewInject(R.id.ll_homework)
	private LinearLayout homeworkLayout;
	@ViewInject(R.id.ll_help)
	private LinearLayout helpLayout;
	@ViewInject(R.id.ll_score)
	private LinearLayout scoreLayout;
	@ViewInject(R.id.ll_setting)
	private LinearLayout settingLayout;
	@ViewInject(R.id.iv_new_flag)
	private ImageView newFlagIcon;
	@ViewInject(R.id.tv_msg_count)
	private TextView msgCountText;
	@ViewInject(R.id.sdv_gift_icon)
	private SimpleDraweeView giftIcon;
	/**
	 * 评分对话框
	 */
	private Dialog scoreDialog;
	
	/**
	 * Starts true so the first resume runs the sync and count requests. The gold, coupon, star,
	 * member, money, ll_hongbao and btn_online_service clicks set it back to true, so the resume
	 * on return runs them again.
	 */
	private boolean firstResume = true;
	/**
	 * Last avatar URL handed to avatarView; refreshMemberInfo compares it with the user's current
	 * URL to decide whether to drop the placeholder.
	 */
	private String avatarUrl;
	
	// 和礼品相关
	private GiftIconHelper giftIconHelper;

	/**
	 * Launches with no extras; the screen reads everything it shows from OwnApplicationLike,
	 * PrefKeys and its own requests.
	 */
	public static void start( Context context ){

		Intent intent = new Intent( context, MeMainActivity.class );
		context.startActivity( intent );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.me_main_ft );
		// Must come before any listener setup, since every @ViewInject field is null until this
		// call fills it from the layout set just above.
		ViewUtils.inject( this );
		// Paired with the unregister in onDestroy; the two onEventMainThread methods receive
		// posted UserEntity and UserEvent objects.
		EventBus.getDefault().register( this );
		initComponentEvent();
		initComponentValue();
	}
	
	@Override
	public void initComponentEvent()
	{
		settingLayout.setOnClickListener( this );
		bookLayout.setOnClickListener( this );
		classLayout.setOnClickListener( this );
		homeworkLayout.setOnClickListener( this );
		scoreLayout.setOnClickListener( this );
		goldLayout.setOnClickListener( this );
		goldStoreLayout.setOnClickListener( this );
		helpLayout.setOnClickListener( this );
		memberLayout.setOnClickListener( this );
		moneyLayout.setOnClickListener( this );
		messageButton.setOnClickListener( this );
		avatarView.setOnClickListener( this );
		backText.setOnClickListener( this );
		signInIcon.setOnClickListener( this );
		hongbaoLayout.setOnClickListener( this );
		couponLayout.setOnClickListener( this);
		starLayout.setOnClickListener( this );
		dubLayout.setOnClickListener( this );
		miGuLayout.setOnClickListener( this );
		interventionClassLayout.setOnClickListener(this);
		// Passing true adds the listener; onDestroy passes the same object with false to remove
		// it, so the field must keep the same instance.
		Unicorn.addUnreadCountChangeListener(unreadCountListener,true);
		refreshMiGuEntry();//显示米谷阅读的入口。
	}

	private void refreshMiGuEntry(){

		// The MiGu entry is only checked and requested in the com.pelbelor.fep.aphone package. In other
		// packages the layout keeps its XML visibility.
		if (isOwnPackage()){
			// Default 0 keeps the entry hidden until some reply has stored 1; the request below
			// then refreshes the flag through the 144 branch of onRequestSuccess.
			int isShow = PrefKeys.getInt(this, PrefKeys.MI_GU_SHOW_KEY,  0);
			miGuLayout.setVisibility(isShow == 1 ? View.VISIBLE : View.GONE);
			execute( RequestFactory.create( 144, "migu_item_show" ), this );
		}
	}

	@Override
	public void initComponentValue()
	{
		// Each show call paints a value cached by an earlier reply, so the screen is filled before
		// onResume sends the fresh requests.
		showCouponCount();
		showStarCount();
		showDubCount();
		initGiftIcon();
		// 获取干预课名称
		loadTutoringClassName();
	}

	private void loadTutoringClassName(){

		// On an empty cache the text keeps its layout value until the 256 reply sets either the
		// returned name or the intervention_class string.
		String className = PrefKeys.getString(this, PrefKeys.TURTORING_CLASS_ITEM_NAME_KEY);
		if (!TextUtils.isEmpty(className))
			interventionClassText.setText(className);

		// The key tutoring_class_item_name is what the 256 branch of onRequestSuccess expects back
		// in key_name to route this reply.
		execute(RequestFactory.create(256, "tutoring_class_item_name", "tutoring_class_item_name"), this);
	}

	private boolean isOwnPackage(){

		String packageName = getPackageName();
		// Exact match only; any other application id skips the MiGu request in refreshMiGuEntry.
		return packageName.equals("com.pelbelor.fep.aphone");
	}

	private void initGiftIcon()
	{
		// The helper is released in onDestroy, which relies on this having run during onCreate.
		giftIconHelper = new GiftIconHelper( this );
		giftIconHelper.setIconView(giftIcon);
		giftIconHelper.load();
	}

	@Override
	protected void onResume()
	{
		if (firstResume){
			// The listener repeats only the member-type labels of refreshMemberInfo, so a finished
			// sync updates the tip and expiry text without redrawing gold, money, book or avatar;
			// onDestroy clears it.
			UserSync.setListener( new UserSync.SyncListener(){
				@Override
				public void onSynced(){
					UserEntity userInfo = OwnApplicationLike.getUserInfo();
					// member_type 2 and 3 each show an expiry line; any other type, or no
					// memberInfo, falls through to the not-opened labels.
					if( userInfo.memberInfo != null && userInfo.memberInfo.member_type == 2 ){
						memberTipText.setText( "普通会员" );
						memberText.setText( userInfo.memberInfo.expiration_time_str + "到期" );
					}else if( userInfo.memberInfo != null && userInfo.memberInfo.member_type == 3 ){
						memberTipText.setText( getString( R.string.me_main_member ) );
						memberText.setText( userInfo.memberInfo.expiration_time_str + "到期" );
					}else{
						memberTipText.setText( "开通会员" );
						memberText.setText( "未开通" );
					}
				}
			} );
			// Results come back later, through the sync listener and through onRequestSuccess for
			// types 173, 174 and 215.
			UserSync.syncUserInfo();
			requestCouponCount();
			requestStarCount();
			requestDubCount();
			firstResume = false;
		}
		// These run on every resume because they read only local state: the user object, the
		// cached message info and the update flag.
		refreshMemberInfo();
		refreshMessageIcon();
		refreshUpdateFlag();
		showMessageCount(Unicorn.getUnreadCount());//设置备用，实际上在unreadCountListener中维护了
		super.onResume();
	}

	/**
	 * 显示未读消息数目
	 * @param count = 0，不显示气泡
	 */
	private void showMessageCount(int count){

		// Text is set even for zero; a count of 0 or below hides the badge with INVISIBLE, which
		// keeps its space so neighbouring views do not shift.
		msgCountText.setText( String.valueOf(count));
		if( count > 0){
			msgCountText.setVisibility(View.VISIBLE);
		}else{
			msgCountText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 发起请求查询优惠券数量
	 */
	private void requestCouponCount()
	{
		execute( RequestFactory.create( 173 ), this );
	}
	/**
	 * 发起请求查询红星数量
	 */
	private void requestStarCount()
	{
		// Only this count request carries the user id; its reply is handled as type 174.
		execute( RequestFactory.create( 174, OwnApplicationLike.getUserId() ), this );
	}
	/**
	 * 发起请求查询配音朗读数量
	 */
	private void requestDubCount()
	{
		execute( RequestFactory.create( 215 ), this );
	}

	private void refreshMemberInfo(){

		UserEntity userInfo = OwnApplicationLike.getUserInfo();
		
		if( userInfo.memberInfo != null && userInfo.memberInfo.member_type == 2 ){
			memberTipText.setText( "普通会员" );
			memberText.setText( userInfo.memberInfo.expiration_time_str + "到期" );
		}else if( userInfo.memberInfo != null && userInfo.memberInfo.member_type == 3 ){
			memberTipText.setText( getString( R.string.me_main_member ) );
			memberText.setText( userInfo.memberInfo.expiration_time_str + "到期" );
		}else{
			memberTipText.setText( "开通会员" );
			memberText.setText( "未开通");
		}

		// gold and remain_money use integer division by 100, dropping the remainder: gold 1234
		// shows 12, and remain_money 250 shows 2元.
		if (null != userInfo.memberInfo)
			goldText.setText(userInfo.memberInfo.gold/100 + "");
		else
			goldText.setText("0");
		if (null != userInfo.memberInfo)
			moneyText.setText(userInfo.memberInfo.remain_money/100 + "元");
		else
			moneyText.setText("0元");
		// Needs both grade_id and volume non-zero; if either is 0 the line is blanked rather than
		// showing a partial name.
		if (userInfo.grade_id != 0 && userInfo.volume != 0){
			bookText.setText( GradeUtil.getGradeName( userInfo.grade_id ) + "(" + GradeUtil.getVolumeName( userInfo.volume ) + ")" );
		}else
		{
			bookText.setText("");
		}

		if( !DensityUtils.isEmpty( userInfo.class_name ) ){
			classText.setText( userInfo.class_name );
		}else{
			classText.setText( "未加入" );
		}
		// 加载图片
		if( !DensityUtils.isEmpty( userInfo.avatar_url ) ){
			// The placeholder is removed only when a previously loaded URL differs from the new
			// one; on the first load avatarUrl is empty, so the hierarchy's placeholder stays.
			if( !DensityUtils.isEmpty( avatarUrl ) && !DensityUtils.isEmpty( userInfo.avatar_url ) && !avatarUrl.equals( userInfo.avatar_url ) ){
				GenericDraweeHierarchy hierarchy = avatarView.getHierarchy();
				hierarchy.setPlaceholderImage( null );
				avatarView.setHierarchy( hierarchy );
			}
			// An empty avatar_url skips this whole block, so the last image and avatarUrl stay as
			// they were.
			avatarView.setImageURI( UriUtils.fromUrl( userInfo.avatar_url ) );
			avatarUrl = userInfo.avatar_url;
		}

		realNameText.setText(DensityUtils.getDisplayName( userInfo ));
	}

	private void refreshUpdateFlag()
	{
		// Read under a literal key that is written outside this class; an absent key counts as
		// false.
		if( PrefKeys.getBoolean( this, "KEY_IS_APK_UPDATE", false ) )
		{
			newFlagIcon.setVisibility( View.VISIBLE );
		}else
		{
			newFlagIcon.setVisibility( View.GONE );
		}
	}

	private void refreshMessageIcon(){

		// A missing entry gives null and falls through to the plain icon below.
		MessageEn.MsgReadInfo info = (MessageEn.MsgReadInfo)PrefKeys.readObject(this, PrefKeys.ME_MESSAGE_INFO_KEY);
		if ( info != null) {
			// The three counters are summed: for example 0, 2 and 0 give 2, which selects the
			// dotted drawable and returns before the plain one is set.
			int totalCount = info.unread_count_1 + info.unread_count_5 ;
			if((totalCount + info.unread_count_6) > 0){
				messageButton.setImageDrawable(getResources().getDrawable(R.drawable.main_message_point));
				return;
			}
		}
		messageButton.setImageDrawable(getResources().getDrawable(R.drawable.main_message));
	}

	private void showCouponCount(){

		// Default 0 shows "0" before any coupon reply has been cached.
		int count = PrefKeys.getInt(this, PrefKeys.ME_COUPON_COUNT_KEY, 0);
		couponText.setText(count +"");
	}



	/**
	 * 显示红星
	 */
	private void showStarCount(){

		int count = PrefKeys.getInt(this, PrefKeys.ME_STAR_COUNT_KEY, 0);
		starText.setText(count +"");
	}
	/**
	 * 显示配音朗读数
	 */
	private void showDubCount(){

		int count = PrefKeys.getInt(this, PrefKeys.ME_DUB_COUNT_KEY, 0);
		dubText.setText(count +"");
	}

	/**
	 * ViewUtils.inject fills these package-private fields too, so their place after the methods
	 * has no effect on injection.
	 */
	@ViewInject(R.id.tv_coupon)
	TextView couponText;
	@ViewInject(R.id.ll_coupon)
	LinearLayout couponLayout;
	@ViewInject(R.id.tv_star)
	TextView starText;
	@ViewInject(R.id.ll_star)
	LinearLayout starLayout;
	@ViewInject(R.id.tv_dub)
	TextView dubText;
	@ViewInject(R.id.ll_dub)
	LinearLayout dubLayout;

	@ViewInject(R.id.tv_intervention_class)
	TextView interventionClassText;
	@ViewInject(R.id.ll_intervention_class)
	LinearLayout interventionClassLayout;

	@Override
	public void onClick(View v)
	{
		// iv_close, btn_score and btn_online_service from the score dialog also arrive here,
		// because createScoreDialog sets this activity as their listener.
		switch (v.getId())
		{
		case R.id.tv_back:
			finish();
			break;
		case R.id.ll_score:
			showScoreDialog();
			break;
		case R.id.iv_head:
			StudentInfoActivity.start( this, OwnApplicationLike.getUserId() );
			break;
		case R.id.iv_close:
			if( scoreDialog != null && scoreDialog.isShowing() )
			{
				scoreDialog.dismiss();
			}
			break;
		case R.id.ll_homework:
			HomeworkHistoryActivity.start( this );
			break;
		case R.id.ll_class:
			// Opens no screen directly; the type 2 reply logs the returned user in and then starts
			// ChooseClassActivity.
			executeLoadingCanStop( RequestFactory.create( 2 ), this );
			break;
		case R.id.ib_message:
			MessageMainActivity.start( this );
			break;
		case R.id.iv_sign_in:
			MeSignInActivity.start(this);
			break;
		case R.id.ll_gold:
			firstResume = true;
			WebViewActivity.start( this, DiscoverPageType.ZHIHUIBI );
			break;
		case R.id.ll_coupon:
			firstResume = true;
			CommonWebViewActivity.start(context, AppConfig.getWebUrl( "paycenter/mycoupon.html" ), true);
			break;
		case R.id.ll_star:
			firstResume = true;
			StudentStarActivity.start( context, OwnApplicationLike.getUserId() );
			break;
		case R.id.ll_dub:
			MyDubbingListActivity.start(this);
			break;
		case R.id.ll_member:
			firstResume = true;
			CommonWebViewActivity.start(this, AppConfig.getPayCenterUrl(), true );
			break;

		case R.id.ll_money:
			firstResume = true;
			RechargeMoneyActivity.start(this);
			break;
		case R.id.ll_gold_store:
			WebViewActivity.start( this, DiscoverPageType.MALL );
			break;
		case R.id.ll_read_mi_gu:
			// Starts a two-step chain: the member_type from the 255 reply is sent on in a 256
			// request, whose reply holds the redirect list.
			executeLoadingCanStop( RequestFactory.create( 255 ), this );
			break;
		case R.id.ll_hongbao:
			firstResume = true;
			CommonWebViewActivity.start(context, AppConfig.getWebUrl( "hongbao/hb.html" ), true);
			break;
		case R.id.ll_book:
			ChooseBookActivity.start( this, 2 );
			break;
		case R.id.ll_intervention_class:
			// Passes the name currently shown, which may be the cached, fetched or default string.
			InterventionClassActivity.start( this, interventionClassText.getText().toString() );
			break;
		case R.id.ll_help:
			// Must be set before the request, because the reply and failure handlers both read it
			// to pick the index or reward page.
			pendingUrlKey = CUSTOMER_URL_KEY;
			executeLoadingCanStop( RequestFactory.create( 144, CUSTOMER_URL_KEY ), this );
			break;
		case R.id.ll_setting:
			MeSettingActivity.start(this);
			break;
		case R.id.btn_score:
			openMarket();
			// Dismissed after the market intent is tried; openMarket turns a launch failure into a
			// toast, so the dialog closes either way.
			scoreDialog.dismiss();
			break;
		case R.id.btn_online_service:
			firstResume = true;
			pendingUrlKey = REWARD_URL_KEY;
			executeLoadingCanStop( RequestFactory.create( 144, REWARD_URL_KEY ), this );
			scoreDialog.dismiss();
			break;
		default:
			break;
		}
	}

	private void showScoreDialog()
	{
		// Built once and reused; later calls show it only when it is not already showing.
		if( scoreDialog == null )
		{
			createScoreDialog();
		}
		if( scoreDialog != null && !scoreDialog.isShowing() )
		{
			scoreDialog.show();
		}
	}

	private void createScoreDialog()
	{
		scoreDialog = new Dialog( context, R.style.TalkPauseDialog );
		scoreDialog.setContentView( R.layout.score_dialog );
		// Written into the window attributes before showScoreDialog shows the dialog.
		scoreDialog.getWindow().getAttributes().width = DensityUtils.getDialogWidth( context );//设置dialog宽度
		
		ImageView closeButton = (ImageView) scoreDialog.findViewById( R.id.iv_close );
		SimpleDraweeView headerView = (SimpleDraweeView) scoreDialog.findViewById( R.id.iv_header );
		TextView titleText = (TextView) scoreDialog.findViewById( R.id.tv_score_title );
		TextView contentText = (TextView) scoreDialog.findViewById( R.id.tv_score_content );
		Button scoreButton = (Button) scoreDialog.findViewById( R.id.btn_score );
		Button serviceButton = (Button) scoreDialog.findViewById( R.id.btn_online_service );

		UserEntity userInfo = OwnApplicationLike.getUserInfo();
		// Only member_type 3 gets the coin variant; any other type, or no memberInfo, gets the
		// member variant. The choice is fixed at creation because the dialog is cached.
		if( userInfo.memberInfo != null && userInfo.memberInfo.member_type == 3 )
		{
			UriUtils.display( headerView, UriUtils.fromResource(R.drawable.score_dialog_coin_header) );
			titleText.setText( "好评送智慧币" );
			contentText.setText( buildScoreTip(true) );
		}else
		{
			UriUtils.display( headerView, UriUtils.fromResource(R.drawable.score_dialog_vip_header) );
			titleText.setText( "好评送会员" );
			contentText.setText( buildScoreTip(false) );
		}

		closeButton.setOnClickListener( this );
		scoreButton.setOnClickListener( this );
		serviceButton.setOnClickListener( this );
		scoreDialog.setCanceledOnTouchOutside( true );
	}

	/**
	 * 开启system应用市场
	 */
	private void openMarket(){

		String url;
		try
		{
			// Uses this app's own package id; if no activity handles the market scheme,
			// startActivity throws ActivityNotFoundException and the catch shows a toast.
			url = "market://details?id=" + getPackageName();
			
			final Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( url ) );
			startActivity( intent );
		}catch( Exception e )
		{
			toast( "您的手机不支持打开应用商店！" );
		}
	}

	private SpannableStringBuilder buildScoreTip( Boolean scoreCoin ){

		ColorStateList color = getResources().getColorStateList( R.color.text_key_content_red );
		String leftBracket = "【";
		String rightBracket = "】";
		String redText = " 奖励领取 ";
		String goldString = "500";
		String daysString = "7";
		String coinUnit = "智慧币";
		String memberUnit = "天金牌会员";
		// Two span objects are used because a single span instance covers only one range at a
		// time; both use the red color list, and the second also sets bold.
		TextAppearanceSpan redSpan = new TextAppearanceSpan( null, 0, 0 , color, null );
		TextAppearanceSpan boldSpan = new TextAppearanceSpan( null, Typeface.BOLD , 0 , color, null );
		SpannableStringBuilder builder;
		if( scoreCoin )
		{
			builder = new SpannableStringBuilder("将好评截图提交至我的客服 - " + leftBracket + redText + rightBracket + "，即可领取 " + goldString + " " + coinUnit + "奖励。");
			// Offsets come from searching the built text: 我 is at 8 and 】 at 22, so red covers 8
			// to 23; the last 5 is at 29 and 币 at 35, so bold covers 500 智慧币, 29 to 36.
			builder.setSpan( redSpan, builder.toString().indexOf("我"), builder.toString().lastIndexOf(rightBracket) + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			builder.setSpan(boldSpan, builder.toString().lastIndexOf( "5" ), builder.toString().lastIndexOf( "币" ) + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}else
		{
			builder = new SpannableStringBuilder("将好评截图提交至我的客服 - " + leftBracket + redText + rightBracket + "，即可领取 " + daysString + " " + memberUnit + "奖励。");
			builder.setSpan(redSpan, builder.toString().indexOf("我"), builder.toString().lastIndexOf(rightBracket) + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			// Here 7 is at 29 and the last 员 at 35, so bold covers 7 天金牌会员. The search characters
			// must stay in step with goldString, daysString and the unit strings.
			builder.setSpan(boldSpan, builder.toString().lastIndexOf( "7" ), builder.toString().lastIndexOf( "员" ) + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		return builder;
	}

	/**
	 * Any UserEntity posted on the bus repaints the whole member section on the main thread.
	 */
	public void onEventMainThread( UserEntity userEntity ){
		// 会员信息改变
		refreshMemberInfo();
	}
	
	public void onEventMainThread( UserEvent event ){

		// Only LOGIN_OUT is handled; other event types leave the screen open.
		switch( event.type )
		{
		case LOGIN_OUT:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Undoes each registration made in onCreate, initComponentEvent and onResume, in no
		// required order.
		EventBus.getDefault().unregister( this );
		Unicorn.addUnreadCountChangeListener(unreadCountListener,false);
		UserSync.setListener( null );

		giftIconHelper.release();
		super.onDestroy();
	}

	@Override
	public void onRequestSuccess( RequestInfo requestInfo, RequestResponse response )
	{
		if( response.isSuccess() )
		{
			// Branches key off requestInfo.getType(), the first number passed to
			// RequestFactory.create.
			switch( requestInfo.getType() )
			{
				case 2:
				{
					hideLoadingDialog();
					UserEntity user = (UserEntity) response.getData();
					OwnApplicationLike.loginUser( user );
					ChooseClassActivity.start( this );
					break;
				}
				// 获取各种url的Base地址
				case 144:
				{
					hideLoadingDialog();
					SpokenConfigEntity resultEntity = (SpokenConfigEntity) response.getData();
					if( !TextUtils.isEmpty( resultEntity.key_name ) )
					{
						// The MiGu flag reply stops here and opens no page; value must parse as an
						// integer, and 1 shows the entry while anything else hides it.
						if( resultEntity.key_name.equals( "migu_item_show" ) ){
							int miGuShow = Integer.valueOf( resultEntity.value );

							PrefKeys.putInt( this, PrefKeys.MI_GU_SHOW_KEY, miGuShow );  //1显示，否则不显示
							miGuLayout.setVisibility(miGuShow == 1 ? View.VISIBLE : View.GONE);
							break;
						}
						// The fallback page under callcenter/ is index when the pending key is
						// CUSTOMER_URL_KEY and reward otherwise. A non-empty value in the reply
						// replaces it, and phone, businessid 2 and the app version code are
						// appended either way.
						String url = AppConfig.getWebUrl( "callcenter/" );
						url += pendingUrlKey.equals( CUSTOMER_URL_KEY ) ? "index" : "reward";
						pendingUrlKey = "";
						CommonWebViewActivity.start( this, ( resultEntity != null && !TextUtils.isEmpty( resultEntity.value ) ? resultEntity.value : url ) + "?phone=" + OwnApplicationLike.getUserInfo().phone + "&businessid=" + "2" + "&version=" + String.valueOf( DensityUtils.getVersionCode( this ) ), true );
					}
					break;
				}
				case 173:
				{
					hideLoadingDialog();
					try{
						// Gson returns numbers in a LinkedTreeMap as Double, so a count of 3
						// arrives as 3.0 and is narrowed with intValue. Any parse failure keeps
						// the old cached count, which is then redrawn.
						int count =  ((Double) ((LinkedTreeMap) response.getData()).get("count")).intValue();
						PrefKeys.putInt( this, PrefKeys.ME_COUPON_COUNT_KEY, count );
					}catch( Exception e )
					{
						e.printStackTrace();
					}
					showCouponCount();
					break;
				}
				case 174:
				{
					hideLoadingDialog();
					StudentStarCountEntity count = (StudentStarCountEntity) response.getData();
					// Only term_star_count is cached and shown.
					PrefKeys.putInt( this, PrefKeys.ME_STAR_COUNT_KEY, count.term_star_count );
					showStarCount();
					break;
				}
				case 215:
				{
					hideLoadingDialog();
					UserDubCountEntity count = (UserDubCountEntity) response.getData();
					PrefKeys.putInt( this, PrefKeys.ME_DUB_COUNT_KEY, count.dub_record_count );
					showDubCount();
					break;
				}
				case 255:
				{
					// The loading dialog from the click stays up here and is hidden when the 256
					// reply arrives.
					MiGuMemberInfo info = (MiGuMemberInfo)response.getData();
					execute( RequestFactory.create( 256, "migu_item_rediect_url", "" + info.member_type ), this );
					break;
				}
				case 256:
				{
					hideLoadingDialog();
					SpokenConfigEntity resultEntity = (SpokenConfigEntity) response.getData();
					String resultStr = resultEntity.value;
					// One request type serves two keys, told apart by key_name: the intervention
					// class name and the MiGu redirect list.
					if ("tutoring_class_item_name".equals(resultEntity.key_name)){
						//保持干预课名称
						if (!TextUtils.isEmpty(resultEntity.value)){
							interventionClassText.setText(resultStr);
							// An empty reply also clears the cache, so a later load shows the
							// layout default instead of an old name.
							PrefKeys.putString(this, PrefKeys.TURTORING_CLASS_ITEM_NAME_KEY, resultStr);
						}else{
							interventionClassText.setText( getResources().getString( R.string.intervention_class ) );
							PrefKeys.putString(this, PrefKeys.TURTORING_CLASS_ITEM_NAME_KEY, "");
						}
					}else if ("migu_item_rediect_url".equals(resultEntity.key_name) && !TextUtils.isEmpty(resultStr)){
						// value is a JSON array; the first entry whose member_type, as a string,
						// equals the reply's tag is opened. For example, tag 2 picks the entry
						// with member_type 2, and no match opens nothing.
						Type type = new TypeToken<List<MiGuUrlEntity>>(){}.getType();
						List<MiGuUrlEntity> urlList = JsonHp.getGson().fromJson(resultStr, type);
						for(MiGuUrlEntity urlItem : urlList){
							if (resultEntity.tag.equals(urlItem.member_type + "")){
								CommonWebViewActivity.start( context, urlItem.redirect_url, true );
								break;
							}
						}
					}
					break;
				}
			}
		}else
		{
			// Server-side failure: 144 falls back to the callcenter page only if a click set
			// pendingUrlKey, so the MiGu flag request fails quietly; 173 is quiet too, and other
			// types toast the server message.
			hideLoadingDialog();
			switch( requestInfo.getType() )
			{
				case 144:
				{
					if( !TextUtils.isEmpty( pendingUrlKey ) )
					{
						String url = AppConfig.getWebUrl( "callcenter/" ) + ( pendingUrlKey.equals( CUSTOMER_URL_KEY ) ? "index" : "reward" ) + "?phone=" + OwnApplicationLike.getUserInfo().phone + "&businessid=" + "2" + "&version=" + String.valueOf( DensityUtils.getVersionCode( this ) );
						pendingUrlKey = "";
						CommonWebViewActivity.start( this, url, true );
					}
					break;
				}
				case 173 :
				{
					break;
				}
				default :{
					toast( response.getMessage() );
					break;
				}
			}
		}
		// Runs after every 144 response but the MiGu one, success or not, so a key set by one click
		// never decides the URL chosen for a later 144 response.
		if( requestInfo.getType() == 144 && !"migu_item_show".equals( requestInfo.getParams()[0] ) )
			pendingUrlKey = "";
	}

	@Override
	public void onRequestFailure( RequestInfo requestInfo, String msg )
	{
		// The loading dialog is hidden first, whether or not this request showed one.
		hideLoadingDialog();
		switch( requestInfo.getType() )
		{
			case 144:
			{
				if( !TextUtils.isEmpty( pendingUrlKey ) )
				{
					// Same fallback as the unsuccessful-response branch in onRequestSuccess. Here it
					// covers a transport failure rather than a server error.
					String url = AppConfig.getWebUrl( "callcenter/" ) + ( pendingUrlKey.equals( CUSTOMER_URL_KEY ) ? "index" : "reward" ) + "?phone=" + OwnApplicationLike.getUserInfo().phone + "&businessid=" + "2" + "&version=" + String.valueOf( DensityUtils.getVersionCode( this ) );
					pendingUrlKey = "";
					CommonWebViewActivity.start( this, url, true );
				}
				break;
			}
			case 173 :
			{
				break;
			}
			default:{
				toast( msg );
				break;
			}
		}
	}

	/**
	 * Both keys are sent as the 144 request parameter and stored in pendingUrlKey;
	 * CUSTOMER_URL_KEY maps to the index page, and any other key maps to reward.
	 */
	public static final String CUSTOMER_URL_KEY = "en_app_customer_url"; // 帮助与反馈
	public static final String REWARD_URL_KEY = "en_app_get_reward_url"; // 如何获得奖励
	/**
	 * Null until the first help or reward click, and emptied after each such 144 reply is handled.
	 */
	private String pendingUrlKey;

	/**
	 * 未读消息监听器
	 */
	private UnreadCountChangeListener unreadCountListener = new UnreadCountChangeListener() {
		// Keeps the badge in step with Unicorn's count while registered; onResume only seeds it
		// with the current value.
		@Override
		public void onUnreadCountChange(int count) {
			showMessageCount(count);
		}
	};
}
