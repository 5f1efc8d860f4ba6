package com.priravan.sdk.middle.util;

import android.util.Log;

/** The SDK's log: errors are written only while debugging is on. */
public class LogUtils {
	private static String sTag = "LogUtils";
	/**
	 * Off by default, so nothing is logged until setDebugable(true).
	 */
	private static boolean sDebugable = false;

	public static void setTag(String tag) {
		sTag = tag;
	}

	public static void setDebugable(boolean debugable) {
		sDebugable = debugable;
	}

	public static void e(String msg) {
		if (sDebugable) {
			Log.e(sTag, msg);
		}
	}

	public static void e(Throwable e) {
		if (sDebugable) {
			// The message is empty; the stack trace carries the detail.
			Log.e(sTag, "", e);
		}
	}
}
