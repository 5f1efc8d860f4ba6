/*
 * Handles package installs and removals, connectivity changes and a notification-dismiss action by
 * calling into AnzhiSDK. Each broadcast is handled on its own new thread, and any exception is
 * logged. Losing the connection pauses all downloads. A new connection resumes them on Wi-Fi,
 * pauses them on any other type, then starts PushService. The static sConnected and
 * sConnectingType keep the last handled state across receiver instances, so repeated broadcasts
 * for the same network do nothing.
 */
package com.priravan.sdk.middle.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.priravan.sdk.middle.util.LogUtils;

public class AnzhiReceiver extends BroadcastReceiver {
	/**
	 * Type of the last connection acted on; -2 matches neither a real type nor the -1 used when
	 * there is no network.
	 */
	public static int sConnectingType = -2;

	private String sPrePackageAddAction = "";
	private String sPrePackageRemoveAction = "";

	/**
	 * Null until the first connectivity broadcast is handled, then whether the last handled state
	 * was connected.
	 */
	private static Boolean sConnected;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		new Thread() {
			@Override
			public void run() {
				try {
					String action = intent.getAction();
					Log.i(AnzhiUcenterInner.TAG, "Receive action: " + action);
					if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
						String packageName = getPackageName(intent.getDataString());
						// Only a fresh install calls onPackageAdded here. An update sends REMOVED
						// and ADDED both with EXTRA_REPLACING set; this ADDED one is ignored.
						boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
						if (!replacing) {
							AnzhiSDK.getInstance().onPackageAdded(context, packageName, replacing);
						}
					} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
						String packageName = getPackageName(intent.getDataString());
						boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
						// For an update, the removal is reported and then onPackageAdded is called
						// with replacing true, covering the ignored ADDED broadcast.
						AnzhiSDK.getInstance().onPackageRemove(context, packageName, replacing);
						if (replacing) {
							AnzhiSDK.getInstance().onPackageAdded(context, packageName, replacing);
						}
					} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
						ConnectivityManager connectivityManager = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
						boolean isConnected = netInfo != null && netInfo.isConnected();
						int netType = -1;
						if (netInfo != null) {
							netType = netInfo.getType();
						}
						Log.w(AnzhiUcenterInner.TAG, "Current network changed netType=" + netType);

						// Example: from a connected or unknown state, a disconnect pauses
						// downloads once. A second disconnect fails this test, since sConnected is
						// false, and returns at the next check because isConnected is false.
						if (((sConnected == null || sConnected) && !isConnected)) {
							sConnected = false;
							AnzhiSDK.getInstance().pauseAllDownload(context);
							return;
						}
						// Example: after acting on Wi-Fi (type 1), another Wi-Fi broadcast returns
						// here with no action. A switch to mobile (type 0) differs from
						// sConnectingType, so it passes and pauses downloads.
						if ((sConnected != null &&
								sConnected &&
								sConnectingType == netType) ||
								!isConnected) {
							return;
						}
						sConnected = true;
						sConnectingType = netType;
						if (netType == ConnectivityManager.TYPE_WIFI) {
							AnzhiSDK.getInstance().resumeAllDownload(context);
						} else {
							AnzhiSDK.getInstance().pauseAllDownload(context);
						}
						Intent service = new Intent(context,PushService.class);
						context.startService(service);
					} else if ("com.usercenter.sdk.action.DELETE_SINGLE_INTENT_CLICK".equals(action)) {
						LogUtils.e("com.usercenter.sdk.action.DELETE_SINGLE_INTENT_CLICK");
						// A missing notification_id extra gives -1, which is still passed to
						// cancelNotiId.
						int notiId = intent.getIntExtra("notification_id", -1);
						AnzhiSDK.getInstance().cancelNotiId(notiId);
					}
					
				} catch (Exception e) {
					LogUtils.e(e);
				}
			}
		}.start();
	}

	/**
	 * Strips the "package:" prefix from a package broadcast's data string. Example:
	 * "package:com.demo.app" gives prefixIndex 0 and pos 8, returning "com.demo.app". A non-empty
	 * string without the prefix yields null. Null or empty input, or a string that ends right
	 * after the prefix, is returned unchanged.
	 */
	private String getPackageName(String dataString) throws Exception {
		String packagePrefix = "package:";
		if (!TextUtils.isEmpty(dataString)) {
			int prefixLen = packagePrefix.length();
			int prefixIndex = dataString.indexOf(packagePrefix);
			if (prefixIndex != -1) {
				int pos = prefixLen + prefixIndex;
				if (pos >= prefixLen && pos < dataString.length()) {
					dataString = dataString.substring(pos);
				}
			} else {
				dataString = null;
			}
		}
		return dataString;
	}

}
