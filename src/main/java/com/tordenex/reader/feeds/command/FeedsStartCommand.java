package com.tordenex.reader.feeds.command;

import android.app.Activity;

import com.tordenex.reader.ReaderBridge;
import com.tordenex.reader.annotation.controller.AnnotationsMediatorImpl;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.view.AnnotationFeedsView;
import com.tordenex.reader.feeds.view.FeedsViewMediator;
import com.tordenex.reader.feeds.proxy.FeedsHost;

import org.puremvc.java.multicore.interfaces.ICommand;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * notification.getBody() is cast to Activity, FeedsActivity and FeedsHost, so the sender must pass an
 * object that is all three.
 */
public class FeedsStartCommand extends SimpleCommand implements ICommand {

	@Override
	public void execute(INotification notification) {
		Facade facade = getFacade();

		AnnotationFeedsView viewMediator = null;
		// An existing instance under this name is reused and has onRegister() run again. Otherwise a new
		// one is created and handed to facade.a.
		if (facade.hasMediator("FeedsViewMediator")) {
			viewMediator = (AnnotationFeedsView) facade.retrieveMediator("FeedsViewMediator");
			viewMediator.onRegister();
		} else {
			viewMediator = new FeedsViewMediator((Activity) notification.getBody());
			facade.registerMediator(viewMediator);
		}

		// The activity is attached before the host receives the controller.
		viewMediator.attachActivity((FeedsActivity) notification.getBody());
    FeedsHost host = (FeedsHost) notification.getBody();
    host.setFeedsController(viewMediator);

    ReaderBridge annotations = null;
    // This uses the same name as ReTagStartCommand, so both screens share one annotations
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
