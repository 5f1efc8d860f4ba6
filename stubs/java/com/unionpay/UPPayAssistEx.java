// Stand-in for the UnionPay payment SDK (a billing service): starts its pay screen, which answers "cancel" unless a test's own call set paid.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId,
			String sysProvider, String orderInfo, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", orderInfo);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, 10);
	}
}
