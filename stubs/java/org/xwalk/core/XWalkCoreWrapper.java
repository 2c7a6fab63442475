package org.xwalk.core;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Crosswalk's core loader (Crosswalk is not to be had here). Attaching checks that
 * XWalkLauncher installed libxwalkcore.so; there is no engine to dock into.
 */
public class XWalkCoreWrapper {
	public static void attachXWalkCore(Context context) {
		File library = new File(context.getDir("xwalkcore", Context.MODE_PRIVATE), "libxwalkcore.so");
		if (!library.isFile()) {
			throw new IllegalStateException("libxwalkcore.so is not installed in " + library.getParent());
		}
	}

	public static void dockXWalkCore() {
	}
}
