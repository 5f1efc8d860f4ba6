/*
 * Installs AnzhiSDKExceptionHandler as the process-wide handler for uncaught exceptions at
 * startup, unless application meta-data sets ANZHI_DEBUG to true. If the meta-data lookup fails,
 * the error is printed and the handler is still installed.
 */
package com.priravan.sdk.middle.manage;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AnzhiGameApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = packageInfo.applicationInfo.metaData;
			if (bundle != null) {
				Boolean skipHandler = bundle.getBoolean("ANZHI_DEBUG");
				if (skipHandler) {
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Thread.setDefaultUncaughtExceptionHandler(new AnzhiSDKExceptionHandler(this));
	}

}
