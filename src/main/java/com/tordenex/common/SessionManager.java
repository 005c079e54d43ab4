/*
 * Singleton that keeps the current access token in memory; a null or empty token counts as logged
 * out. The account id is not stored here but read from ApiUrls on every call.
 */
package com.tordenex.common;

/**
 * Holds the access token of the logged-in user for the web-service requests.
 */
public class SessionManager {

	private static SessionManager instance;
	private String accessToken;

	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean hasAccessToken() {
		return accessToken != null && accessToken.length() > 0;
	}

	public boolean isLoggedIn() {
		return hasAccessToken();
	}

	/** The logged-in user's id. */
	public String getAccountId() {
		return com.tordenex.main.api.ApiUrls.getUserId();
	}
}
