/*
 * Base for requests to the channel's server. Subclasses fill mParams in their constructors and
 * name a path; request then makes one blocking POST and keeps the answer's data field in mData. It
 * returns 200 on success, the HTTP status for any other HTTP reply, the JSON code for a nonzero
 * code, and -1 for any exception. Because it blocks on the network, it belongs on a background
 * thread; on the main thread the platform throws and request returns -1.
 */
package com.priravan.sdk.middle.protocol;

import android.content.Context;
import android.content.pm.PackageManager;

import com.priravan.sdk.middle.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request to the channel's server: form fields posted to the URL in the manifest's
 * CHANNEL_SERVER_URL meta-data plus a path. {@link #request()} answers 200 when the server took
 * the request, and keeps the answer's "data".
 */
public abstract class BaseProtocol {
	protected final Context mContext;
	/**
	 * Insertion order is kept, so fields are posted in the order the subclasses put them.
	 */
	protected final Map<String, String> mParams = new LinkedHashMap<String, String>();
	/**
	 * Null until a successful request sets it; a later failed request leaves the earlier value in
	 * place.
	 */
	protected Object mData;

	protected BaseProtocol(Context context) {
		// The application context is kept, so a request does not hold on to an Activity.
		mContext = context.getApplicationContext();
	}

	protected abstract String getPath();

	public int request() {
		try {
			// Missing meta-data ends in an exception, and so in -1.
			String base = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("CHANNEL_SERVER_URL");
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Null values are sent as empty strings, so a null md5 is posted as "md5="; keys
				// are not encoded.
				body.append(e.getKey()).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			// The path is appended as is, so the base URL must end with '/' for the two to join.
			HttpURLConnection conn = (HttpURLConnection) new URL(base + getPath()).openConnection();
			// 10 s to connect and 20 s to read; a timeout ends in -1.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200) {
				return conn.getResponseCode();
			}
			JSONObject json = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
			// A missing code counts as -1; only 0 means success.
			int code = json.optInt("code", -1);
			if (code != 0) {
				return code;
			}
			mData = json.opt("data");
			// Success is reported as 200, the same value as an HTTP OK, so callers test one value.
			return 200;
		} catch (Exception e) {
			LogUtils.e(e);
			return -1;
		}
	}

	public static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Stops at end of stream, or on a read of 0 bytes; the input stream is closed here, not by
		// the caller.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
