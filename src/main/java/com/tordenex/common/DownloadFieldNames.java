/*
 * Key names under which a download row's fields are reported, so callers read each field with the
 * same string it was stored under.
 */
package com.tordenex.common;

/**
 * Keys of a Download row as DataManager reports it.
 */
public class DownloadFieldNames {

	public static final String BOOK_ID = "bookId";
	public static final String DOWNLOAD_ID = "downloadId";
	public static final String BOOK_DETAIL_DOWNLOAD_ID = "bookDetailDownloadId";
	public static final String SAVE_SYNC_DOWNLOAD_ID = "saveSyncDownloadId";
	public static final String SEARCH_DOWNLOAD_ID = "searchDownloadId";
	public static final String ISBN = "isbn";
	public static final String BOOK_TITLE = "bookTitle";
	public static final String COVER = "cover";
}
