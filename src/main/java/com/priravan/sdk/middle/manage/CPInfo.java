package com.priravan.sdk.middle.manage;

/** The game's credentials with the channel: app key and secret. */
public class CPInfo {
	/**
	 * AnzhiSDK.init stores both values exactly as given.
	 */
	private String appKey;
	private String secret;

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
}
