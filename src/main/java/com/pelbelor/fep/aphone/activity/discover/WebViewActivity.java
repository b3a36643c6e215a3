/*
 * Shows one of seven fixed web pages chosen by a DiscoverPageType extra, setting a matching title
 * and loading that page's path through AppConfig. The progress web view's listener updates the
 * title and a page-controlled right button, whose URL is loaded on tap. On every finished page the
 * listener calls loadUserData, which for the learning-report type passes the user id into the page
 * as a JavaScript call. Both the back key and the back button step through page history before
 * closing.
 */
package com.pelbelor.fep.aphone.activity.discover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.DiscoverPageType;
import com.pelbelor.fep.aphone.fragment.home.OralTaskDialogFragment;
import com.pelbelor.fep.aphone.ui.ProgressWebView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.DensityUtils;

/***
 * H5 界面
 * 
 * 
 */
public class WebViewActivity extends AppBaseActivity {

	
	@ViewInject(R.id.iv_close)
	private View closeView;
	
	@ViewInject(R.id.web_view)
	private ProgressWebView webView;
	@ViewInject(R.id.tv_RightTitle)
	TextView rightTitle;
	@ViewInject(R.id.tv_back)
	private android.widget.TextView backView;
	@ViewInject(R.id.tv_title)
	private android.widget.TextView titleView;
	@ViewInject(R.id.rl_title)
	private RelativeLayout titleLayout;
	private String rightLoadUrl;
	private int pageType;
	
	/**
	 * 启动该Activity
	 * 
	 * @param context
	 *            上下文对象
	 * @param pageType
	 *            页面类型
	 */
	public static void start(Context context, DiscoverPageType pageType) {
		Intent intent = new Intent(context, WebViewActivity.class);
		// The enum travels as a Serializable extra and is read back under the same "type" key in
		// initComponentValue.
		intent.putExtra("type", pageType);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discover_main_ft);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backView.setOnClickListener(this);
		webView.setOnErrorExitActivity(this);
		closeView.setOnClickListener(this);
		rightTitle.setOnClickListener(this);
		webView.setProgressWebViewListener(new ProgressWebView.ProgressWebViewListener() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (!DensityUtils.isEmpty(title)) {
					titleView.setText(title);
				}
			}

			@Override
			public void onSetRightTitle(WebView view, String title, String url) {
				if(!TextUtils.isEmpty(title)){
					rightTitle.setText(title);
					rightTitle.setVisibility(View.VISIBLE);
				}else{
					rightTitle.setText("");
					rightTitle.setVisibility(View.GONE);
				}
				// Stored even when the title is empty; in that case the button is hidden, so the
				// URL cannot be tapped.
				rightLoadUrl = url;
			}

			
			
			@Override
			public void onShowOralTask() {
				new OralTaskDialogFragment().showDialog(WebViewActivity.this, "今日任务");
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on every page finish, so a reload or a return to the report page sends the
				// user id again.
				loadUserData();
			}
		});
	}

	@Override
	public void initComponentValue() {
		closeView.setVisibility(View.INVISIBLE);
		DiscoverPageType type =(DiscoverPageType)getIntent().getSerializableExtra("type");
		// This assumes the "type" extra is always present; if it is missing, type is null and
		// this line throws.
		pageType = type.value;
		// The title bar is always shown here; this activity has no intent option to hide it.
		titleLayout.setVisibility(View.VISIBLE);
		// A value outside 1–7 sets no title and loads no page.
		switch (pageType) {
		case 1://活动
			titleView.setText("活动");
			webView.loadPage(AppConfig.getWebUrl("find/discover.html"));
			break;
		case 2://学习报告
			titleView.setText("学习报告");
			webView.loadPage(AppConfig.getWebUrl("report-student.html"));
			break;
		case 3://智慧币
			titleView.setText("智慧币");
			webView.loadPage(AppConfig.getWebUrl("coins/coins.html"));
			break;
		case 4://智慧币商城
			titleView.setText("智慧币商城");
			webView.loadPage(AppConfig.getWebUrl("mall/mall.html"));
			break;
		case 5://使用帮助
			titleView.setText("使用帮助");
			webView.loadPage(AppConfig.getWebUrl("help/help.html"));
			break;
		case 6://在线客服
			titleView.setText("在线客服");
			webView.loadPage(AppConfig.getWebUrl("feedback/feedback.html"));
			break;
		case 7://关于
			titleView.setText("关于");
			webView.loadPage(AppConfig.getWebUrl("about/about.html"));
			break;
		default:
			break;
		}
	}

	private void loadUserData() {
		String urlString;
		switch (pageType) {
		case 2:
			// With user id 42 this loads javascript:loadData(42); the id is concatenated unquoted,
			// so the page receives it as a literal.
			urlString = "javascript:loadData(" + OwnApplicationLike.getUserId() + ")";
			webView.loadUrl(urlString);
			break;

		default:
			break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		// The WebView pause call is made only on API levels above Honeycomb, and the null check
		// covers a view that was never injected.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && webView != null)
			webView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (webView != null)
			webView.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			if (webView.canGoBack()) {
				webView.goBack();
				// Reveals the close icon once the user has gone back, so the user can then leave
				// in one tap.
				closeView.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
			break;
		case R.id.iv_close:
			finish();
			break;
		case R.id.tv_RightTitle:
			// The page-supplied URL is loaded once, then cleared and the button hidden until
			// onSetRightTitle supplies another.
			if(!TextUtils.isEmpty(rightLoadUrl)){
				webView.loadUrl(rightLoadUrl);
				rightTitle.setVisibility(View.GONE);
				rightLoadUrl = null;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
			closeView.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && webView != null)
			webView.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 分享需要
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (webView != null) {
			webView.onActivityResult(requestCode, resultCode, data);
		}
	}
}
