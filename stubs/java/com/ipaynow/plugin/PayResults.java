// Stand-in for the IPayNow payment SDKs: hands a result to the activity that asked for it, as its onActivityResult.
package com.ipaynow.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.lang.reflect.Method;

public class PayResults {
	public static void deliver(final Activity activity, final Dialog loading, final boolean paid) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loading != null) {
					loading.dismiss();
				}
				Intent data = new Intent();
				data.putExtra("respCode", paid ? "00" : "02");
				data.putExtra("respMsg", paid ? "success" : "cancel");
				try {
					Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					method.setAccessible(true);
					method.invoke(activity, 1, Activity.RESULT_OK, data);
				} catch (Exception ignored) {
				}
			}
		});
	}
}
