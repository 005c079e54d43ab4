package com.taldatra.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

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
		init();
		return instance;
	}

	/** The local database's key, derived from the app and the device. */
	public String getDatabaseKey(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return DigestUtils.sha256Hex(context.getPackageName() + ":" + deviceId);
	}

	public boolean supportsTextAlignment(Activity activity) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
