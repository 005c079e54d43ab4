package com.tordenex.main.bookshelf;

/**
 * An entry of a book's feed.
 */
public class FeedItem {
}
