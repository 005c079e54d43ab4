/*
 * Mediator callbacks used by AnnotationMenu: onAction for bookmark controls, onActionWithView and
 * onEdit for annotation list items, and dismissMenu whenever the popup closes. It also offers
 * getAnnotation and deleteAnnotation.
 */
package com.tordenex.reader.annotation;

import android.view.View;

import com.tordenex.reader.annotation.model.Annotation;

import org.puremvc.java.multicore.interfaces.IMediator;

public interface AnnotationMenuListener extends IMediator {

	public abstract void onAction(String action, String id);

    public abstract void onEdit(String clickedOption, String annotationId, String newColor);

    public abstract void onActionWithView(String clickedOption, String annotationId, View view);
    public abstract void dismissMenu();
    public abstract Annotation getAnnotation();
    public abstract void deleteAnnotation(String string);

}
