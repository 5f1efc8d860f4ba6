/*
 * Posts a crash log with the app's package name and the device model to exception/submit; the
 * result of request is the only answer, as no data is read back.
 */
package com.priravan.sdk.middle.protocol;

import android.content.Context;
import android.os.Build;

/** Sends a crash log to the channel's server. */
public class ExceptionProtocol extends BaseProtocol {

	public ExceptionProtocol(Context context, String log) {
		super(context);
		mParams.put("package", mContext.getPackageName());
		mParams.put("model", Build.MODEL);
		mParams.put("log", log);
	}

	@Override
	protected String getPath() {
		return "exception/submit";
	}
}
