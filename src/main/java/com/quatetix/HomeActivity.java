/*
 * Opens the app on the portal's news page inside a WebView, with a menu bar linking to the
 * bookshelf, subscription and about pages. The page URL carries the terminal spec and industry
 * code from ConfigInfo. Every time this activity is created, it sends one start request to the
 * download service. With no tag, the service fetches the download list and starts the waiting
 * downloads.
 */
package com.quatetix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatetix.quatetixWeb.QuatetixWebView;
import com.xhrd.XHRD.R;

/**
 * 最新资讯：the launcher. Shows the portal's latest news and starts the download service once, so
 * the terminal's download list is fetched when the app starts.
 */
public class HomeActivity extends Activity {
	private WebView webView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_browser);
		initMenu();
		TextView myText = (TextView) findViewById(R.id.TextViewUserName);
		// Sets the header from ConfigInfo rather than from a string resource.
		myText.setText(ConfigInfo.getMainTitle());

		// Built from the fixed host, not from the platformUrl property, so changing that property
		// does not move this page.
		String url = "http://www.portal.example:7001/web/indexNews.jsp?TerminalSpec="
				+ ConfigInfo.getTerminalSpecID() + "&industryCode=" + ConfigInfo.getIndustryCode();
		webView = (WebView) findViewById(R.id.NewsItemTitle);
		// The view is held only by the helper object, which receives the WebView, the progress bar
		// and the start URL.
		new QuatetixWebView(this, webView, (ProgressBar) findViewById(R.id.NewsItemTime), url);

		/* 启动下载服务，获取下载列表 */
		Intent intent = new Intent();
		// No "tag" extra is added, which the service treats the same as tag "6".
		intent.setAction("com.quatetix.industryservice.DownloadService");
		// Setting the package makes the intent explicit, so only this app's service can match it.
		intent.setPackage(getPackageName());
		startService(intent);
	}

	private void initMenu() {
		findViewById(R.id.ImageButtonMyBookshelf).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 我的书架
				Intent intent = new Intent(HomeActivity.this, Main.class);
				// Brings an existing instance forward instead of stacking a new one on each tap.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		findViewById(R.id.ImageButtonMySubscription).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 我的订阅
				Intent intent = new Intent(HomeActivity.this, WebBrowser.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		findViewById(R.id.ImageButtonAboutUs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 关于我们
				Intent intent = new Intent(HomeActivity.this, AboutUs.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
	}

	protected void onDestroy() {
		// Frees the WebView before the activity is torn down.
		webView.destroy();
		super.onDestroy();
	}
}
