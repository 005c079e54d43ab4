/*
 * Reads the active network from the system ConnectivityManager. A missing manager, no active
 * network or one that is not connected all give 0.
 */
package com.taldatra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public class NetworkUtils {

	/** 0 when offline; otherwise the connected network's type plus one. */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// Adding one keeps 0 free for offline: mobile (type 0) becomes 1 and Wi-Fi (type 1)
		// becomes 2.
		return info != null && info.isConnected() ? info.getType() + 1 : 0;
	}
}
