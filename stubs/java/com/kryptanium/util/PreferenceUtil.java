// Stand-in for the maker's preferences helper (com.kryptanium.util): the SDK's own SharedPreferences file.
package com.kryptanium.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {
	private PreferenceUtil() {
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("kryptanium", Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	public static boolean commit(SharedPreferences.Editor editor) {
		return editor.commit();
	}

	public static boolean putString(Context context, String key, String value) {
		return commit(getEditor(context).putString(key, value));
	}

	public static boolean putBoolean(Context context, String key, boolean value) {
		return commit(getEditor(context).putBoolean(key, value));
	}

	public static boolean remove(Context context, String key) {
		return commit(getEditor(context).remove(key));
	}
}
