// Stand-in for the C++ game's side of JNI: records and logs each call the Java side makes to the game.
package org.cocos2dx.cpp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NativeCallBacks {
	public static final List<String> calls = new ArrayList<String>();

	private static synchronized void record(String call) {
		Log.i("NativeCallBacks", call);
		calls.add(call);
	}

	public static void onPaymentFinish(boolean success, String productId, String error) {
		record("onPaymentFinish(" + success + "," + productId + "," + error + ")");
	}

	public static void onSendInfo(String message) {
		record("onSendInfo(" + message + ")");
	}

	public static void onSendBluttoothNames(String names) {
		record("onSendBluttoothNames(" + names + ")");
	}
}
