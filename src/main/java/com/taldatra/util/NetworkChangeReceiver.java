/*
 * Treats any value of 1 or more from NetworkUtils, meaning any connected network, as online.
 */
package com.taldatra.util;

import android.content.Context;

/**
 * Whether the device can reach the network now.
 */
public class NetworkChangeReceiver {

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtils.getNetworkType(context) >= 1;
	}
}
