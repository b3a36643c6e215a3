/*
 * Hosts a web page whose address and title-bar visibility come from the launching intent, and
 * connects that page to native features. The progress web view's listener fills the title and an
 * optional right-hand button. The custom chrome client handles full-screen video, file choosing
 * and the progress bar, and the picked photo returns through the picker callback to whichever file
 * callback the chrome client stored. Orchard events from the event bus are held until onResume and
 * then pushed into the page as a JavaScript call. A nested helper shrinks the content view when
 * the soft keyboard covers more than a quarter of the screen.
 */
package com.pelbelor.fep.aphone.activity.discover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiyukf.unicorn.api.Unicorn;
import com.umeng.socialize.UMShareAPI;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.event.OrchardEvent;
import com.pelbelor.fep.aphone.event.UserEvent;
import com.pelbelor.fep.aphone.entity.UploadAvatarEntity;
import com.pelbelor.fep.aphone.fragment.home.OralTaskDialogFragment;
import com.pelbelor.fep.aphone.ui.ProgressWebView;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.LogUtil;
import com.pelbelor.fep.aphone.util.ServiceUtil;
import com.pelbelor.fep.aphone.util.PhotoPicker;
import com.pelbelor.fep.aphone.util.PhotoPicker.PhotoPickerCallback;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseRequestActivity;

/***
 * H5 界面
 * 
 * 
 */
public class CommonWebViewActivity extends AppBaseActivity implements PhotoPickerCallback {

	private static final int FILE_CHOOSER_RESULT_CODE = 303;// 文件选择的请求码
	@ViewInject(R.id.iv_close)
	private View mIvClose;
	
	@ViewInject(R.id.web_view)
	private ProgressWebView mWebView;
	@ViewInject(R.id.video_fullView)
	private FrameLayout mVideoFullView;
	@ViewInject(R.id.tv_RightTitle)
	TextView rightTitle;
	
	@ViewInject(R.id.tv_back)
	private TextView mTvBack;
	@ViewInject(R.id.tv_title)
	private TextView mTvTitle;
 	@ViewInject(R.id.rl_title)
	private RelativeLayout mRlTitle;
	private PhotoPicker mGetPhotoUtil;
	private String url;
	private ValueCallback<Uri> mValueCallback4_4;
	private ValueCallback<Uri[]> mFilePathCallback;
	
	private KeyboardHeightAdapter mKeyboardHeightAdapter;
 	/**
	 * 启动该Activity
	 * 
	 * @param context
	 *            上下文对象
	 * @param url
	 *            要加载的地址
	 * @param needNavigation
	 *            是否显示标题栏
	 */
	public static void start(Context context, String url, boolean needNavigation) {
		Intent intent = new Intent(context, CommonWebViewActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("NEED_NAVIGATION", needNavigation);
		// The new-task flag is added for any context that is not a BaseRequestActivity, which
		// covers application or service contexts that cannot start an activity without it.
		if(!(context instanceof BaseRequestActivity))intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_webview_activity);
		ViewUtils.inject(this);
		// Paired with the unregister in onDestroy; both onEventMainThread handlers only receive
		// events while this registration holds.
		EventBus.getDefault().register(this);
		// Listeners are set before initComponentValue loads the page, so no title or right-button
		// callback from the first page is missed.
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		mTvBack.setOnClickListener(this);
		mWebView.setOnErrorExitActivity(this);
		mIvClose.setOnClickListener(this);
		rightTitle.setOnClickListener(this);
		mWebView.setProgressWebViewListener(new ProgressWebView.ProgressWebViewListener() {
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				
				// Empty titles are ignored, so the previous title stays shown.
				if (!DensityUtils.isEmpty(title)) {
					mTvTitle.setText(title);
				}
				// Compares the launch URL, not the current page, so a screen opened on the pay
				// center keeps the customer-service button on every page it visits.
				if (CommonWebViewActivity.this.url.equals(AppConfig.getPayCenterUrl())) {
					rightTitle.setVisibility(View.VISIBLE);
					rightTitle.setText("在线客服");
				}
			}
			
			@Override
			public void onSetRightTitle(WebView view, String title, String url) {
				
				// In the pay-center case the page-supplied URL is not stored, so tapping the
				// button opens customer service instead of loading a page.
				if (CommonWebViewActivity.this.url.equals(AppConfig.getPayCenterUrl())) {
					
					rightTitle.setVisibility(View.VISIBLE);
					rightTitle.setText("在线客服");
				}else {
					if(!TextUtils.isEmpty(title)){
						rightTitle.setText(title);
						rightTitle.setVisibility(View.VISIBLE);
					}else{
						rightTitle.setText("");
						rightTitle.setVisibility(View.GONE);
					}
					// Kept for onClick, which loads it once and then clears it.
					mRightLoadURL = url;
				}
			}
			
			@Override
			public void onShowOralTask() {
				new OralTaskDialogFragment().showDialog(CommonWebViewActivity.this, "今日任务");
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
	}

	@Override
	public void initComponentValue() {
		// Must run after setContentView, because the adapter takes the first child of the window's
		// content frame and starts listening for layout at once.
		mKeyboardHeightAdapter = KeyboardHeightAdapter.create(this);
		mGetPhotoUtil = new PhotoPicker(this, 100);
		mGetPhotoUtil.setPhotoCallback(this);
		myWebChromeClient = new CustomWebChromeClient();
		mWebView.setWebChromeClient(myWebChromeClient);
		mIvClose.setVisibility(View.INVISIBLE);
		url = getIntent().getStringExtra("URL");
		boolean needNavigation = getIntent().getBooleanExtra("NEED_NAVIGATION", true);
		
		// A missing extra becomes an empty string, so the equals checks against the pay-center URL
		// never receive a null receiver.
		if (url == null) {
			url = "";
		}
		if (needNavigation) {
			mRlTitle.setVisibility(View.VISIBLE);
		} else {
			mRlTitle.setVisibility(View.GONE);
		}
		mWebView.loadPage(url);
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		// The WebView pause call is made only on API levels above Honeycomb, and the null check
		// covers a view that was never injected.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && mWebView != null)
			mWebView.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
		if (mWebView != null)
			mWebView.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.destroy();
		}
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			// Back walks the page history first, then reveals the close icon so the user can leave
			// in one tap instead of stepping back through every page.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				mIvClose.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
			break;
		case R.id.iv_close:
			finish();
			break;
		case R.id.tv_RightTitle:
			if (url.equals(AppConfig.getPayCenterUrl())) {
				Unicorn.openServiceActivity(this, ServiceUtil.getServiceTitle(), ServiceUtil.getConsultSource(this,
						OwnApplicationLike.getUserInfo().memberInfo.member_type));
			}else {
				// The stored URL is used once: after loading it the button hides and the URL is
				// cleared until the page supplies a new one.
				if(!TextUtils.isEmpty(mRightLoadURL)){
					mWebView.loadUrl(mRightLoadURL);
					rightTitle.setVisibility(View.GONE);
					mRightLoadURL = null;
				}
			}
			break;
		default:
			break;
		}
	}

