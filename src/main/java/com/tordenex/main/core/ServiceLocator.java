/*
 * Extends the PureMVC Facade as a lazily created singleton under KEY. getFacade and getService are
 * aliases for getInstance and retrieveProxy. register is one entry point that registers a command
 * or sends a notification, depending on what it is given.
 */
package com.tordenex.main.core;

import org.puremvc.java.multicore.interfaces.ICommand;
import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * The app's facade: one instance that holds the mediators, proxies and commands.
 */
public class ServiceLocator extends Facade {

	/** The key of the app's one core. */
	public static final String KEY = "ServiceLocator";

	private static ServiceLocator instance;

	private ServiceLocator() {
		super(KEY);
	}

	public static ServiceLocator getInstance() {
		// The instance is created on first use and then reused for every later call.
		if (instance == null) {
			instance = new ServiceLocator();
		}
		return instance;
	}

	public static ServiceLocator getFacade() {
		return getInstance();
	}

	public IProxy getService(String name) {
		return retrieveProxy(name);
	}

	/** A command is registered for the name; any other object is sent as the body of a notification of that name. */
	public void register(String name, Object commandOrBody) {
		// With a command, register only registers it, and nothing is sent until a notification of
		// that name arrives. With any other value, including null, a notification goes out at
		// once.
		if (commandOrBody instanceof ICommand) {
			registerCommand(name, (ICommand) commandOrBody);
		} else {
			sendNotification(name, commandOrBody);
		}
	}
}
