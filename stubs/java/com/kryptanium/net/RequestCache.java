// Stand-in for the maker's answer cache (com.kryptanium.net): answers kept by key until removed.
package com.kryptanium.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RequestCache {
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

	private RequestCache() {
	}

	public static Object get(String key) {
		return CACHE.get(key);
	}

	public static void put(String key, Object value) {
		CACHE.put(key, value);
	}

	public static void remove(String key) {
		CACHE.remove(key);
	}
}
