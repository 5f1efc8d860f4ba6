/*
 * Sends the plugin's package, version and MD5 to the plugin/update path and reads the answer into
 * an UpdateInfo. It then downloads a newer plugin into a temporary file, which replaces the plugin
 * file only when its MD5 matches. checkPluginUpdate does the whole exchange, and getUpdateInfo
 * reads what it stored.
 */
package com.priravan.sdk.middle.update;

import android.content.Context;

import com.priravan.plugin.loader.PluginManager;
import com.priravan.sdk.middle.net.Connectivity;
import com.priravan.sdk.middle.protocol.BaseProtocol;
import com.priravan.sdk.middle.util.LogUtils;
import com.priravan.sdk.middle.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the channel's server for a newer plugin than the local one and installs it.
 * {@link #checkPluginUpdate()} answers null when the server cannot be asked, 1 when there is
 * nothing newer, 2 when a newer plugin waits for Wi-Fi, and 0 when it was installed.
 */
public class PluginUpdate extends BaseProtocol {

	private final String mPackageName;
	private UpdateInfo mUpdateInfo;

	/**
	 * Missing keys fall back to 0, an empty string and false, so an answer without md5 never
	 * matches a file digest and installs nothing.
	 */
	public static class UpdateInfo {
		public final int versionCode;
		public final String md5;
		public final String url;
		private final boolean forceUpdate;

		UpdateInfo(JSONObject json) {
			versionCode = json.optInt("versionCode");
			md5 = json.optString("md5");
			url = json.optString("url");
			forceUpdate = json.optBoolean("force");
		}

		public boolean isForceUpdate() {
			return forceUpdate;
		}
	}

	public PluginUpdate(Context context, int jarVersionCode, String packageName, int versionCode,
			String md5) {
		super(context);
		mPackageName = packageName;
		mParams.put("jarVc", String.valueOf(jarVersionCode));
		mParams.put("package", packageName);
		mParams.put("versionCode", String.valueOf(versionCode));
		mParams.put("md5", md5);
	}

	@Override
	protected String getPath() {
		return "plugin/update";
	}

	public UpdateInfo getUpdateInfo() {
		return mUpdateInfo;
	}

	public Integer checkPluginUpdate() {
		if (request() != 200) {
			return null;
		}
		if (!(mData instanceof JSONObject)) {
			return 1;
		}
		mUpdateInfo = new UpdateInfo((JSONObject) mData);
		// A forced update downloads on any network; any other waits for Wi-Fi and returns 2 with
		// mUpdateInfo already set.
		if (!mUpdateInfo.isForceUpdate() && !Connectivity.getInstance(mContext).isWifiConnected()) {
			return 2;
		}
		try {
			File target = new File(PluginManager.getInstance(mContext).getPluginPath(mPackageName));
			File temp = new File(target.getPath() + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			out.write(readAll(new URL(mUpdateInfo.url).openStream()));
			out.close();
			// A mismatch, a missing temp file (its MD5 is then null) or a failed rename all drop
			// the temp file and return 1.
			if (!mUpdateInfo.md5.equals(MD5.encodeToString(temp)) || !temp.renameTo(target)) {
				temp.delete();
				return 1;
			}
			return 0;
		} catch (Exception e) {
			LogUtils.e(e);
			return 1;
		}
	}
}
