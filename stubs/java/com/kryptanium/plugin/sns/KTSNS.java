// Stand-in for the SNS plugins (sign-in and sharing, com.kryptanium.plugin.sns): a platform answers for the user a test signed in to it, and refuses authorisation otherwise; it posts statuses for that user and records them.
package com.kryptanium.plugin.sns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class KTSNS {
	private KTSNS() {
	}

	/** The statuses posted, in order, each with its platform under "platform". */
	public static final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** The plugin of one platform: its signed-in user, and whether the game holds its authorisation. */
	public static final class Platform extends KTPlugin {
		final KTSNSUser user;
		boolean authorized;

		Platform(KTSNSUser user) {
			this.user = user;
		}

		public void clearAuthorization() {
			authorized = false;
		}

		/** The platform's name, as the plugin is installed under. */
		public String getName() {
			return user.getSnsType();
		}
	}

	/** The platforms signed in to that can run the action ("postStatus", the one action they share); every platform serves both regions. */
	public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region) {
		ArrayList<KTPlugin> plugins = new ArrayList<KTPlugin>();
		if ("postStatus".equals(action)) {
			for (Object plugin : PluginManager.getPlugins()) {
				if (plugin instanceof Platform) {
					plugins.add((Platform) plugin);
				}
			}
		}
		return plugins;
	}

	/** Posts the status (its fields by name) as the platform's signed-in user, and records it. */
	public static void postStatus(Context context, final String platform, final Map<String, String> status,
			final KTPluginExecutor.CallbackAdapter callback) {
		final Object plugin = PluginManager.getPlugin(platform);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (plugin instanceof Platform) {
				status.put("platform", platform);
				posts.add(status);
				callback.onExecutionSuccess(status);
			} else {
				callback.onExecutionFailure(refused(platform));
			}
		});
	}

	/** Signs the user in to its platform's service, as the user would in the network's own app. */
	public static void signIn(KTSNSUser user) {
		PluginManager.install(user.getSnsType(), new Platform(user));
	}

	public static void authorize(Context context, final String platform, final KTPluginExecutor.CallbackAdapter callback) {
		final Object plugin = PluginManager.getPlugin(platform);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (plugin instanceof Platform) {
				((Platform) plugin).authorized = true;
				callback.onExecutionSuccess(new KTSNSAccount(((Platform) plugin).user));
			} else {
				callback.onExecutionFailure(refused(platform));
			}
		});
	}

	public static void requestUserInfo(Context context, final String platform,
			final KTPluginExecutor.CallbackAdapter callback) {
		final Object plugin = PluginManager.getPlugin(platform);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (plugin instanceof Platform && ((Platform) plugin).authorized) {
				callback.onExecutionSuccess(((Platform) plugin).user);
			} else {
				callback.onExecutionFailure(refused(platform));
			}
		});
	}

	private static KTPluginError refused(String platform) {
		return new KTPluginError(-1, "Authorization refused", "No user is signed in to " + platform,
				"Sign in to " + platform + " first", null);
	}
}
