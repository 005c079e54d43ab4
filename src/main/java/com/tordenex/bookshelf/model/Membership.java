/*
 * Reads a membership's fields from a JSON object that loadFromJson swaps in. It starts from an
 * empty object, so the getters return "" before anything is loaded. toJson always builds a fresh
 * object with a fixed set of keys, filling absent values with defaults.
 */
package com.tordenex.bookshelf.model;

import com.tordenex.common.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One kind of shelf the user belongs to (library, portal, organization, eReader 1.0).
 */
public class Membership {

	private JSONObject json = new JSONObject();

	public void loadFromJson(JSONObject json) {
		// Keeps the caller's object, so a later setStatus writes into that same object.
		this.json = json;
	}

	public String getType() {
		return json.optString("type");
	}

	public String getName() {
		return json.optString("name");
	}

	public String getStatus() {
		return json.optString("status");
	}

	public void setStatus(String status) {
		try {
			json.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** "-1" for the memberships the app creates itself. */
	public String getExpiry() {
		// An object without "expiry" reports "-1" rather than "".
		return json.optString("expiry", "-1");
	}

	public JSONObject toJson() {
		JSONObject out = new JSONObject();
		try {
			out.put("type", getType());
			out.put("name", getName());
			out.put("userId", json.optString("userId"));
			out.put("expiry", getExpiry());
			out.put("status", getStatus());
			// An absent flag becomes false and an absent limit 0, the fallbacks of optBoolean and
			// optInt.
			out.put("drmMobileEnabled", json.optBoolean(AppConstants.DRM_MOBILE_ENABLED));
			out.put(AppConstants.MAX_BOOKS_ALLOWED, json.optInt(AppConstants.MAX_BOOKS_ALLOWED));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return out;
	}
}
