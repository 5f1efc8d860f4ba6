// Stand-in for the HPay payment SDK (a billing service): nothing is paid; it answers "cancelled" unless a test's own call set the result.
package com.arcsoft.hpay100;

import android.app.Activity;
import android.content.Context;

public class HPaySdkAPI {
	/** Set only by a test: the result of the next payment. */
	public static HPaySdkResult nextResult;

	private static String merchantId;

	public static void setLogDebug(boolean debug) {
	}

	public static void initHPaySdk(Context context, String merid, String appid, String channelid,
			String orientation, String cpName, String kfphone) {
		merchantId = merid;
	}

	public static void startHPaySdk(Activity activity, int codeType, String orderId, String payId,
			int price, String payName, final HPaySdkCallback callback) {
		final HPaySdkResult result = merchantId == null ? new HPaySdkResult(2, false, "not initialised")
				: nextResult != null ? nextResult : new HPaySdkResult(3, false, null);
		nextResult = null;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.payResult(result);
			}
		});
	}
}
