/*
 * Process-wide singleton whose public messenger field callers check for null before sending a
 * message code with a Bundle.
 */
package com.tordenex.common;

import android.os.Bundle;

/**
 * Holds the channel to a bound service, when one is bound; messenger stays null otherwise.
 */
public class MessengerHolder {

	public interface Messenger {
		void send(int what, Bundle data);
	}

	private static MessengerHolder instance;
	public Messenger messenger;

	public static MessengerHolder getInstance() {
		if (instance == null) {
			instance = new MessengerHolder();
		}
		return instance;
	}
}
