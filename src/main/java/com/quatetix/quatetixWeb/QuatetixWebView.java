package com.quatetix.quatetixWeb;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Sets up a portal WebView: JavaScript on, links opened in the same view, load progress shown in
 * the given bar, then loads the url. A url that is not http(s) is not loaded and gives code -1.
 */
public class QuatetixWebView {
	private WebView browser;
	private boolean navigateSuccess = true;
	private int errCode = 0;

	public QuatetixWebView(Activity activity, WebView webView, final ProgressBar prgBar, String url) {
		browser = webView;
		browser.getSettings().setJavaScriptEnabled(true);
		// Setting a plain WebViewClient makes links open inside this view. Without it, links are
		// handed to another app.
		browser.setWebViewClient(new WebViewClient());
		browser.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				prgBar.setProgress(newProgress);
				// The bar stays visible while loading and hides once progress reaches 100.
				prgBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		// This check runs after the clients are set, so the view is set up even when nothing
		// loads. A null, relative or non-http(s) url leaves navigateSuccess false and errCode -1.
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			navigateSuccess = false;
			errCode = -1;
			return;
		}
		browser.loadUrl(url);
	}

	public WebView getBrowser() {
		return browser;
	}

	public boolean isNavigateSuccess() {
		return navigateSuccess;
	}

	public int getErrCode() {
		return errCode;
	}
}
