// Stand-in for the maker's SNS account (com.kryptanium.plugin.sns): what an authorisation grants.
package com.kryptanium.plugin.sns;

public class KTSNSAccount {
	private final KTSNSUser user;

	public KTSNSAccount(KTSNSUser user) {
		this.user = user;
	}

	public KTSNSUser toSNSUser() {
		return user;
	}
}
