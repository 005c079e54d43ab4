/*
 * The voice-note view of an annotation's JSON, which Annotation.of picks for type voice. Its label
 * falls back to the note text, and its URL is read from downloadUrl.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONObject;

/**
 * A recorded voice note: its label and where its recording is kept.
 */
public class VoiceAnnotation extends Annotation {

	public VoiceAnnotation(JSONObject json) {
		super(json);
	}

	public String getLabel() {
		return json.optString("label", json.optString("noteText"));
	}

	public String getUrl() {
		return json.optString("downloadUrl");
	}
}
