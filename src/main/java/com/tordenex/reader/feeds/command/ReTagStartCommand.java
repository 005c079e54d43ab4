package com.tordenex.reader.feeds.command;

import android.app.Activity;

import com.tordenex.reader.ReaderBridge;
import com.tordenex.reader.annotation.controller.AnnotationsMediatorImpl;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.feeds.view.ReTagFeedsView;
import com.tordenex.reader.feeds.view.ReTagViewMediator;
import com.tordenex.reader.feeds.proxy.FeedsHost;

import org.puremvc.java.multicore.interfaces.ICommand;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * notification.getBody() is cast to Activity, ReTagAnnotationActivity and FeedsHost, so the sender must
 * pass an object that is all three.
 */
public class ReTagStartCommand extends SimpleCommand implements ICommand {

	@Override
	public void execute(INotification notification) {
		Facade facade = getFacade();

		ReTagFeedsView viewMediator = null;
		// An existing instance under this name is reused and has onRegister() run again. Otherwise a new
		// one is created and handed to facade.a.
		if (facade.hasMediator("ReTagViewMediator")) {
			viewMediator = (ReTagFeedsView) facade.retrieveMediator("ReTagViewMediator");
			viewMediator.onRegister();
		} else {
			viewMediator = new ReTagViewMediator((Activity) notification.getBody());
			facade.registerMediator(viewMediator);
		}

		viewMediator.attachActivity((ReTagAnnotationActivity) notification.getBody());
    FeedsHost host = (FeedsHost) notification.getBody();
    host.setFeedsController(viewMediator);

    ReaderBridge annotations = null;
    // This uses the same name as FeedsStartCommand, so both screens share one annotations
    // mediator.
    if (facade.hasMediator("AnnotationsMediator")) {
      annotations = (ReaderBridge) facade.retrieveMediator("AnnotationsMediator");
      annotations.onRegister();
    }
    else {
      annotations = new AnnotationsMediatorImpl((Activity) notification.getBody());
      facade.registerMediator(annotations);
    }
    host.setAnnotationManager(annotations);

	}

	@Override
	public void initializeNotifier(String key) {
		this.multitonKey = key;
	}

}
