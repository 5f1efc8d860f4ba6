// Stand-in for the maker's plugin runner (com.kryptanium.plugin): runs a named action (a public method without arguments) of an installed plugin.
package com.kryptanium.plugin;

import android.content.Context;

public final class KTPluginExecutor {
	private KTPluginExecutor() {
	}

	/** How a plugin's action ended, told on the main thread. */
	public static class CallbackAdapter {
		public void onExecutionSuccess(Object result) {
		}

		public void onExecutionFailure(KTPluginError error) {
		}
	}

	public static void execute(Context context, String plugin, String action, Object params,
			CallbackAdapter callback) {
		Object target = PluginManager.getPlugin(plugin);
		try {
			Object result = target.getClass().getMethod(action).invoke(target);
			if (callback != null) {
				callback.onExecutionSuccess(result);
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onExecutionFailure(new KTPluginError(-1, "Plugin action failed", plugin + "." + action
						+ ": " + e, null, null));
			}
		}
	}
}
