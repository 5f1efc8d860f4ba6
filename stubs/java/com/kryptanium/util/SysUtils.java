// Stand-in for the maker's system helper (com.kryptanium.util): sizes in dp, the app's name, the network, storage and language.
package com.kryptanium.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.util.Locale;

public final class SysUtils {

	private SysUtils() {
	}

	public static int dip2px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int px2dip(Context context, float px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static String getAppName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** "wifi", "mobile", another network's type name, or "none". */
	public static String getConnectionType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "mobile";
		}
		return info.getTypeName().toLowerCase(Locale.US);
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** Spelled as the maker spelled it. */
	public static boolean isExternalStorageAvailabe(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The language as iOS names it: "zh-Hans", "zh-Hant", or the language code. */
	public static String iOSStyleLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if ("zh".equals(language)) {
			String country = locale.getCountry();
			return "TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? "zh-Hant" : "zh-Hans";
		}
		return language;
	}
}
