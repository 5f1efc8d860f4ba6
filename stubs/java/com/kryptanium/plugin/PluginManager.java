// Stand-in for the maker's plugin registry (com.kryptanium.plugin): the plugins installed, by name; the SNS stand-in installs one per platform signed in to.
package com.kryptanium.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
	private static final Map<String, Object> PLUGINS = new ConcurrentHashMap<String, Object>();

	private PluginManager() {
	}

	public static Object getPlugin(String name) {
		return name == null ? null : PLUGINS.get(name);
	}

	public static java.util.Collection<Object> getPlugins() {
		return PLUGINS.values();
	}

	public static void install(String name, Object plugin) {
		PLUGINS.put(name, plugin);
	}
}
