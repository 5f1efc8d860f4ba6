package com.priravan.sdk.middle.protocol;

import android.content.Context;

/** Reports the local and the new plugin (version, MD5) and a check or download state. */
public class SubmitPluginCheckStateProtocol extends BaseProtocol {

	/**
	 * Version codes and state go out as decimal strings, the two MD5 values unchanged; this class
	 * gives no meaning to the state numbers.
	 */
	public SubmitPluginCheckStateProtocol(Context context, int jarVersionCode, int localVersionCode,
			String localMd5, int newVersionCode, String newMd5, int state) {
		super(context);
		mParams.put("jarVc", String.valueOf(jarVersionCode));
		mParams.put("localVc", String.valueOf(localVersionCode));
		mParams.put("localMd5", localMd5);
		mParams.put("newVc", String.valueOf(newVersionCode));
		mParams.put("newMd5", newMd5);
		mParams.put("state", String.valueOf(state));
	}

	@Override
	protected String getPath() {
		return "plugin/check_state";
	}
}
