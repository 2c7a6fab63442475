package org.xwalk.core;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Stand-in for Crosswalk's web view (Crosswalk is not to be had here): a FrameLayout that holds an
 * android.webkit.WebView and hands it the work.
 */
public class XWalkView extends FrameLayout {
	private final WebView mWebView;

	public XWalkView(Context context) {
		super(context);
		mWebView = new WebView(context);
		addView(mWebView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public XWalkSettings getSettings() {
		return new XWalkSettings(mWebView.getSettings());
	}

	public void setUIClient(final XWalkUIClient client) {
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return client.onJsAlert(XWalkView.this, url, message, new XWalkJavascriptResult(result));
			}
		});
	}

	public void addJavascriptInterface(Object object, String name) {
		// When the app targets API 17 or later, WebView exposes only methods marked
		// android.webkit.JavascriptInterface, not ones bearing Crosswalk's mark.
		mWebView.addJavascriptInterface(object, name);
	}

	/** Only loading by URL is used: content is null. */
	public void load(String url, String content) {
		mWebView.loadUrl(url);
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
