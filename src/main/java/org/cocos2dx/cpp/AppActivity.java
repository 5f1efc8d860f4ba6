package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.selrora.pet.ElmeTiaSdkDelegate;
import com.selrora.pet.PetSdk;

/**
 * The game's launcher activity in its shortest form: the engine (GL view, native library,
 * scenes) is left out; it starts the SDKs and hands its lifecycle on to them.
 */
public class AppActivity extends Activity {
	/**
	 * Set on every onCreate and never cleared, so it holds the last activity created.
	 */
	private static AppActivity sInstance;

	public static AppActivity getInstance() {
		return sInstance;
	}

	private PetSdk sdk() {
		// The manifest's application class must be PetSdk, or every lifecycle call throws
		// ClassCastException.
		return (PetSdk) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(new FrameLayout(this));
		sdk().initSdk();
		try {
			// the community's game id and key, as the C++ game passes them
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Without meta-data in the manifest, metaData is null and this throws; a missing key
			// passes null to init.
			ElmeTiaSdkDelegate.init(meta.getString("ELMETIA_GAME_ID"), meta.getString("ELMETIA_GAME_KEY"));
		} catch (PackageManager.NameNotFoundException e) {
			// The package's own name is always installed, so this is not expected.
			throw new IllegalStateException(e);
		}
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
		// The community SDK gets only resume and pause, not start and stop.
		ElmeTiaSdkDelegate.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sdk().onPause();
		ElmeTiaSdkDelegate.onPause();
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

	/** The answer to a runtime permission the community asked for. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		com.elmetia.tools.CommonUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