	private CustomWebChromeClient myWebChromeClient;
	private String mRightLoadURL;

	public class CustomWebChromeClient extends WebChromeClient {
		private ProgressBar progressBar;
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// 已有全屏视图时直接通知隐藏新的视图
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 非重力感应
			mWebView.setVisibility(View.INVISIBLE);
			// If a full-screen view is already showing, the new one is refused by telling its
			// callback it was hidden, and the first one stays in place.
			if (xCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mVideoFullView.addView(view);
			xCustomView = view;
			xCustomViewCallback = callback;
			mVideoFullView.setVisibility(View.VISIBLE);
			// The keyboard adapter is detached while video is full screen so its height
			// adjustments do not act on the landscape view; posting defers this until after the
			// current layout pass.
			mWebView.post(new Runnable() {
				
				@Override
				public void run() {
					mKeyboardHeightAdapter.removeListener();
				}
			});
			
		}

		@Override
		public void onHideCustomView() {
			// The guard makes repeated hide calls harmless, since both hideCustomView and the
			// WebView can trigger this method.
			if (xCustomView == null)// 不是全屏播放状态
				return;

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			xCustomView.setVisibility(View.GONE);
			mVideoFullView.removeView(xCustomView);
			xCustomView = null;
			mVideoFullView.setVisibility(View.GONE);
			// Telling the WebView's callback lets the page leave its full-screen state;
			// xCustomView is already null here, so inCustomView reports false from now on.
			xCustomViewCallback.onCustomViewHidden();
			mWebView.setVisibility(View.VISIBLE);
			mWebView.post(new Runnable() {
				
				@Override
				public void run() {
					// Re-attaches the keyboard listener that onShowCustomView removed.
					mKeyboardHeightAdapter.addListener();
					
				}
			});
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			// The callback is kept until the picker reports back through getPhoto or cancel;
			// returning true tells the WebView that the app will answer it.
			mFilePathCallback = filePathCallback;
			mGetPhotoUtil.choosePhoto();
			return true;
		}

		//For Android  >= 4.1
		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			LogUtil.debugDefault("uploadFile:" + (valueCallback == null));
			// Older WebViews call this method by name and pass a single-URI callback; getPhoto and
			// cancel answer it below Lollipop.
			mValueCallback4_4 = valueCallback;
			mGetPhotoUtil.choosePhoto();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is looked up once from the ProgressWebView and then cached; the cast relies
			// on this client being attached only to that view type.
			if (progressBar == null) {
				progressBar = ((ProgressWebView) view).getProgressbar();
			}
			// At 100 the bar hides; a lower value such as 40 re-shows a hidden bar and sets it to
			// 40.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				if (progressBar.getVisibility() == View.GONE)
					progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	private View xCustomView;

	private WebChromeClient.CustomViewCallback xCustomViewCallback;

