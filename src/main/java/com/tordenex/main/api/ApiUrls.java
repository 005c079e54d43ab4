/*
 * Holds the service's addresses in static fields, derived whenever setServiceUrl runs. init must
 * run first: until then the getters build on an empty base. The user addresses also include the id
 * stored by setUserId.
 */
package com.tordenex.main.api;

import android.content.Context;
import android.net.Uri;

import co.uk.dynamicreader.R;

/**
 * The web service's addresses. They are built on the service URL, which is the resource setting
 * serviceUrl until a user's own service URL replaces it.
 */
public class ApiUrls {

	public static String apiHost = "";
	public static String baseUrl = "";
	public static String QUIZ_URL = "";
	private static String defaultServiceUrl = "";
	private static String userId = "";

	public static void init(Context context) {
		defaultServiceUrl = context.getString(R.string.serviceUrl);
		// Reads serviceUrl from resources and keeps it as the default, so getDefaultServiceUrl can
		// restore it later.
		setServiceUrl(defaultServiceUrl);
	}

	public static String getDefaultServiceUrl() {
		return defaultServiceUrl;
	}

	public static void setServiceUrl(String serviceUrl) {
		// A missing trailing slash is added, so baseUrl ends in "/api" and QUIZ_URL in "/quiz"
		// whether or not the input ended with a slash.
		String url = serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
		// apiHost is only the URL's host and port part, still encoded.
		apiHost = Uri.parse(url).getEncodedAuthority();
		baseUrl = url + "api";
		QUIZ_URL = url + "quiz";
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static String getUserId() {
		return userId;
	}

	public static String getSyncUrl() {
		return baseUrl + "/user/" + userId + "/sync";
	}

	public static String getPlanUrlPrefix() {
		return baseUrl + "/plans/";
	}

	public static String getSubmitCodeUrl() {
		return baseUrl + "/user/" + userId + "/code";
	}

	public static String getBookDataUrl(String bookId, String lastReadLocation) {
		// lastReadLocation is percent-encoded because it goes into the query string.
		return baseUrl + "/books/" + bookId + "/data?lastReadLocation=" + Uri.encode(lastReadLocation);
	}

	public static String getAnnotationsUrl(String bookId) {
		return baseUrl + "/user/" + userId + "/books/" + bookId + "/annotations";
	}

	/** The book's groups, or with a group id and an action, one group. */
	public static String getGroupsUrl(String bookId) {
		return baseUrl + "/user/" + userId + "/books/" + bookId + "/groups";
	}

	public static String getGroupUrl(String groupId, String action) {
		// An empty action adds no segment, and any other action is added as the last segment, for
		// example ".../groups/g1/leave".
		return baseUrl + "/user/" + userId + "/groups/" + groupId + (action.equals("") ? "" : "/" + action);
	}

	public static String getAnalyticsUrl(String bookId) {
		return baseUrl + "/user/" + userId + "/analytics/" + bookId;
	}
}
