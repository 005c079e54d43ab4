/*
 * Holds a group's JSON and a list of Group objects built from its "members" array. update replaces
 * both in place, so every holder of this same object sees the new state.
 */
package com.tordenex.bookshelf.model;

import com.tordenex.groups.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A reading group of a book: its name, the user's place in it ("owner", "member" or "invited")
 * and its members.
 */
public class BookshelfGroup {

	private JSONObject json;
	private final ArrayList<Group> members = new ArrayList<Group>();

	public BookshelfGroup(JSONObject json) {
		// A null json fails here, since update calls optJSONArray on it.
		update(json);
	}

	/** Takes the group as the service has it now, in this object, which the screens hold. */
	public void update(JSONObject json) {
		this.json = json;
		// Clearing first stops members from piling up over repeated updates; a missing "members"
		// array leaves the list empty.
		members.clear();
		JSONArray list = json.optJSONArray("members");
		for (int i = 0; list != null && i < list.length(); i++) {
			members.add(new Group(list.optJSONObject(i)));
		}
	}

	public String getId() {
		return json.optString("id");
	}

	public String getName() {
		return json.optString("name");
	}

	/** "owner", "member" or "invited". */
	public String getUserRole() {
		return json.optString("role");
	}

	public ArrayList<Group> getMembers() {
		// Returns the live list, which the next update clears and refills.
		return members;
	}
}
