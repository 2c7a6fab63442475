package org.xwalk.core;

import android.webkit.WebView;

/**
 * Stand-in for Crosswalk's preferences (Crosswalk is not to be had here): remote debugging turns
 * the WebView's web-contents debugging on or off.
 */
public class XWalkPreferences {
	public static final String REMOTE_DEBUGGING = "remote-debugging";

	public static void setValue(String key, boolean enabled) {
		// Other keys are ignored here, whereas Crosswalk stores them.
		if (REMOTE_DEBUGGING.equals(key)) {
			WebView.setWebContentsDebuggingEnabled(enabled);
		}
	}
}
