/*
 * Helpers that reset the app's shared singletons between Robolectric tests and then drive the main
 * looper until asynchronous work shows a result. freshFacade stops leftover downloads first,
 * because the old download proxy can only be reached through the facade it is about to clear.
 * Events, Recorder, idleUntil and stepUntil all poll the same way. Each checks for at most ten
 * seconds of wall time and runs looper tasks between checks. On timeout it fails with an
 * AssertionError that names what it was waiting for.
 */
package com.tordenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taldatra.model.NamedValue;
import com.tordenex.main.core.ServiceLocator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.robolectric.Robolectric;

/** Shared set-up for the tests: a fresh database per test, and waiting for its events. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Clears a static field of a class, so that the next getInstance builds anew. */
	public static void clearStatic(Class<?> type, String field) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			// Passing null as the target works only because the field is static. A missing or
			// static final field raises an exception here, which ends up wrapped in the
			// RuntimeException.
			f.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Stops the downloads that an earlier test left running, so that they report nothing into this one. */
	static void stopDownloads() {
		// The proxy is looked up on the facade that still exists, so this must run before the
		// instance is cleared. Null means no download proxy was registered.
		Object downloads = ServiceLocator.getInstance().retrieveProxy("DOWNLOAD_PROXY");
		if (downloads != null) {
			((com.tordenex.download.proxy.DownloadProxy) downloads).reset();
		}
	}

	/** A plain started activity, the kind of context the app hands to its parts. */
	public static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Records DataManager's events. */
	public static class Events implements Observer {
		public final List<NamedValue> received = new ArrayList<NamedValue>();

		@Override
		public void update(Observable observable, Object data) {
			// The cast assumes every DataManager event is a NamedValue; any other data fails here
			// with a ClassCastException.
			received.add((NamedValue) data);
		}

		/** Waits for the background queue and the main looper until an event of that title arrives. */
		public NamedValue await(String title) {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				// The looper is idled before each scan, so that main-looper tasks which deliver
				// events get to run.
				shadowOf(Looper.getMainLooper()).idle();
				for (NamedValue value : received) {
					if (value.title.equals(title)) {
						// The event is removed so that a second await for the same title waits for
						// a new event. Removing inside the for-each works only because the method
						// returns at once.
						received.remove(value);
						return value;
					}
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			throw new AssertionError("no " + title + " event; got " + titles());
		}

		private List<String> titles() {
			List<String> titles = new ArrayList<String>();
			for (NamedValue value : received) {
				titles.add(value.title);
			}
			return titles;
		}
	}

	/** A new facade, with nothing registered. */
	public static ServiceLocator freshFacade() {
		stopDownloads();
		clearStatic(ServiceLocator.class, "instance");
		// Clearing the static alone would leave the PureMVC core for KEY in place. Removing it too
		// makes the next getInstance start without the earlier test's registrations.
		ServiceLocator.removeCore(ServiceLocator.KEY);
		return ServiceLocator.getInstance();
	}

	/** Runs the main looper, with pauses for background work, until the condition holds. */
	public static void idleUntil(java.util.concurrent.Callable<Boolean> condition, String what) {
		until(condition, what, false);
	}

	/** Runs the main looper's tasks one at a time until the condition holds, to catch a state that a later task ends. */
	public static void stepUntil(java.util.concurrent.Callable<Boolean> condition, String what) {
		until(condition, what, true);
	}

	/**
	 * With oneTask false, each round idles the whole looper and then sleeps 5 ms so background
	 * threads can post. With true, it runs a single task per check, or sleeps 1 ms while the queue
	 * is empty. That way a condition that holds only between two tasks is still seen.
	 */
	private static void until(java.util.concurrent.Callable<Boolean> condition, String what, boolean oneTask) {
		long end = System.currentTimeMillis() + 10000;
		try {
			// The condition is checked before any task runs, so a condition that is already true
			// returns at once.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				if (!oneTask) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(5);
				} else if (shadowOf(Looper.getMainLooper()).isIdle()) {
					Thread.sleep(1);
				} else {
					shadowOf(Looper.getMainLooper()).runOneTask();
				}
			}
		} catch (AssertionError e) {
			// A timeout is rethrown unchanged to keep its message. An exception from the condition
			// or an interrupted sleep becomes a RuntimeException.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A mediator that records the notifications it is interested in. */
	public static class Recorder extends Mediator {
		private final String[] interests;
		public final List<INotification> received = new ArrayList<INotification>();

		public Recorder(String... interests) {
			super("Recorder", null);
			this.interests = interests;
			// The recorder registers as it is built, so notifications sent before construction are
			// not recorded.
			ServiceLocator.getInstance().registerMediator(this);
		}

		@Override
		public String[] listNotificationInterests() {
			return interests;
		}

		@Override
		public void handleNotification(INotification notification) {
			received.add(notification);
		}

		/** Waits until a notification of that name arrives, and takes it. */
		public INotification await(final String name) {
			// A one-slot array lets the lambda hand out the match, since a captured local must be
			// effectively final.
			final INotification[] found = new INotification[1];
			// This uses the idling mode, so background work gets time between checks; the name
			// also serves as the timeout message.
			idleUntil(() -> {
				for (INotification n : received) {
					if (n.getName().equals(name)) {
						received.remove(n);
						found[0] = n;
						return true;
					}
				}
				return false;
			}, name);
			return found[0];
		}
	}
}
