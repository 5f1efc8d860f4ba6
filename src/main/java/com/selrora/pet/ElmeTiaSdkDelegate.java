/*
 * Forwards start-up and the pause and resume events to the imported SDK, always passing the
 * current AppActivity, and switches the SDK's notifications off before starting it.
 */
package com.selrora.pet;

import com.elmetia.open.ElmeTia;

import org.cocos2dx.cpp.AppActivity;

public class ElmeTiaSdkDelegate {
	public static void init(String gameID, String gameKey){
		ElmeTia.setNotificationEnabled(false);
        ElmeTia.startWithAppKey(AppActivity.getInstance(), gameID, gameKey);
	}
	public static void onPause(){
		 ElmeTia.onPause(AppActivity.getInstance());
	}
	public static void onResume(){
		ElmeTia.onResume(AppActivity.getInstance());
	}

}
