package org.xwalk.core;

import android.webkit.WebSettings;

/**
 * Stand-in for Crosswalk's view settings (Crosswalk is not to be had here): sets the WebSettings of
 * the WebView inside XWalkView.
 */
public class XWalkSettings {
	private final WebSettings mSettings;

	XWalkSettings(WebSettings settings) {
		mSettings = settings;
	}

	public void setCacheMode(int mode) { mSettings.setCacheMode(mode); }

	public void setAllowFileAccess(boolean allow) { mSettings.setAllowFileAccess(allow); }

	public void setAllowFileAccessFromFileURLs(boolean allow) { mSettings.setAllowFileAccessFromFileURLs(allow); }

	public void setMediaPlaybackRequiresUserGesture(boolean require) { mSettings.setMediaPlaybackRequiresUserGesture(require); }

	public void setSupportZoom(boolean support) { mSettings.setSupportZoom(support); }

	public void setJavaScriptEnabled(boolean flag) { mSettings.setJavaScriptEnabled(flag); }

	public void setDomStorageEnabled(boolean flag) { mSettings.setDomStorageEnabled(flag); }
}
