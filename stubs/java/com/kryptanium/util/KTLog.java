// Stand-in for the maker's logger (com.kryptanium.util): writes to Android's log.
package com.kryptanium.util;

import android.util.Log;

public final class KTLog {
	private KTLog() {
	}

	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void d(String tag, String message, Throwable error) {
		Log.d(tag, message, error);
	}

	public static void e(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}
}