	public boolean inCustomView() {
		return (xCustomView != null);
	}

	public void hideCustomView() {
		myWebChromeClient.onHideCustomView();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		// While a video is full screen, back leaves full screen instead of navigating or closing.
		if (inCustomView()) {
			hideCustomView();
		} else {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				mIvClose.setVisibility(View.VISIBLE);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && mWebView != null)
			mWebView.onResume();
		// A stored orchard event is delivered here rather than when it arrives, so the page
		// receives it once this screen is in front again.
		if (mOrchard != null) {
			switch (mOrchard.type) {
			case 100:
				sendGardenResult();
				break;
			default:
				break;
			}
		}
	}

	/** 将果园领取结果回传给页面 */
	private void sendGardenResult() {
		// With seed 3, fertilizer 1 and garland 0 this builds
		// javascript:gardenReceiveFruitWithResult(3,1,0); the values are appended unquoted, as
		// JavaScript literals.
		StringBuilder builder = new StringBuilder();
		builder.append("javascript:gardenReceiveFruitWithResult(");
		builder.append(mOrchard.seed).append(",");
		builder.append(mOrchard.fertilizer).append(",");
		builder.append(mOrchard.garland);
		builder.append(")");
		LogUtil.debugDefault(builder.toString());
		mWebView.loadJavaScript(builder.toString());
		// Cleared so that later resumes do not send the same result again.
		mOrchard = null;
	}

	private OrchardEvent mOrchard;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This method does not filter by request code: the photo picker, the share library and the
		// web view each receive every result.
		mGetPhotoUtil.onActivityResult(requestCode, resultCode, data);
		// 分享需要
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (mWebView != null) {
			mWebView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mGetPhotoUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void uploadSuccess(Bitmap bitmap, UploadAvatarEntity data) {

	}

	@Override
	public void getPhoto(Bitmap bitmap, Uri imageUri) {
		// The API level picks the callback: Lollipop and above use the array callback stored by
		// onShowFileChooser, and older levels use the single-URI one from openFileChooser.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(new Uri[]{imageUri});
			}
		} else {
			if (mValueCallback4_4 != null) {
				mValueCallback4_4.onReceiveValue(imageUri);
			}
		}
	}

	@Override
	public void cancel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mFilePathCallback != null) {
			// Answering with null on cancel ends the WebView's pending chooser request; a callback
			// left unanswered keeps the page from opening another chooser.
			mFilePathCallback.onReceiveValue(null);
		} else if (mValueCallback4_4 != null) {
			mValueCallback4_4.onReceiveValue(null);
		}
	}

	/** 接受注销事件 */
	public void onEventMainThread(UserEvent event) {
		switch (event.type) {
		case LOGIN_OUT:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Only type 100 is kept; a newer event replaces one not yet sent, so onResume sends only the
	 * latest.
	 */
	public void onEventMainThread(OrchardEvent orchard) {
		switch (orchard.type) {
		case 100:
			mOrchard = orchard;
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the content view's height equal to the part of the window the soft keyboard leaves
	 * visible, re-measuring on each global layout pass.
	 */
	public static class KeyboardHeightAdapter {

		public static KeyboardHeightAdapter create(Activity activity) {
			return new KeyboardHeightAdapter(activity);
		}

		private View contentView;
		private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
		private FrameLayout.LayoutParams contentLayoutParams;

		private int lastVisibleHeight;

		private KeyboardHeightAdapter(Activity activity) {
			FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
			contentView = content.getChildAt(0);
			layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					adjustForKeyboard();
				}
			};
			// The listener is attached before the layout params are read; this order works because
			// onGlobalLayout fires only on a later layout pass.
			addListener();
			contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		}

		private void removeListener() {
			if (layoutListener != null) {
				contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
		}

		public void addListener() {
			if (layoutListener != null) {
				contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			}
		}

		private void adjustForKeyboard() {
			int visibleHeight = getVisibleHeight();
			// lastVisibleHeight starts at zero, so the first layout pass always adjusts; after
			// that only a change in the visible frame triggers a relayout.
			if (visibleHeight != lastVisibleHeight) {
				int contentHeight = contentView.getRootView().getHeight();
				int keyboardHeight = contentHeight - visibleHeight;
				// Example: root height 1920 and visible height 1000 give a keyboard of 920, which
				// exceeds 1920/4 = 480, so the content shrinks to 1000; visible height 1850 gives
				// 70, treated as no keyboard, so the content keeps 1920.
				if (keyboardHeight > (contentHeight / 4)) {
					contentLayoutParams.height = contentHeight - keyboardHeight;
				} else {
					contentLayoutParams.height = contentHeight;
				}
				contentView.requestLayout();

				lastVisibleHeight = visibleHeight;
			}
		}

		private int getVisibleHeight() {
			Rect rect = new Rect();
			contentView.getWindowVisibleDisplayFrame(rect);
			// Height of the window area not covered by system bars or the keyboard.
			return rect.bottom - rect.top;
		}

	}
}
