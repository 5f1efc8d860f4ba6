// Stand-in for IPayNow's QQ wallet payment SDK (a billing service): nothing is paid; it answers "cancelled" unless a test's own call set paid.
package com.ipaynow.qqpay.plugin.api;

import android.app.Activity;
import android.app.Dialog;

import com.ipaynow.plugin.PayResults;

public class QQpayPlugin {
	/** Set only by a test. */
	public static boolean paid;

	private static QQpayPlugin sInstance;

	private Activity resultActivity;
	private Dialog loading;

	public static synchronized QQpayPlugin getInstance() {
		if (sInstance == null) {
			sInstance = new QQpayPlugin();
		}
		return sInstance;
	}

	public void init(Activity activity) {
		resultActivity = activity;
	}

	public void setPayLoading(Dialog loading) {
		this.loading = loading;
	}

	public void setShowConfirmDialog(boolean show) {
	}

	public void setCallResultActivity(Activity activity) {
		resultActivity = activity;
	}

	public void pay(String data) {
		PayResults.deliver(resultActivity, loading, paid);
	}
}
