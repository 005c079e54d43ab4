/*
 * Holds the lists that FeedsProxy clears and refills on each refresh. The getters hand out the
 * live lists themselves, so callers see and change the store's contents directly. Only
 * setOrphanAnnotations notifies observers, with orphanListUpdated; changes made through the
 * getters notify no one. hasBadges reads the three badge lists: unsynced chapters, unsynced
 * annotations and group-shared annotations.
 */
package com.tordenex.reader.feeds.model;

import com.taldatra.model.NamedValue;
import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.reader.annotation.model.Annotation;

import java.util.ArrayList;
import java.util.Observable;

/**
 * The feeds of the open book: its annotations by type as the filters let them through, the
 * orphans (annotations whose place in the book is gone), and the new items that badges count.
 */
public class FeedsDataStore extends Observable {

	private final ArrayList<Annotation> noteItems = new ArrayList<Annotation>();
	private final ArrayList<Annotation> highlightItems = new ArrayList<Annotation>();
	private final ArrayList<Annotation> weblinkItems = new ArrayList<Annotation>();
	/**
	 * Filtered annotations of every type; only note, highlight and weblink also get a typed list,
	 * so hyperlink and voice appear here alone.
	 */
	private final ArrayList<Annotation> annotations = new ArrayList<Annotation>();
	/**
	 * Filled by setOrphanAnnotations; FeedsProxy puts orphans here whatever the filter types.
	 */
	private final ArrayList<Annotation> orphans = new ArrayList<Annotation>();
	private final ArrayList<BookReference> chapterItems = new ArrayList<BookReference>();
	private final ArrayList<Annotation> annotationItems = new ArrayList<Annotation>();
	private final ArrayList<Annotation> groupItems = new ArrayList<Annotation>();

	public ArrayList<Annotation> getNoteItems() {
		return noteItems;
	}

	public ArrayList<Annotation> getHighlightItems() {
		return highlightItems;
	}

	public ArrayList<Annotation> getWeblinkItems() {
		return weblinkItems;
	}

	/** Every annotation that the filters let through, newest first. */
	public ArrayList<Annotation> getAnnotations() {
		return annotations;
	}

	public ArrayList<Annotation> getOrphanAnnotations() {
		return orphans;
	}

	/** Chapters with annotations not yet synced. */
	public ArrayList<BookReference> getChapterItems() {
		return chapterItems;
	}

	/** Annotations not yet synced. */
	public ArrayList<Annotation> getAnnotationItems() {
		return annotationItems;
	}

	/** Annotations shared with groups. */
	public ArrayList<Annotation> getGroupItems() {
		return groupItems;
	}

	public boolean hasBadges() {
		// True when any of the three badge lists has an entry; the orphan and typed lists don't
		// count.
		return !chapterItems.isEmpty() || !annotationItems.isEmpty() || !groupItems.isEmpty();
	}

	/** A change while no feeds screen is open: the next screen reads the annotations anew in any case. */
	public void setAnnotationsStale(boolean stale) {
	}

	/** The groups changed: the group badge is counted anew at the next refresh in any case. */
	public void setGroupsStale(boolean stale) {
	}

	/** Replaces the orphans and tells the observers orphanListUpdated. */
	public void setOrphanAnnotations(ArrayList<Annotation> list) {
		// The list's entries are copied in, so the caller's list may change afterwards; passing
		// this store's own orphan list would empty it, since it is cleared first.
		orphans.clear();
		orphans.addAll(list);
		// setChanged must come first, or Observable skips the notification.
		setChanged();
		notifyObservers(new NamedValue("orphanListUpdated", orphans));
	}
}
