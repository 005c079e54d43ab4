/*
 * Immutable id and title pair; toString returns just the title, so anything that prints the object
 * shows only the title.
 */
package com.tordenex.bookshelf.model;

/**
 * A short reference to a part of a book (a chapter of its contents): its id and title.
 */
public class BookReference {

	private final String id;
	private final String title;

	public BookReference(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return title;
	}
}
