/*
 * Posts the jar and plugin version codes, the plugin's MD5 and a caller-supplied time to
 * plugin/check_valid; once request returns 200, getData reads the server's verdict.
 */
package com.priravan.sdk.middle.protocol;

import android.content.Context;

import org.json.JSONObject;

/** Asks the channel's server whether the installed plugin (by version and MD5) is genuine. */
public class CheckValidProtocol extends BaseProtocol {

	public CheckValidProtocol(Context context, int jarVersionCode, int pluginVersionCode,
			String pluginMd5, String time) {
		super(context);
		mParams.put("jarVc", String.valueOf(jarVersionCode));
		mParams.put("pluginVc", String.valueOf(pluginVersionCode));
		mParams.put("md5", pluginMd5);
		mParams.put("time", time);
	}

	@Override
	protected String getPath() {
		return "plugin/check_valid";
	}

	/**
	 * Returns null rather than false when there is no data object or it has no "valid" key, so
	 * callers can tell a missing answer from a negative one.
	 */
	public Boolean getData() {
		return mData instanceof JSONObject && ((JSONObject) mData).has("valid")
				? ((JSONObject) mData).optBoolean("valid") : null;
	}
}
