// Stand-in for the maker's plugin error (com.kryptanium.plugin): why a plugin's action failed.
package com.kryptanium.plugin;

import com.kryptanium.error.KryptaniumError;

import java.util.Map;

public class KTPluginError extends KryptaniumError {
	public KTPluginError(int code, String description, String failureReason, String recoverySuggestion,
			Map<String, Object> context) {
		super(code, description, failureReason, recoverySuggestion);
		this.context = context;
	}
}
