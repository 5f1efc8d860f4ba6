// Stand-in for IPayNow's WeChat payment SDK (a billing service): nothing is paid; it answers "cancelled" unless a test's own call set paid.
package com.ipaynow.wechatpay.plugin.api;

import android.app.Activity;
import android.app.Dialog;

import com.ipaynow.plugin.PayResults;

public class WechatPayPlugin {
	/** Set only by a test. */
	public static boolean paid;

	private Activity resultActivity;
	private Dialog dialog;

	public WechatPayPlugin init(Activity activity) {
		resultActivity = activity;
		return this;
	}

	public WechatPayPlugin setCustomDialog(Dialog dialog) {
		this.dialog = dialog;
		return this;
	}

	public WechatPayPlugin setCallResultActivity(Activity activity) {
		resultActivity = activity;
		return this;
	}

	public WechatPayPlugin setShowConfirmDialog(boolean show) {
		return this;
	}

	public void pay(String data) {
		if (dialog != null) {
			dialog.show();
		}
		PayResults.deliver(resultActivity, dialog, paid);
	}
}
