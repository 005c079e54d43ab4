/*
 * Declares the one storage call here, which receives a book id and its groups as text.
 */
package com.tordenex.main;

/**
 * The storage calls that other parts make on the local database.
 */
public interface StorageProvider {

	void updateGroups(String bookId, String groups);
}
