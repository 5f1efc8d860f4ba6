/*
 * A lazily created singleton that forwards the game's calls to the inner methods of
 * AnzhiUcenterInner. init wraps the key and secret in a CPInfo before handing them on. The
 * activity given to init or addPop is kept, so pause, resume and destroy can hide, show or remove
 * the pop without being passed an activity. Start, stop and new intents go through invoke by
 * method name.
 */
package com.priravan.sdk.middle.manage;

import android.app.Activity;
import android.content.Intent;

/**
 * The game's entry to the user centre: one instance, driving the plugin through
 * {@link AnzhiUcenterInner}.
 */
public class AnzhiSDK extends AnzhiUcenterInner {

	private static AnzhiSDK sInstance;

	private Activity mActivity;

	private AnzhiSDK() {
	}

	/**
	 * Synchronized, so threads that call it at the same time all get one instance.
	 */
	public static synchronized AnzhiSDK getInstance() {
		if (sInstance == null) {
			sInstance = new AnzhiSDK();
		}
		return sInstance;
	}

	public void init(Activity activity, String appKey, String appSecret, GameCallBack callBack) {
		// Kept for the later lifecycle calls; until init or addPop runs, mActivity is null.
		mActivity = activity;
		CPInfo info = new CPInfo();
		info.setAppKey(appKey);
		info.setSecret(appSecret);
		initInner(activity, info, callBack, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public void login(Activity activity) {
		loginInner(activity);
	}

	public void addPop(Activity activity) {
		mActivity = activity;
		addPopInner(activity);
	}

	public void pay(String data, String sign) {
		payInner(data, sign);
	}

	public void exitGame(Activity activity) {
		exitGameInner(activity);
	}

	public void onNewIntentInvoked(Intent intent) {
		// The method name and parameter types pick the target; start and stop pass null for no
		// parameters.
		invoke("onNewIntentInvoked", new Class[] { Intent.class }, new Object[] { intent });
	}

	public void onStartInvoked() {
		invoke("onStartInvoked", null, null);
	}

	public void onPauseInvoked() {
		// Uses the activity stored by the most recent init or addPop.
		setPopVisibleInner(mActivity, false);
	}

	public void onResumeInvoked() {
		setPopVisibleInner(mActivity, true);
	}

	public void onStopInvoked() {
		invoke("onStopInvoked", null, null);
	}

	public void onDestoryInvoked() {
		removePopInner(mActivity);
	}
}
