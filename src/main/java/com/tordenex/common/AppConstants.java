package com.tordenex.common;

/**
 * Keys and values shared across the app.
 */
public class AppConstants {

	public static final String LAST_READ_LOCATION = "lastReadLocation";
	public static final String UPDATE_REQUIRED_TYPE_KEY = "updateRequiredType";
	public static final String STRING_FIELD_KEY = "stringField";
	public static final String MAX_BOOKS_ALLOWED = "maxBooksAllowed";
	public static final String DRM_MOBILE_ENABLED = "drmMobileEnabled";
	public static final String SUPPORTED_VERSION = "1.0";
	public static final boolean forceDownload = false;
}
