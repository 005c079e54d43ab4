package com.tordenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taldatra.model.NamedValue;
import com.tordenex.common.BookStorage;
import com.tordenex.main.DataManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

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
			f.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A new DataManager over a new database in this test's files directory. */
	public static DataManager freshDataManager() {
		clearStatic(DataManager.class, "instance");
		clearStatic(BookStorage.class, "instance");
		DataManager.createInstance2(activity());
		return DataManager.getInstance();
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
			received.add((NamedValue) data);
		}

		/** Waits for the background queue and the main looper until an event of that title arrives. */
		public NamedValue await(String title) {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				for (NamedValue value : received) {
					if (value.title.equals(title)) {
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
}
