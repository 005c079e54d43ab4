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

	public void initialize(Context context) {
		File root = new File(context.getFilesDir(), "OpenPage");
		root.mkdirs();
		directory = root.getAbsolutePath();
	}

	/** Null until initialize has run. */
	public String getDirectory() {
		return directory;
	}

	/** The folder of the user's files, which a change of user clears. */
	public String getRootDirectory() {
		return directory;
	}

	public String getUserImagePath() {
		return directory + File.separator + USER_IMAGE_FILE;
	}
}
