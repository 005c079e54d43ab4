/*
 * Wraps one annotation's JSON object and reads its fields with org.json opt getters, so a missing
 * key yields an empty string, false or 0 instead of an exception. The dirty and deleted flags are
 * written into that same held object. toJson builds a separate copy through a string round trip,
 * with or without those flags. Changes reach java.util.Observable observers as a NamedValue, and
 * the factory of() returns a VoiceAnnotation when the type is voice.
 */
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

	/**
	 * Held as given, without a copy, so the flag setters also change the caller's object, and
	 * json() hands out that same object.
	 */
	protected final JSONObject json;

	public Annotation(JSONObject json) {
		this.json = json;
	}

	/** The annotation's JSON as held, for reading its other fields. */
	public JSONObject json() {
		return json;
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

	/**
	 * A JSONException is printed and dropped, so the setters always return normally.
	 */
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
			// The text round trip makes a separate object, so removing or adding the flags never
			// touches the held JSON. On a parse failure the held object itself is returned, flags
			// included.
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

	public String getChapter() {
		// Falls back to the id when no title is stored; e.g. {"chapterId":"c3"} gives "c3".
		return json.optString("chapterTitle", json.optString("chapterId"));
	}

	public String getTopic() {
		return json.optString("topicTitle", json.optString("topicId"));
	}

	/** When it was last changed, in milliseconds. */
	public long getTimestamp() {
		return json.optLong("lastModifiedTime", 0);
	}

	public String getNote() {
		return json.optString("noteText");
	}

	public String getContent() {
		return json.optString("selectedText");
	}

	public String getDateString() {
		return new java.text.SimpleDateFormat("EEE MMM dd yyyy kk:mm:ss zzzz", java.util.Locale.US).format(new java.util.Date(getTimestamp()));
	}

	public JSONObject toJson() {
		return toJson(false);
	}

	/** A voice note as its own kind, or the annotation itself. */
	public static Annotation of(JSONObject json) {
		return json.optString("type").equals("voice") ? new VoiceAnnotation(json) : new Annotation(json);
	}

	/** Sends NamedValue(name, value) to the observers. */
	public void dispatch(String name, Object value) {
		setChanged();
		notifyObservers(new NamedValue(name, value));
	}
}
