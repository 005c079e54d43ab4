/*
 * Holds static switches that other classes read and write directly. Both subscription flags start
 * off, with an empty subscription id.
 */
package com.tordenex.main;

/**
 * App-wide switches read by the proxies.
 */
public class AppConfig {

	public static boolean ANALYTICS_ENABLED = true;
	public static boolean syncAllSubscriptions = false;
	public static boolean tpSubscriptionEnabled = false;
	public static String tpSubscriptionId = "";
	public static boolean debug = false;
}
