package com.tordenex.reader.annotation.model;

import com.taldatra.model.NamedValue;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One annotation of a book (note, highlight, bookmark, link, voice or file), kept as the JSON
 * that the reader's page and the service exchange.
 */
public class Annotation extends Observable {

	protected final JSONObject json;

	public Annotation(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id");
	}

	public String getType() {
		return json.optString("type");
	}

	public Boolean isDirty() {
		return json.optBoolean("isDirty", false);
	}

	public void setDirty(boolean dirty) {
		put("isDirty", dirty);
	}

	public Boolean isDeleted() {
		return json.optBoolean("isDeleted", false);
	}

	public void setDeleted(boolean deleted) {
		put("isDeleted", deleted);
	}

	private void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The annotation's JSON; forSync leaves out the local dirty and deleted flags, which are otherwise always there. */
	public JSONObject toJson(boolean forSync) {
		try {
			JSONObject copy = new JSONObject(json.toString());
			if (forSync) {
				copy.remove("isDirty");
				copy.remove("isDeleted");
			} else {
				copy.put("isDirty", isDirty());
				copy.put("isDeleted", isDeleted());
			}
			return copy;
		} catch (JSONException e) {
			return json;
		}
	}

	/** Sends NamedValue(name, value) to the observers. */
	public void dispatch(String name, Object value) {
		setChanged();
		notifyObservers(new NamedValue(name, value));
	}
}
