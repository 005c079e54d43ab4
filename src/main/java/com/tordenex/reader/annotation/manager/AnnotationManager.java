package com.tordenex.reader.annotation.manager;

import com.tordenex.reader.annotation.model.Annotation;

import org.json.JSONObject;

/**
 * Changes to the open book's annotations that the feeds screens ask for.
 */
public interface AnnotationManager extends org.a.a.a.b.d_2 {

	Annotation findAnnotation(String id);

	void sendVoiceDownload(String download);

	void sendVoiceProgress(String progress);

	void discardChanges();

	void updateTag(String id, JSONObject annotation, String mode);
}
