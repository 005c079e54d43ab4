package com.tordenex.groups.command;

import android.app.Activity;

import com.tordenex.groups.mediator.GroupsMediator;
import com.tordenex.groups.mediator.MyGroupsMediator;

import com.tordenex.main.ViewLifecycle;

import org.puremvc.java.multicore.interfaces.ICommand;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class MyGroupsPresenter extends SimpleCommand implements
		ICommand {

	@Override
	public void initializeNotifier(String key) {
		multitonKey = key;
	}

	@Override
	public void execute(INotification event) {
		Facade registry = getFacade();
		GroupsMediator mediator = null;
		// Reuse the registered mediator if there is one, otherwise register a new one
		if (registry.hasMediator("MyGroupsMediator")) {
			mediator = (GroupsMediator) registry.retrieveMediator("MyGroupsMediator");
			mediator.onRegister();
		} else {
			// The event's body is cast both to Activity here and to ViewLifecycle below, so
			// it must be both.
			mediator = new MyGroupsMediator((Activity) event.getBody());
			registry.registerMediator(mediator);
		}
		((ViewLifecycle) (event.getBody())).setMediator(mediator);
	}
}
