/*
 * Loads the open book's annotations and sorts them into its FeedsDataStore. start registers the
 * proxy with DataManager and asks for the book's annotations; update takes the fetched JSON,
 * unregisters, rebuilds all newest first, marks the proxy loaded and calls refresh. refresh
 * rebuilds every store list from all and the filter types, then sends FILTERED_ANNOTATION_LIST, so
 * every load or removal reaches the screens the same way.
 */
package com.tordenex.reader.feeds.proxy;

import com.taldatra.model.NamedValue;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.main.DataManager;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.model.FeedsDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The annotation feeds of the open book, read from the database and kept in a FeedsDataStore by
 * the filter types; each load ends with FILTERED_ANNOTATION_LIST.
 */
public class FeedsProxy extends Proxy implements IProxy, Observer {

	protected final FeedsDataStore store = new FeedsDataStore();
	private final boolean highlightsInFeeds;
	/**
	 * Every annotation of the book, newest first, before filtering; refresh only reads it.
	 */
	private final ArrayList<Annotation> all = new ArrayList<Annotation>();
	/**
	 * Starts empty, so until types are set refresh puts nothing into the filtered lists, orphans
	 * excepted.
	 */
	private ArrayList<String> filterTypes = new ArrayList<String>();
	private boolean loaded = false;

	public FeedsProxy(String name, boolean highlightsInFeeds) {
		super(name);
		this.highlightsInFeeds = highlightsInFeeds;
	}

	public FeedsDataStore getFeedsState() {
		return store;
	}

	protected Book book() {
		return ((BookshelfProxy) ServiceLocator.getInstance().retrieveProxy("LIBRARY_PROXY")).getCurrentBook();
	}

	/** Reads the open book's annotations. */
	public void start() {
		// Registering before the fetch means a result the fetch reports straight away still
		// reaches update.
		DataManager.getInstance().addObserver(this);
		DataManager.getInstance().fetchAnnotations(book().getId());
	}

	public void reloadAnnotations() {
		start();
	}

	public void release() {
		// After release no fetch result reaches update, so a load still under way leaves the store
		// unchanged.
		DataManager.getInstance().removeObserver(this);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** The types that the feeds show from the next refresh on. */
	public void setFilterTypes(ArrayList<String> filterTypes) {
		// The list is kept by reference and read at each refresh; nothing is refreshed here.
		this.filterTypes = filterTypes;
	}

	public void removeAnnotation(String id) {
		DataManager.getInstance().deleteAnnotation(id, false);
		// Iterates a copy so removing from all inside the loop cannot throw
		// ConcurrentModificationException; every entry with the id is removed.
		for (Annotation annotation : new ArrayList<Annotation>(all)) {
			if (annotation.getId().equals(id)) {
				all.remove(annotation);
			}
		}
		refresh();
	}

	@Override
	public void update(Observable observable, Object data) {
		NamedValue value = (NamedValue) data;
		// Any other title is ignored and leaves the proxy registered.
		if (value.title.equals("ANNOTATION_DATA_FETCHED") || value.title.equals("ANNOTATION_NO_DATA")) {
			DataManager.getInstance().removeObserver(this);
			all.clear();
			// A null value yields an empty array, so all ends up empty; entries that are not
			// objects are skipped.
			JSONArray list = value.value == null ? new JSONArray() : (JSONArray) value.value;
			for (int i = 0; i < list.length(); i++) {
				JSONObject json = list.optJSONObject(i);
				if (json != null) {
					all.add(Annotation.of(json));
				}
			}
			// Descending by timestamp: with timestamps 5 and 9, the one at 9 comes first.
			Collections.sort(all, new Comparator<Annotation>() {
				@Override
				public int compare(Annotation a, Annotation b) {
					return Long.compare(b.getTimestamp(), a.getTimestamp());
				}
			});
			loaded = true;
			refresh();
		}
	}

	/** Sorts the annotations into the store by the filter types and tells the screens. */
	public void refresh() {
		store.getAnnotations().clear();
		store.getNoteItems().clear();
		store.getHighlightItems().clear();
		store.getWeblinkItems().clear();
		store.getAnnotationItems().clear();
		store.getChapterItems().clear();
		store.getGroupItems().clear();
		ArrayList<Annotation> orphans = new ArrayList<Annotation>();
		for (Annotation annotation : all) {
			String type = annotation.getType();
			// startRange -1 marks an orphan, taken before the filter so orphans are kept whatever
			// the types; a missing startRange reads as 0 and is not an orphan.
			if (annotation.json().optInt("startRange") == -1) {
				orphans.add(annotation);
				continue;
			}
			// A highlight passes only when highlightsInFeeds is set, even if the filter lists its
			// type.
			if (!filterTypes.contains(type) || (type.equals("highlight") && !highlightsInFeeds)) {
				continue;
			}
			store.getAnnotations().add(annotation);
			if (type.equals("note")) {
				store.getNoteItems().add(annotation);
			} else if (type.equals("highlight")) {
				store.getHighlightItems().add(annotation);
			} else if (type.equals("weblink")) {
				store.getWeblinkItems().add(annotation);
			}
			if (annotation.isDirty()) {
				store.getAnnotationItems().add(annotation);
				addChapter(annotation);
			}
			// The groups string must exceed two characters, so "[]" or an empty value counts as no
			// group while ["g"] counts.
			if (annotation.json().optString("groups").length() > 2) {
				store.getGroupItems().add(annotation);
			}
		}
		// Orphans go in last, notifying the store's observers before the screens get
		// FILTERED_ANNOTATION_LIST.
		store.setOrphanAnnotations(orphans);
		sendNotification("FILTERED_ANNOTATION_LIST");
	}

	/** Counts the annotation's chapter once. */
	private void addChapter(Annotation annotation) {
		// A linear scan keeps each chapter id once; two unsynced annotations in chapter c1 add one
		// BookReference.
		String chapterId = annotation.json().optString("chapterId");
		for (BookReference chapter : store.getChapterItems()) {
			if (chapter.getId().equals(chapterId)) {
				return;
			}
		}
		store.getChapterItems().add(new BookReference(chapterId, annotation.getChapter()));
	}
}
