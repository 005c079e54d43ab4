/*
 * Lazily created singleton that builds the app's file paths under one directory set by initialize.
 * Every path method joins onto that directory, so initialize must run first or the paths begin
 * with "null". getBookDir creates the folder as it goes, which getCoverPath and readBookDetail
 * rely on.
 */
package com.tordenex.common;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: the database, the user's image and each book's folder.
 */
public class BookStorage {

	public static final String USER_IMAGE_FILE = "userImage.png";
	private static BookStorage instance;
	private String directory;

	public static BookStorage getInstance() {
		if (instance == null) {
			instance = new BookStorage();
		}
		return instance;
	}

	/**
	 * The app's files live in a "storage" folder of its external files (its own files where there
	 * are none): the reader and the web view serve addresses with "/storage" in them from disk.
	 */
	public void initialize(Context context) {
		File base = context.getExternalFilesDir(null);
		File root = new File(base != null ? base : context.getFilesDir(), "storage");
		root.mkdirs();
		directory = root.getAbsolutePath();
	}

	/** Null until initialize has run. */
	public String getDirectory() {
		return directory;
	}

	/** The folder of the user's files, which a change of user clears. */
	public String getRootDirectory() {
		// Returns the same directory as getDirectory.
		return directory;
	}

	public String getUserImagePath() {
		return directory + File.separator + USER_IMAGE_FILE;
	}

	/** Where a book's package is kept; books with the same ISBN share it. */
	public String getPackagePath(String isbn) {
		// ISBN "123" gives <directory>/packages/123.zip; DownloadProxy writes a ".part" file
		// beside it while downloading.
		return directory + File.separator + "packages" + File.separator + isbn + ".zip";
	}

	/** A book's own folder, made when missing. */
	public String getBookDir(String bookId) {
		// mkdirs is called on every lookup; when the folder already exists it simply returns
		// false.
		File dir = new File(directory + File.separator + "books", bookId);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public String getCoverPath(String bookId) {
		return getBookDir(bookId) + File.separator + bookId + AppConstants.FILE_SUFFIX;
	}

	/** The book detail stored in the book's folder, as stored (encoded); "" when there is none. */
	public String readBookDetail(String bookId) {
		try {
			// Reads the whole file as UTF-8; a missing or unreadable file raises IOException,
			// which turns into "".
			return new String(java.nio.file.Files.readAllBytes(new File(getBookDir(bookId), "bookDetail").toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
