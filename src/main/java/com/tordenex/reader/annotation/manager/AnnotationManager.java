/*
 * A PureMVC mediator contract for annotation work that the feeds screens ask for: look up an
 * annotation by id, pass on voice download and progress strings, discard changes, and update a tag
 * in a given mode.
 */
package com.tordenex.reader.annotation.manager;

import com.tordenex.reader.annotation.model.Annotation;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.json.JSONObject;

/**
 * Changes to the open book's annotations that the feeds screens ask for.
 */
public interface AnnotationManager extends IMediator {

	Annotation findAnnotation(String id);

	void sendVoiceDownload(String download);

	void sendVoiceProgress(String progress);

	void discardChanges();

	void updateTag(String id, JSONObject annotation, String mode);
}
