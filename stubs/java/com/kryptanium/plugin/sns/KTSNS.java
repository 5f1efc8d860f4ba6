// Stand-in for the SNS plugins (a sign-in service, com.kryptanium.plugin.sns): a platform answers for the user a test signed in to it, and refuses authorisation otherwise.
package com.kryptanium.plugin.sns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.PluginManager;

public final class KTSNS {
	private KTSNS() {
	}

	/** The plugin of one platform: its signed-in user, and whether the game holds its authorisation. */
	public static final class Platform {
		final KTSNSUser user;
		boolean authorized;

		Platform(KTSNSUser user) {
			this.user = user;
		}

		public void clearAuthorization() {
			authorized = false;
		}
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
