package org.xwalk.core;

/**
 * Stand-in for Crosswalk's UI client (Crosswalk is not to be had here). Left alone, it does not
 * handle alerts.
 */
public class XWalkUIClient {
	public XWalkUIClient(XWalkView view) {
	}

	public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
		return false;
	}
}
