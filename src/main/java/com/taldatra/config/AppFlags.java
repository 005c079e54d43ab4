package com.taldatra.config;

/**
 * Build-time switches.
 */
public class AppFlags {

	/** The local database is opened with a key from ConnectivityHelper.getDatabaseKey. */
	public static boolean encryptionEnabled = true;
}
