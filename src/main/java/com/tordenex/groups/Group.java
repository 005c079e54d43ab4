/*
 * Wraps one member's JSON object and reads each field from it on every call, with no copying or
 * checks. Each getter uses optString, so a missing key yields an empty string rather than null or
 * an exception.
 */
package com.tordenex.groups;

import org.json.JSONObject;

/**
 * A member of a reading group: their id and name, their role ("owners" or "subscribers") and their
 * status ("joined" or "invited").
 */
public class Group {

	private final JSONObject json;

	public Group(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		// The id comes from the "userId" key, not from an "id" key.
		return json.optString("userId");
	}

	public String getName() {
		return json.optString("name");
	}

	public String getRole() {
		return json.optString("role");
	}

	public String getStatus() {
		return json.optString("status");
	}
}
