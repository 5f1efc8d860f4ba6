package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.selrora.pet.PetSdk;

/**
 * The game's launcher activity in its shortest form: the engine (GL view, native library,
 * scenes) is left out; it starts the SDKs and hands its lifecycle on to them.
 */
public class AppActivity extends Activity {
	private static AppActivity sInstance;

	public static AppActivity getInstance() {
		return sInstance;
	}

	private PetSdk sdk() {
		return (PetSdk) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(new FrameLayout(this));
		sdk().initSdk();
	}

	@Override
	protected void onStart() {
		super.onStart();
		sdk().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sdk().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sdk().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		sdk().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sdk().onDestory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		sdk().onNewIntent(intent);
	}
}
