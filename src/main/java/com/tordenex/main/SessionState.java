/*
 * Holds static fields that any class reads or writes directly. They last only as long as the
 * process, and start from these defaults each time it starts.
 */
package com.tordenex.main;

/**
 * The state of the session and of the open book, shared across screens.
 */
public class SessionState {

	public static String userRole = "";
	public static String userId = "";
	public static String currentBookId = "";
	public static String currentSpineItemId = "";
	public static String appMode = "1";
	public static String shareMode = "2";
	public static String sharingMode = "2";
	public static String siteId = "";
	/** Whether a bookmark is removed from the overview's bookmarks tab; removed in the reader, a synced one waits to be synced. */
	public static boolean bookmarksTabEnabled = false;
	public static boolean isFixedLayout = false;
	public static boolean isFeatureRestricted = false;
	public static boolean isTtsPlayerVisible = false;
	/**
	 * A boxed Boolean, unlike the plain boolean flags above.
	 */
	public static Boolean isSample = false;
}
