/* Stand-in for the crash-reporting service: custom keys and recorded exceptions are written to the log. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCustomKey(String key, String value) {
		Log.d("Crashlytics", key + "=" + value);
	}

	/**
	 * Only writes the throwable to the log, where real Crashlytics keeps it as a non-fatal report
	 * for the service.
	 */
	public void recordException(Throwable throwable) {
		Log.e("Crashlytics", "recorded exception", throwable);
	}
}
