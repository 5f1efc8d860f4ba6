package com.priravan.sdk.middle.manage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.priravan.usercenter.plugin.UserCenterPlugin;
import com.selrora.pet.host.ChannelService;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.NativeCallBacks;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts each test as a fresh process would, with the server stand-in up and System.exit trapped. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTestBase {
	/**
	 * The exit codes passed to System.exit, in order. The list is thread-safe because checkExit
	 * runs on whichever thread calls System.exit.
	 */
	static final List<Integer> exits = new CopyOnWriteArrayList<Integer>();
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream systemOut;

	@BeforeClass
	public static void trapExit() {
		// This replaces the security manager for the whole test class. checkPermission allows
		// everything, so only exit is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				// Throwing turns System.exit into an exception in its caller, so the JVM running
				// the tests keeps going. The status is recorded first.
				throw new SecurityException("exit " + status);
			}
		});
	}

	@AfterClass
	public static void releaseExit() {
		// Removing the trap keeps later test classes from running with System.exit blocked.
		System.setSecurityManager(null);
	}

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// Clearing these static fields keeps SDK and receiver state from one test carrying over
		// into the next.
		for (Field field : new Field[] { AnzhiSDK.class.getDeclaredField("sInstance"),
				AnzhiReceiver.class.getDeclaredField("sConnected") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		// Tests begin behind the plugin validity check, a licence check whose server always
		// refuses: the SDK's own debug switch skips it. Only the test of that check leaves it off.
		AnzhiSDK.isDebugable = true;
		NativeCallBacks.calls.clear();
		exits.clear();
		systemOut = System.out;
		// Autoflush puts each printed line into out at once, so a test can read it without
		// flushing.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() {
		System.setOut(systemOut);
		// published is static, so it would otherwise keep one test's plugin for the next.
		ChannelService.published = null;
	}

	static UserCenterPlugin plugin() {
		return (UserCenterPlugin) AnzhiSDK.getInstance().mPluginMgr.getPluginInstance(AnzhiSDK.PLUGIN_PKG_NAME);
	}

	static List<String> screen() {
		return Device.texts(Device.top().getWindow().getDecorView());
	}

	static void click(String text) throws Exception {
		Device.find(Device.top().getWindow().getDecorView(), text).performClick();
		Device.settle();
	}

	/** Launches the game and logs in on the plugin's login screen. */
	static void launchAndLogin(String account) throws Exception {
		Device.launch();
		// The first EditText in the view tree is taken as the account field.
		editText(Device.top().getWindow().getDecorView()).setText(account);
		click("登录");
	}

	/** Launches with the plugin validity check in force and waits until its server refused the plugin. */
	static void launchWithTheValidityCheck() throws Exception {
		AnzhiSDK.isDebugable = false;
		Device.launch();
		// This waits for at most 40 settles and then goes on even if the plugin was never refused.
		for (int i = 0; i < 40 && !AnzhiSDK.getInstance().isPluginInValid(); i++) {
			Device.settle();
		}
		// The login screen may have opened before the server answered: the user leaves it.
		if (Device.top() instanceof AgencyActivity) {
			// Going back from the login screen returns to the game activity.
			Device.top().onBackPressed();
			Device.settle();
		}
	}

	/**
	 * Depth-first search in child order; the result is null when the tree holds no EditText.
	 */
	static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
