package org.xwalk.core;

import android.webkit.JsResult;

/**
 * Stand-in for Crosswalk's answer to a page dialog (Crosswalk is not to be had here): confirms or
 * cancels the WebView's JsResult.
 */
public class XWalkJavascriptResult {
	private final JsResult mResult;

	XWalkJavascriptResult(JsResult result) {
		mResult = result;
	}

	public void confirm() {
		mResult.confirm();
	}

	public void cancel() {
		mResult.cancel();
	}
}
