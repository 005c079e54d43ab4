/*
 * Keeps one static ReaderPaths whose base path is fixed at creation; each setBasePath replaces the
 * instance rather than changing it.
 */
package com.tordenex.reader.paths;

/**
 * Where the open book's files are served from.
 */
public class ReaderPaths {

	private static ReaderPaths instance;
	private final String basePath;

	private ReaderPaths(String basePath) {
		this.basePath = basePath;
	}

	/** Set when a book is opened in the reader. */
	public static void setBasePath(String basePath) {
		instance = new ReaderPaths(basePath);
	}

	/** Null while no book is open. */
	public static ReaderPaths getInstance() {
		return instance;
	}

	public String getBasePath() {
		return basePath;
	}
}
