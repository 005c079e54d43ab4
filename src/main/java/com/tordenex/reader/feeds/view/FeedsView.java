/*
 * Declares what a feeds screen reads from and asks of its mediator: book lists, filter types, the
 * data store, and refresh, reload and clear actions. Both mediators answer from proxies set in
 * onRegister(), so these calls need onRegister() to have run first.
 */
package com.tordenex.reader.feeds.view;

import android.app.Activity;

import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.main.bookshelf.FeedItem;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.model.FeedsDataStore;

import java.util.ArrayList;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * Contract shared by both feeds mediators. The start commands pass the host activity to
 * attachActivity.
 */
public interface FeedsView extends IMediator {

	public void attachActivity(Activity act);

	public void openLinkAnnotation(Annotation annotation);

	public ArrayList<FeedItem> getFeedItems();

	public ArrayList<BookReference> getBooks();

	public ArrayList<BookReference> getBookshelfBooks();

	public BookReference getCurrentBook();

	/**
	 * Each clear empties one list in getFeedsState() and then refreshes the mediator's proxy.
	 */
	public void clearNoteItems();

	public void clearHighlightItems();

	public void clearWeblinkItems();

	/**
	 * Null until a non-null activity is attached.
	 */
	public ArrayList<String> getFilterTypes();

	public FeedsDataStore getFeedsState();

	public void refreshFeeds();

	public void reloadAnnotations();
}
