/*
 * Robolectric tests for the channel SDK running inside the game. Each test launches through Device
 * and checks the login screen, the floating icon the plugin keeps in its "pop" field, the callback
 * text written to out, the exit codes in exits, and the logs and reports collected by
 * ChannelService. The helpers plugin(), screen(), click(), editText(), launchAndLogin() and
 * launchWithTheValidityCheck() come from ChannelTestBase.
 */
package com.priravan.sdk.middle.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.priravan.sdk.middle.protocol.BaseProtocol;
import com.priravan.sdk.middle.util.MD5;
import com.selrora.pet.PetSdk;
import com.selrora.pet.host.ChannelService;
import com.selrora.pet.host.Device;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ChannelSdkTest extends ChannelTestBase {

	/**
	 * Reads the plugin's private "pop" field by reflection on each call, so it returns whatever
	 * view the plugin holds now.
	 */
	private static View pop() throws Exception {
		Field field = plugin().getClass().getDeclaredField("pop");
		field.setAccessible(true);
		return (View) field.get(plugin());
	}

	@Test
	public void startShowsLoginScreenAndFloatingIcon() throws Exception {
		Device.launch();
		assertTrue(Device.top() instanceof AgencyActivity);
		assertTrue(screen().contains("账号登录"));
		// The icon must be attached and built on the game activity's context, not the login
		// screen's.
		assertTrue(pop().getParent() != null && pop().getContext() == AppActivity.getInstance());
	}

	@Test
	public void loginReportsTheTypedAccountAndRefusesAnEmptyOne() throws Exception {
		Device.launch();
		click("登录");
		// An empty account only shows the prompt; no success callback (code: 0) is sent.
		assertTrue(screen().contains("请输入账号"));
		assertFalse(out.toString().contains("code: 0"));
		editText(Device.top().getWindow().getDecorView()).setText("alice");
		click("登录");
		assertTrue(Device.top() instanceof AppActivity);
		assertTrue(out.toString().contains("code: 0, result: {\"code\":200,\"loginName\":\"alice\"}"));
		assertTrue(out.toString().contains("=======登录成功"));
		assertEquals(View.VISIBLE, pop().getVisibility());
	}

	@Test
	public void logoutFromTheFloatingIconAsksForLoginAgain() throws Exception {
		launchAndLogin("alice");
		// The icon opens a confirm dialog; its positive button logs out, sends code: 1 and brings
		// the login screen back.
		pop().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle();
		assertTrue(out.toString().contains("code: 1"));
		assertTrue(Device.top() instanceof AgencyActivity);
		assertTrue(screen().contains("账号登录"));
	}

	@Test
	public void exitConfirmedFinishesTheGameAndExits() throws Exception {
		launchAndLogin("alice");
		Activity game = Device.top();
		((PetSdk) game.getApplication()).exit();
		Device.settle();
		assertTrue(screen().contains("确定退出游戏吗？"));
		// The exit click may throw SecurityException, which the test lets pass; exit code 0 must
		// still be recorded once and the game must finish.
		try {
			click("退出");
		} catch (SecurityException expected) {
		}
		assertEquals(Arrays.asList(0), exits);
		assertTrue(game.isFinishing());
	}

	@Test
	public void lifecycleHidesShowsAndRemovesTheFloatingIcon() throws Exception {
		launchAndLogin("alice");
		// Pausing the bottom activity hides the icon, resuming shows it, and destroying detaches
		// it.
		Device.stack.get(0).pause();
		Device.settle();
		assertEquals(View.GONE, pop().getVisibility());
		Device.stack.get(0).resume();
		Device.settle();
		assertEquals(View.VISIBLE, pop().getVisibility());
		Device.stack.get(0).destroy();
		Device.settle();
		assertNull(pop().getParent());
	}

	/**
	 * Sets the active network to the given state and type, then broadcasts the connectivity change
	 * so receivers see it.
	 */
	private static void connect(NetworkInfo.State state, int type) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(null, type, 0, true, state));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Device.settle();
	}

	@Test
	public void broadcastsReachThePlugin() throws Exception {
		Device.launch();
		Context app = RuntimeEnvironment.getApplication();
		// Cleared after launch, so the list holds only what the broadcasts below cause.
		plugin().events.clear();
		connect(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_WIFI);
		connect(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI);
		connect(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
		Device.settle();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		Device.settle();
		app.sendBroadcast(new Intent("com.usercenter.sdk.action.DELETE_SINGLE_INTENT_CLICK")
				.setPackage(app.getPackageName()).putExtra("notification_id", 7));
		Device.settle();
		// Order matters: disconnected Wi-Fi pauses downloads; Wi-Fi again resumes them and starts
		// push; mobile data pauses them and starts push; a package removed while replacing is
		// reported with true and then added back with true.
		assertEquals(Arrays.asList("pauseAllDownload", "resumeAllDownload", "startPush", "pauseAllDownload",
				"startPush", "onPackageAdded com.other false", "onPackageRemove com.other true",
				"onPackageAdded com.other true", "onCancelNotiId 7"), plugin().events);
	}

	@Test
	public void crashLogIsSentOnTheNextStartAndDeleted() throws Exception {
		AnzhiSDKExceptionHandler handler = (AnzhiSDKExceptionHandler) Thread.getDefaultUncaughtExceptionHandler();
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(handler.getExceptionLog().contains("IllegalStateException: boom"));
		// Only entries added after this point count, since the list is shared.
		int before = ChannelService.exceptionLogs.size();
		Device.launch();
		// The next start sends the stored log and then clears it.
		assertTrue(ChannelService.exceptionLogs.get(before).contains("IllegalStateException: boom"));
		assertNull(handler.getExceptionLog());
	}

	@Test
	public void forcedPluginUpdateAsksForRestartAndExits() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final byte[] archive = BaseProtocol.readAll(app.getAssets().open("azuc_usercenter"));
		// An anonymous protocol call whose initializer fills mParams, publishing the bundled
		// archive as version 2 with force set.
		assertEquals(200, new BaseProtocol(app) {
			{
				mParams.put("versionCode", "2");
				mParams.put("force", "true");
				mParams.put("archive", Base64.encodeToString(archive, Base64.NO_WRAP));
			}

			@Override
			protected String getPath() {
				return "plugin/publish";
			}
		}.request());
		Device.launch();
		// Settles at most 40 times, stopping once an exit is recorded.
		for (int i = 0; i < 40 && exits.isEmpty(); i++) {
			Device.settle();
		}
		assertEquals("游戏用户中心更新完毕，请重新启动该游戏", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(0), exits);
		assertTrue(out.toString().contains("code: 4, result: {\"killSelf\":true}"));
		// The installed plugin file's MD5 must equal the one the server recorded for the publish.
		assertEquals(ChannelService.published.getString("md5"),
				MD5.encodeToString(new File(AnzhiSDK.getInstance().mPluginMgr.getPluginPath(AnzhiSDK.PLUGIN_PKG_NAME))));
	}

	@Test
	public void invalidPluginIsRefusedAndReported() throws Exception {
		launchWithTheValidityCheck();
		Activity host = plugin().getActivity();
		AnzhiSDK.getInstance().login(AppActivity.getInstance());
		Device.settle();
		assertTrue(Device.top() instanceof AppActivity);
		assertEquals("您所用的支付插件不合法！！", ShadowToast.getTextOfLatestToast());
		// The refused screen is not handed to the plugin.
		assertSame(host, plugin().getActivity());
		// The refusal is reported with state=-2 and the plugin file is deleted.
		assertTrue(ChannelService.pluginReports.toString().contains("state=-2"));
		assertFalse(new File(AnzhiSDK.getInstance().mPluginMgr.getPluginPath(AnzhiSDK.PLUGIN_PKG_NAME)).exists());
	}
}
