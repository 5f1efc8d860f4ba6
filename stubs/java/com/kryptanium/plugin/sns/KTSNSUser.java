// Stand-in for the maker's SNS user (com.kryptanium.plugin.sns): who a social network says the signed-in user is.
package com.kryptanium.plugin.sns;

public class KTSNSUser {
	private final String snsType;
	private final String userId;
	private final String nickname;
	private final String city;
	private final int gender;
	private final String avatarUrl;

	public KTSNSUser(String snsType, String userId, String nickname, String city, int gender, String avatarUrl) {
		this.snsType = snsType;
		this.userId = userId;
		this.nickname = nickname;
		this.city = city;
		this.gender = gender;
		this.avatarUrl = avatarUrl;
	}

	public String getSnsType() {
		return snsType;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getCity() {
		return city;
	}

	public int getGender() {
		return gender;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/** The stand-in network keeps one size of avatar. */
	public String getLargeAvatarUrl() {
		return avatarUrl;
	}
}
