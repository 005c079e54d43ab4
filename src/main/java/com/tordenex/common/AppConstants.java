/*
 * Shared string keys, flags and defaults, referred to by name so the same literal is not spelled
 * out in several places.
 */
package com.tordenex.common;

/**
 * Keys and values shared across the app.
 */
public class AppConstants {

	public static final String LAST_READ_LOCATION = "lastReadLocation";
	public static final String UPDATE_REQUIRED_TYPE_KEY = "updateRequiredType";
	public static final String STRING_FIELD_KEY = "stringField";
	/**
	 * Membership.toJson reads and writes the book limit under this same key.
	 */
	public static final String MAX_BOOKS_ALLOWED = "maxBooksAllowed";
	public static final String DRM_MOBILE_ENABLED = "drmMobileEnabled";
	public static final String SUPPORTED_VERSION = "1.0";
	public static final boolean forceDownload = false;
	/**
	 * Appended to a book id to name its cover file: id "42" gives "42_cover.png" in
	 * BookStorage.getCoverPath.
	 */
	public static final String FILE_SUFFIX = "_cover.png";
	public static final String CONTENT_KEY = "dynamicreader-content";
	public static final String REFERER_HEADER = "Referer";
	public static final String TIMESTAMP_KEY = "lastReadTimestamp";
	public static final String MEMBERSHIP_SYNC_FLAG = "membershipSync";
	/**
	 * Declared as Integer rather than int, so it is boxed wherever it is used.
	 */
	public static final Integer DEFAULT_READ_STATUS = 0;
	public static final String INIT_DATA_TYPE = "initData";
	/**
	 * An alias of CONTENT_KEY, so both names always hold the same string.
	 */
	public static final String ENCRYPTION_KEY = CONTENT_KEY;
	public static final String KEY_FULL_NAME = "fullName";
	public static final String KEY_ROLE = "role";
	public static final String KEY_COURSE_NAME = "courseName";
	public static final String KEY_COURSE_ID = "courseId";
	public static final String IS_PAGE_LINK = "isPageLink";
	public static final String IS_MEDIA_CONTENT = "isMediaContent";
	public static final String CRASHLYTICS_CUSTOM_KEY = "readerState";
}
