/*
 * Shows a web page in a WebView inside the fragment's main layout, with a thin bar tracking load
 * progress. setUrl must be called before onCreate, because onCreate builds the view and loads the
 * stored URL at once. The host can route the back key to isCanGoback to step back through the page
 * history first.
 */
package com.norrefen.reporter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.util.ColorProgressBar;

/**
 * 不良记录页：网页展示
 */
public class BadRecordFragment extends BaseFragment {

	private String mUrl;
	private WebView mWebView;

	public void setUrl(String url) {
		mUrl = url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mMainLayout is built here rather than in a view callback, so the page starts loading as
		// soon as the fragment is created.
		mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.webview, null);
		final ColorProgressBar progressBar = (ColorProgressBar) mMainLayout.findViewById(R.id.progressbar);
		mWebView = (WebView) mMainLayout.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The bar is hidden once a page finishes loading.
				progressBar.setVisibility(View.GONE);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}
		});
		mWebView.loadUrl(mUrl);
	}

	/**
	 * 网页能后退则后退并返回true，否则返回false
	 */
	public boolean isCanGoback() {
		if (mWebView != null && mWebView.canGoBack()) {
			// This moves the page back as a side effect, so the caller should leave the screen
			// only when it returns false.
			mWebView.goBack();
			return true;
		}
		return false;
	}
}
