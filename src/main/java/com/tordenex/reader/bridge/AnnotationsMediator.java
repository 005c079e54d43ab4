/*
 * Declares the annotation callbacks, as a PureMVC mediator, that ReaderJsBridge forwards page
 * messages to. They create, update, delete and clear annotations, and setters take highlight,
 * note, bookmark, selection and position data as JSON text or objects.
 */
package com.tordenex.reader.bridge;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.json.JSONObject;

public interface AnnotationsMediator extends IMediator {
    public void createAnnotation(JSONObject params);
    public void clearAnnotations();
    public void updateAnnotation(JSONObject annotation);
    public void deleteAnnotation(JSONObject params);

    public void setAnnotationData(String annotationData);

    public void setHighlightData(String highlightData);

    public void setHighlightColor(JSONObject params);

    public void setNoteText(String noteText);

    public void setBookmarkData(JSONObject bookmarkData);

    public void setSelectionData(String selectionData);

    public void setSelectedAnnotationId(String dataId);

    public void setAnnotationPosition(String position);
}
