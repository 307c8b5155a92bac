/*
 * Shows a web page in an embedded WebView, either a URL from the launching Intent or a portal page
 * built from terminal configuration, with menu buttons that open other screens. onCreate inflates
 * the layout, wires the menu through initMenu, picks the URL and hands the WebView and progress
 * bar to a QuatetixWebView that navigates. Zoom is then set from screen density, and a failed
 * navigation brings up an alert. The subscription button reloads the portal into the same WebView,
 * and onDestroy destroys it.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatetix.quatetixWeb.QuatetixWebView;
import com.xhrd.XHRD.R;

public class WebBrowser extends Activity {
	private ImageButton btn_mybookshelf;// 我的书架
	private ImageButton btn_mysubscrition;// 我的订阅
	private ImageButton btn_aboutus;// 关于我们
	private ImageButton btn_latestNews;

	private ImageView iTitleImage;
	private TextView myText;

	/**
	 * Set only when navigation fails, from the error code; a code with no case leaves it null. It
	 * is printed, never shown to the user.
	 */
	String errStr;

	WebView webView;
	private ProgressBar prgBar;// 加载进度条

	private String specId;// 终端规格ID
	private String productId;// 产品ID
	private String industryCode;
	private String terminalId;
	private String url = "";

	private QuatetixWebView webViewQuatetix;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_browser);
		// Must run after setContentView, because its findViewById calls need the inflated layout
		// or they return null.
		initMenu();
		myText = (TextView) findViewById(R.id.TextViewUserName);
		myText.setText(ConfigInfo.getMainTitle());

		btn_mybookshelf = (ImageButton) findViewById(R.id.ImageButtonMyBookshelf);

		btn_mysubscrition = (ImageButton) findViewById(R.id.ImageButtonMySubscription);

		btn_aboutus = (ImageButton) findViewById(R.id.ImageButtonAboutUs);
		specId = ConfigInfo.getTerminalSpecID();
		terminalId = ConfigInfo.getTerminalID();
		industryCode = ConfigInfo.getIndustryCode();
		
		Intent intent= getIntent();
		System.out.println(intent==null);
		String isShowArtical = intent.getStringExtra("flag");
		// Only the exact string "1" takes the Intent's url extra, which is null if that extra is
		// absent; any other flag, or none, falls back to the portal page built from the spec and
		// industry code.
		if (isShowArtical!=null && isShowArtical.equals("1")) {
			this.url = intent.getStringExtra("url");
		} else {
			url = "http://www.portal.example:7001/web/indexDesk.jsp?TerminalSpec="
					+ specId + "&industryCode=" + industryCode;
			
			System.out.println("the url is : "+url);
		}

		webView = (WebView) findViewById(R.id.NewsItemTitle); 
		prgBar = (ProgressBar) findViewById(R.id.NewsItemTime);
		
		webViewQuatetix = new QuatetixWebView(this,webView,prgBar,url);
		DisplayMetrics dm = new DisplayMetrics();
		WebBrowser.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Exact match on density buckets: a 240 dpi screen (DENSITY_HIGH) gets FAR, 160 dpi gets
		// MEDIUM, and every other density, lower or higher, falls to CLOSE.
		if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			webViewQuatetix.getBrowser().getSettings().setDefaultZoom(ZoomDensity.FAR);
		} else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			webViewQuatetix.getBrowser().getSettings().setDefaultZoom(ZoomDensity.MEDIUM);
		} else {
			webViewQuatetix.getBrowser().getSettings().setDefaultZoom(ZoomDensity.CLOSE);
		}
		if (webViewQuatetix.isNavigateSuccess()==false) {
			System.out.println("-------------生成webview失败----------------");
			switch (webViewQuatetix.getErrCode()) {
				case -1:
					errStr = "加载URL失败";
					break;
				case -2:
					errStr = "初始化终端失败,可能是系统时间设置错误";
					break;
				case -3:
					errStr = "用户证书不存在";
					break;
				case -4:
					errStr = "平台证书不存在";
					break;
				case -5:
					errStr = "配置文件不存在";
					break;
				default:
					break;
			}
			System.out.println("the errStr of the webview is : "+errStr);
			// The dialog text is the same generic network message for every error code; the button
			// only dismisses it and the activity stays open.
			new AlertDialog.Builder(this)
					.setTitle("提醒")
					.setMessage("网络异常，请检查网络后重试...")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.show();

		}

	}

	/**
	 * 初始化菜单
	 */
	private void initMenu() {

		btn_mybookshelf = (ImageButton) findViewById(R.id.ImageButtonMyBookshelf);

		btn_mysubscrition = (ImageButton) findViewById(R.id.ImageButtonMySubscription);

		btn_aboutus = (ImageButton) findViewById(R.id.ImageButtonAboutUs);

		btn_latestNews = (ImageButton) findViewById(R.id.ImageButtonLatestNews);

		btn_latestNews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WebBrowser.this, HomeActivity.class);
				// With CLEAR_TOP and SINGLE_TOP together, an existing HomeActivity in the task is
				// kept and receives the intent through onNewIntent, while activities above it are
				// finished.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		btn_mybookshelf.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// 我的书架
				Intent intent = new Intent(WebBrowser.this, Main.class);
				// Brings an existing Main instance to the front of the task instead of starting a
				// second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		btn_aboutus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 关于我们
				Intent intent = new Intent(WebBrowser.this, AboutUs.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);

			}
		});

		// This overwrites the url field and loads the portal page into the same webView through a
		// new QuatetixWebView. It repeats the zoom choice made in onCreate.
		btn_mysubscrition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 我的订阅
				url = "http://www.portal.example:7001/web/indexDesk.jsp?TerminalSpec="
						+ specId + "&industryCode=" + industryCode;
				// Kept only as a local; the webViewQuatetix field still refers to the object made
				// in onCreate.
				QuatetixWebView subscriptionWebView = new QuatetixWebView(
						WebBrowser.this, webView, prgBar, url);
				DisplayMetrics dm = new DisplayMetrics();
				WebBrowser.this.getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
					subscriptionWebView.getBrowser().getSettings()
							.setDefaultZoom(ZoomDensity.FAR);
				} else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
					subscriptionWebView.getBrowser().getSettings()
							.setDefaultZoom(ZoomDensity.MEDIUM);
				} else {
					subscriptionWebView.getBrowser().getSettings()
							.setDefaultZoom(ZoomDensity.CLOSE);
				}

			}
		});
	}

	protected void onDestroy() {
		System.out.println("[webbrowser: ]------>on destroy");	
		// The WebView is destroyed before the superclass call, so nothing may touch webView after
		// this point.
		webView.destroy();
		super.onDestroy();
		System.out.println("[webbrowser: ]------>on destroy");
	}
}
