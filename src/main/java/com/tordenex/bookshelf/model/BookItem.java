/*
 * Wraps a subscription's JSON object and reads its fields with optString, so a missing key reads
 * as an empty string instead of throwing. Only the status can be changed, and that change is
 * written into the same object. toJson either returns that object or builds a reduced copy for
 * syncing.
 */
package com.tordenex.bookshelf.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One subscription through which the user holds a book.
 */
public class BookItem {

	private final JSONObject json;

	public BookItem(JSONObject json) {
		// A null argument gives an empty object, so every getter then returns "".
		this.json = json == null ? new JSONObject() : json;
	}

	public String getType() {
		return json.optString("type");
	}

	public String getStatus() {
		return json.optString("status");
	}

	/** "active" or "expired". */
	public void setStatus(String status) {
		try {
			json.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getExpiry() {
		return json.optString("expiry");
	}

	public String getStartDate() {
		return json.optString("startDate");
	}

	public String getRole() {
		return json.optString("role");
	}

	/** The subscription as JSON; forSync keeps only type, id and status. */
	public JSONObject toJson(boolean forSync) {
		if (!forSync) {
			// Returns the held object itself, so a caller's changes to it reach this item.
			return json;
		}
		JSONObject sync = new JSONObject();
		try {
			sync.put("type", getType()).put("id", json.optString("id")).put("status", getStatus());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sync;
	}
}
