/*
 * Collects stateless helpers that callers reach either statically or through a lazily made
 * singleton: a per-device key derivation, text and date parsing, a help-overlay flag and a
 * relative-time label. The only shared state is the preferences file named by PREFERENCES.
 * isHelpOverlayShown and setHelpOverlayShown must keep using the same file name and key to see
 * each other's value. No other method keeps anything between calls.
 */
package com.taldatra.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Device and network helpers shared by the app.
 */
public class ConnectivityHelper {

	private static ConnectivityHelper instance;

	public static void init() {
		if (instance == null) {
			instance = new ConnectivityHelper();
		}
	}

	public static ConnectivityHelper getInstance() {
		// Calling init here means callers never need to call it first themselves.
		init();
		return instance;
	}

	/** The local database's key, derived from the app and the device. */
	public String getDatabaseKey(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The key is the SHA-256 of the package name and the device id joined by a colon, as 64
		// lowercase hex characters, so repeated calls on one device give the same key.
		return DigestUtils.sha256Hex(context.getPackageName() + ":" + deviceId);
	}

	public boolean supportsTextAlignment(Activity activity) {
		// The activity is not used; the result depends only on the platform level and is true from
		// API 17 up.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * Decodes a value that the service encoded with a key: Base64, then each byte XORed with the
	 * key's bytes in turn.
	 */
	public static String decodeWithKey(String encoded, String key) {
		// The input must be Base64 without line wrapping.
		byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			// The key's bytes repeat cyclically: with a 3-byte key, byte 3 of the data uses key
			// byte 0 again (3 % 3). XOR undoes itself, so applying the same key twice restores the
			// original bytes.
			bytes[i] ^= keyBytes[i % keyBytes.length];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Milliseconds of a date such as "Sat Nov 09 2115 23:59:00.000 IST"; 0 when it cannot be read. */
	public Long parseDateMillis(String date) {
		try {
			// A new SimpleDateFormat is made per call because instances are not thread safe.
			// Locale.ENGLISH lets English weekday and month names parse whatever the device
			// language. Null, a different shape or any other failure yields 0.
			return new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss.SSS zzz", Locale.ENGLISH).parse(date).getTime();
		} catch (Exception e) {
			return 0L;
		}
	}

	/** "isLesser" for a time before now, else "isGreater". */
	public String compareWithNow(Long millis) {
		// A time exactly equal to now counts as "isGreater".
		return millis < System.currentTimeMillis() ? "isLesser" : "isGreater";
	}

	/** The number in a timestamp text; 0 when it is empty. */
	public Long parseTimestamp(String timestamp) {
		// Null and "" give 0; any other text that is not a whole number throws
		// NumberFormatException from Long.valueOf.
		return timestamp == null || timestamp.equals("") ? 0L : Long.valueOf(timestamp);
	}

	/** Decodes a stored book detail (Base64); throws when it is not encoded. */
	public String decode(String encoded) {
		// The DEFAULT flag accepts line breaks in the input; text that is not valid Base64 throws
		// IllegalArgumentException.
		return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/** Book details stored before encoding was used are plain text. */
	public String decodeLegacy(String stored) {
		return stored;
	}

	public static void showToast(Context context, String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}

	/** A date as the service writes it, or null. */
	public java.util.Date parseDate(String date) {
		long millis = parseDateMillis(date);
		// 0 is also parseDateMillis's failure value, so a date that parses to exactly the epoch
		// gives null as well.
		return millis == 0 ? null : new java.util.Date(millis);
	}

	/** Dates are written in English unless the device's language is one the app is translated to. */
	public boolean useEnglishLocale(Context context) {
		// The result is true when the configuration's first locale has a different language from
		// the default locale, or when the default language is English. It is false only when both
		// agree on a language other than English.
		return !context.getResources().getConfiguration().getLocales().get(0).getLanguage().equals(Locale.getDefault().getLanguage())
				|| Locale.getDefault().getLanguage().equals("en");
	}

	private static final String PREFERENCES = "reader_preferences";

	/** Rereads the screen's size after a rotation. */
	public void updateScreenInfo(Activity activity) {
		activity.getResources().getDisplayMetrics();
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isHelpOverlayShown(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("helpOverlayShown", false);
	}

	public static void setHelpOverlayShown(Context context, boolean shown) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("helpOverlayShown", shown).apply();
	}

	/** How long ago a time was, as "5 minutes"; "" for less than a second. */
	public static String timeAgo(long millis, Context context) {
		long seconds = (System.currentTimeMillis() - millis) / 1000;
		// A time in the future gives negative seconds and so "", as does any non-positive millis.
		if (millis <= 0 || seconds < 1) {
			return "";
		}
		String[] units = { "second", "minute", "hour", "day" };
		// Each size says how many of that unit make the next one, and the last is unbounded so the
		// loop always returns at days. Trace for 7500 seconds: 7500 is at least 60, so 125
		// minutes; 125 is at least 60, so 2 hours; 2 is below 24, so "2 hours". Division floors,
		// so 119 seconds gives "1 minute", which drops the plural s.
		long[] sizes = { 60, 60, 24, Long.MAX_VALUE };
		long value = seconds;
		for (int i = 0; i < units.length; i++) {
			if (value < sizes[i]) {
				return value + " " + units[i] + (value == 1 ? "" : "s");
			}
			value = value / sizes[i];
		}
		return "";
	}

	/** The logged-in user's id. */
	public static String getUserId() {
		return com.tordenex.main.api.ApiUrls.getUserId();
	}
}
