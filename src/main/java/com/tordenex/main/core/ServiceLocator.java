package com.tordenex.main.core;

import org.a.a.a.b.h;

/**
 * The app's facade: one instance that holds the mediators, proxies and commands.
 */
public class ServiceLocator extends org.a.a.a.c.b.a_2 {

	private static ServiceLocator instance;

	public static ServiceLocator getInstance() {
		if (instance == null) {
			instance = new ServiceLocator();
		}
		return instance;
	}

	public static ServiceLocator getFacade() {
		return getInstance();
	}

	public h getService(String name) {
		return k(name);
	}

	/** A command is registered for the name; any other object is sent as the body of a notification of that name. */
	public void register(String name, Object commandOrBody) {
		if (commandOrBody instanceof org.a.a.a.b.a_2) {
			a(name, (org.a.a.a.b.a_2) commandOrBody);
		} else {
			a(name, commandOrBody);
		}
	}

	public void removeCommand(String name) {
		d(name);
	}
}
