/*
 * Plays the feeds mediator's role for the re-tag screen, backed by the retag proxy and its state
 * store. onRegister() and attachActivity() follow the same steps as the feeds mediator, with three
 * differences: the filter types never include highlight, the only notification handled is the
 * filtered list, and onRemove() leaves the proxy in place. It also supplies the chapter and group
 * lists behind the screen's badges and clears them on request.
 */
package com.tordenex.reader.feeds.view;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import co.uk.dynamicreader.R;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.main.DataManager;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.bookshelf.FeedItem;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AnnotationProxy;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.feeds.model.FeedsDataStore;
import com.tordenex.reader.feeds.proxy.ReTagProxy;

import java.util.ArrayList;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ReTagViewMediator extends Mediator implements ReTagFeedsView {

	private Book bookshelf;
	private ArrayList<BookReference> books;
	private ArrayList<FeedItem> feedItems;
	private BookReference currentBook;
	private BookReference pendingBook;
	private ReTagAnnotationActivity activity;
	private Facade facade;
	private BookshelfProxy libraryProxy;
	private AnnotationProxy annotationProxy;
	private ReTagProxy retagProxy;
	private ArrayList<String> filterTypes;
	private FeedsDataStore retagState;

	private Activity hostActivity;

	/**
	 * The retag proxy's store.
	 */
	@Override
	public FeedsDataStore getFeedsState() {
		// Lets callers of the common feeds view reach the retag store through the shared getter
		// name.
		return getRetagState();
	}

	public ReTagViewMediator(Activity act) {
		// The name must match the one ReTagStartCommand looks up to reuse this mediator.
		super("ReTagViewMediator", act);

		this.hostActivity = act;
	}

	@Override
	public void onRegister() {
		try {
			facade = getFacade();
			if (!facade.hasProxy("RETAG_PROXY")) {
				// The highlights flag still goes to the proxy, though the filter list built below
				// never includes highlight.
				retagProxy = new ReTagProxy("RETAG_PROXY", hostActivity.getResources().getBoolean(R.bool.highlights_in_feeds));
				facade.registerProxy(retagProxy);
			} else {
				retagProxy = (ReTagProxy) facade.retrieveProxy("RETAG_PROXY");
			}

			if (!facade.hasProxy("LIBRARY_PROXY")) {
				libraryProxy = new BookshelfProxy("LIBRARY_PROXY");
				facade.registerProxy(libraryProxy);
			} else {
				libraryProxy = (BookshelfProxy) facade.retrieveProxy("LIBRARY_PROXY");
			}
			if (!facade.hasProxy("ANNOTATION_PROXY")) {
				annotationProxy = new AnnotationProxy("ANNOTATION_PROXY");
				facade.registerProxy(annotationProxy);
			} else {
				annotationProxy = (AnnotationProxy) facade.retrieveProxy("ANNOTATION_PROXY");
			}

			retagState = retagProxy.getRetagState();

			// The bookshelf is read only on the first registration; books, current and pending
			// book are reread each time.
			if (bookshelf == null) {
				bookshelf = libraryProxy.getCurrentBook();
				feedItems = bookshelf.getFeedItems();
			}

			books = bookshelf.getBooks();

			currentBook = bookshelf.getCurrentBook();
			pendingBook = bookshelf.getPendingBook();
			retagProxy.start();


		} catch (Exception ex) {
			// Any exception stops the setup here, so later fields keep their previous values, null
			// on a first run.
			Log.e("JSLogs", "Something went wrong in Reader");
		}
	}

	@Override
	public void attachActivity(Activity act) {
		this.activity = (ReTagAnnotationActivity) act;
		// Announced even for a null activity; the data manager and filters need a real one.
		sendNotification("RETAG_ACTIVITY_REF", this.activity);
		if (this.activity != null) {
			DataManager.createInstance(activity);
			populateFilterTypes();
		}
	}

	@Override
	public void initializeNotifier(String key) {
		this.multitonKey = key;
	}

	@Override
	public void handleNotification(INotification notification) {
		String name = notification.getName();
		// Without an activity nothing happens, and nothing is marked stale for later.
		if (name.equals("FILTERED_ANNOTATION_LIST") && activity != null) {
			activity.refreshOnUiThread();
		}

	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "FILTERED_ANNOTATION_LIST" };
	}

	@Override
	public ArrayList<FeedItem> getFeedItems() {
		return feedItems;
	}

	@Override
	public ArrayList<BookReference> getBooks() {
		return books;
	}

	@Override
	public ArrayList<BookReference> getBookshelfBooks() {
		return this.bookshelf.getBookshelfBooks();
	}

	@Override
	public BookReference getCurrentBook() {
		return currentBook;
	}

	@Override
	public void onRemove() {
		// Only the base removal runs; the retag proxy stays registered, and the next onRegister()
		// picks it up again.
		super.onRemove();

	}

	/**
	 * Built once as note, weblink, hyperlink and, when the voice flag is on, voice: three or four
	 * types.
	 */
	private void populateFilterTypes() {
		if (this.filterTypes == null) {
			this.filterTypes = new ArrayList<String>();
			this.filterTypes.add("note");
			this.filterTypes.add("weblink");

			Resources res = activity.getResources();

			this.filterTypes.add("hyperlink");

			boolean voiceNoteAnnotation = res.getBoolean(R.bool.voiceNoteAnnotation);
			if (voiceNoteAnnotation) {
				this.filterTypes.add("voice");
			}
		}

		// This is skipped when onRegister() has not set the proxy.
		if (this.retagProxy != null) {
			this.retagProxy.setFilterTypes(this.filterTypes);
		}
	}

	@Override
	public void clearNoteItems() {
		// Each clear empties a list in the retag store and then refreshes the proxy.
		retagState.getNoteItems().clear();
		retagProxy.refresh();
	}

	@Override
	public void clearHighlightItems() {
		retagState.getHighlightItems().clear();
		retagProxy.refresh();
	}

	@Override
	public void clearWeblinkItems() {
		retagState.getWeblinkItems().clear();
		retagProxy.refresh();
	}

	@Override
	public ArrayList<String> getFilterTypes() {
		return filterTypes;
	}

	public FeedsDataStore getRetagState() {
		return retagState;
	}

	@Override
	public void refreshFeeds() {
		retagProxy.refresh();
	}

	@Override
	public void reloadAnnotations() {
		retagProxy.reloadAnnotations();
	}

	@Override
	public void openLinkAnnotation(Annotation annotation) {
		sendNotification("launchLinkAnnotation", annotation);
	}

	/** The chapters that the badges count. */
	@Override
	public ArrayList<BookReference> getChapterBooks() {
		// Returns the store's own list, so clearChapterBadge() empties what callers got here.
		return retagState.getChapterItems();
	}

	/** The chapters of the annotations shared with groups. */
	@Override
	public ArrayList<BookReference> getGroupBooks() {
		// A new list on each call with one entry per group annotation, so two annotations in one
		// chapter give two entries; a missing chapterId yields an empty id rather than an
		// exception.
		ArrayList<BookReference> chapters = new ArrayList<BookReference>();
		for (Annotation annotation : retagState.getGroupItems()) {
			chapters.add(new BookReference(annotation.json().optString("chapterId"), annotation.getChapter()));
		}
		return chapters;
	}

	/** A tap on an annotation's avatar: its place is shown in the feeds. */
	@Override
	public void selectAnnotation(Annotation annotation) {
		// Sends the same notification as openLinkAnnotation(Annotation).
		sendNotification("launchLinkAnnotation", annotation);
	}

	@Override
	public void clearChapterBadge() {
		retagState.getChapterItems().clear();
	}

	@Override
	public void clearAnnotationBadge() {
		retagState.getAnnotationItems().clear();
	}

	@Override
	public void clearGroupBadge() {
		// Like the other badge clears, this empties the store's list in place without refreshing
		// the proxy.
		retagState.getGroupItems().clear();
	}
}
