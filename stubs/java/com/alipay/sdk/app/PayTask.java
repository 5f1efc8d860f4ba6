// Stand-in for Alipay's payment SDK (a billing service): nothing is paid; it answers "cancelled" unless a test's own call set paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** Set only by a test. */
	public static boolean paid;

	public PayTask(Activity activity) {
	}

	/**
	 * Returns at once; Alipay's call blocks its thread until the user ends the payment.
	 */
	public String pay(String orderInfo, boolean showPayLoading) {
		return paid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
				: "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
