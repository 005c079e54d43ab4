/*
 * A PureMVC command that wires the ReaderActivity in the notification body to its two mediators. A
 * mediator that is already registered is reused: it is pointed at the new activity and its
 * onRegister is called by hand, because registerMediator, which would call it, is skipped on that
 * path. Otherwise a new mediator is created and registered. Only once both exist does the activity
 * get the view mediator as its presenter and the annotations mediator as its bound view.
 */
package com.tordenex.reader.controller;

import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.annotation.controller.AnnotationsMediatorImpl;

import org.puremvc.java.multicore.interfaces.ICommand;
import org.puremvc.java.multicore.interfaces.IMediator;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Sets up the reader screen sent as the notification's body: its view mediator
 * ("ReaderViewMediator") and annotations mediator ("AnnotationsMediator"), created or reused.
 */
public class InitializeReaderCommand extends SimpleCommand implements ICommand {

	@Override
	public void execute(INotification notification) {
		Facade facade = getFacade();
		// The body must be a ReaderActivity, or the cast throws ClassCastException.
		ReaderActivity activity = (ReaderActivity) notification.getBody();
		IMediator view;
		if (facade.hasMediator("ReaderViewMediator")) {
			view = facade.retrieveMediator("ReaderViewMediator");
			((ReaderViewMediator) view).setReader(activity);
			view.onRegister();
		} else {
			view = new ReaderViewMediator(activity);
			facade.registerMediator(view);
		}
		IMediator annotations;
		if (facade.hasMediator("AnnotationsMediator")) {
			annotations = facade.retrieveMediator("AnnotationsMediator");
			((AnnotationsMediatorImpl) annotations).setActivity(activity);
			annotations.onRegister();
		} else {
			annotations = new AnnotationsMediatorImpl(activity);
			facade.registerMediator(annotations);
		}
		activity.setPresenter(view);
		activity.bindView(annotations);
	}

	@Override
	public void initializeNotifier(String key) {
		this.multitonKey = key;
	}
}
