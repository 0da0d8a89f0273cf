package com.garrobex.mobile.android.autoblog360.model;

/**
 * Class to group all the relevant Autoblog360 AOL account related items.
 *
 */
public class Autoblog360AccountData {
	private final String loginId;
	private final String displayName;
	private final int expiresIn;
	private final String refreshToken;
	/**
	 * Static: constructing any instance replaces the token that getAccessToken returns to every
	 * caller.
	 */
	private static String accessToken;

	public Autoblog360AccountData(String accessToken, String loginId,
			String displayName, int expiresIn, String refreshToken) {
		Autoblog360AccountData.accessToken = accessToken;
		this.loginId = loginId;
		this.displayName = displayName;
		this.expiresIn = expiresIn;
		this.refreshToken = refreshToken;
	}

	public static String getAccessToken() {
		return accessToken;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the time after which the accessToken expires.
	 * @return TimeToExpiry
	 */
	public int getExpiresIn() {
		return expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
