// Stand-in for the maker's keyboard helper (com.kryptanium.util): shows and hides the soft keyboard through the InputMethodManager.
package com.kryptanium.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

	private KeyboardUtils() {
	}

	public static void hideKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Shows the keyboard for the focused view of the activity. */
	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
		if (focus != null) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}
}
