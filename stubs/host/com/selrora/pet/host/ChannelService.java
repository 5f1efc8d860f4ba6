// Stand-in for the channel's server: plugin validity (always refused: a licence-type check), plugin updates, crash logs, plugin reports.
package com.selrora.pet.host;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class ChannelService {
	/** Crash logs and plugin state reports the server was sent, in order. */
	public static final List<String> exceptionLogs = new CopyOnWriteArrayList<>();
	public static final List<String> pluginReports = new CopyOnWriteArrayList<>();

	/** The newest plugin the channel published, or null. */
	public static JSONObject published;

	private ChannelService() {
	}

	static void register() {
		StandInServer.register("channel/plugin/check_valid", request -> {
			pluginReports.add("check_valid md5=" + request.require("md5"));
			return new JSONObject().put("valid", false);
		});
		StandInServer.register("channel/exception/submit", request -> {
			exceptionLogs.add(request.require("log"));
			return null;
		});
		StandInServer.register("channel/plugin/check_state", request -> {
			pluginReports.add("state=" + request.field("state") + " localMd5=" + request.field("localMd5"));
			return null;
		});
		StandInServer.register("channel/plugin/publish", request -> {
			byte[] archive = Base64.getDecoder().decode(request.require("archive"));
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(archive)));
			published = new JSONObject()
					.put("versionCode", Integer.parseInt(request.require("versionCode")))
					.put("force", Boolean.parseBoolean(request.field("force")))
					.put("md5", md5)
					.put("url", StandInServer.storeFile(archive, "plugin.apk"));
			return published;
		});
		StandInServer.register("channel/plugin/update", request -> {
			int local = Integer.parseInt(request.require("versionCode"));
			return published != null && published.optInt("versionCode") > local ? published : null;
		});
	}
}
