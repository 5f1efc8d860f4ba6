/*
 * Tells whether the active network is connected and of a given type, mobile or Wi-Fi. Each
 * getInstance builds a new wrapper around the application context's ConnectivityManager.
 */
package com.priravan.sdk.middle.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** What network the device is on now. */
public class Connectivity {
	private final ConnectivityManager mManager;

	private Connectivity(Context context) {
		mManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static Connectivity getInstance(Context context) {
		// Not cached: each call makes a new object.
		return new Connectivity(context);
	}

	public boolean isMobileConnected() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	public boolean isWifiConnected() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	private boolean isConnected(int type) {
		NetworkInfo info = mManager.getActiveNetworkInfo();
		// Only the active network is checked, so with no active network, or one not yet connected,
		// both queries return false.
		return info != null && info.isConnected() && info.getType() == type;
	}
}
