// Stand-in for the maker's dialog helper (com.kryptanium.util): dismisses a dialog that may already be gone.
package com.kryptanium.util;

import android.app.Dialog;

public final class DialogUtils {

	private DialogUtils() {
	}

	public static void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
