package com.priravan.sdk.middle.manage;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/** Keeps the user centre's push running: each start is handed to the SDK. */
public class PushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so this Handler posts there.
		AnzhiSDK.getInstance().startPush(new Handler());
		// If the process is killed, the service stays down until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
