/*
 * The reader's annotation hub, registered as "AnnotationsMediator". It holds the page's current
 * selection and its text, plus the stored annotations last read by readStored. Page reports come
 * in through the AnnotationsMediator methods and are written to DataManager. Requests from the
 * reader and feeds screens go out to ReaderJsBridge. The library proxy, current book and page
 * mediator are looked up from the facade on every call rather than held.
 */
package com.tordenex.reader.annotation.controller;

import android.app.Activity;

import com.taldatra.model.NamedValue;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.DataManager;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.reader.ReaderBridge;
import com.tordenex.reader.annotation.manager.AnnotationManager;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.bridge.AnnotationsMediator;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.controller.ReaderPageMediator;
import com.tordenex.reader.controller.ReaderViewMediator;
import com.tordenex.reader.feeds.model.FeedsDataStore;
import com.tordenex.reader.feeds.proxy.FeedsProxy;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The open book's annotations, registered as "AnnotationsMediator": the page creates, changes and
 * deletes them through its bridge, they are kept in the database and the book's bookmarks, and
 * the app's screens send their changes to the page.
 */
public class AnnotationsMediatorImpl extends Mediator implements ReaderBridge, AnnotationsMediator, AnnotationManager {

	/**
	 * Set by setSelectionData and setNoteText, and cleared together by clearSelection and cleanup.
	 */
	private String selectedText;
	private JSONObject selection;
	/**
	 * Filled asynchronously by readStored; findAnnotation searches it after the feeds stores.
	 */
	private JSONArray stored = new JSONArray();

	public AnnotationsMediatorImpl(Activity activity) {
		super("AnnotationsMediator", activity);
	}

	public void setActivity(Activity activity) {
		setViewComponent(activity);
	}

	private BookshelfProxy library() {
		return (BookshelfProxy) getFacade().retrieveProxy("LIBRARY_PROXY");
	}

	private Book book() {
		return library().getCurrentBook();
	}

	private ReaderJsBridge page() {
		return ReaderJsBridge.getInstance();
	}

	// ReaderBridge: the reader screen's requests

	/** Sends an annotation of a type, with the mode (create, update, delete, preview...), to the page. */
	@Override
	public void dispatchEvent(String type, JSONObject data, String mode) {
		// With no page bridge, the event is dropped.
		if (page() != null) {
			page().processAnnotation(type, data, mode);
		}
	}

	/** Removes an annotation: from the database, then from the page, with its type. */
	@Override
	public void handleAnnotation(JSONObject annotation) {
		// The type is looked up before the delete; an id found nowhere is sent as a "highlight".
		Annotation found = findAnnotation(annotation.optString("id"));
		DataManager.getInstance().deleteAnnotation(annotation.optString("id"), false);
		dispatchEvent(found == null ? "highlight" : found.getType(), annotation, "delete");
	}

	/** Back to the library: the reader closes, as when its page asks to (134). */
	@Override
	public void setSelectionEnabled(boolean enabled) {
		menu().closeBook();
	}

	/** Save and sync: the book's changed annotations and bookmarks go to the service. */
	@Override
	public void reload() {
		AnnotationSync.send(library(), book());
	}

	/** An annotation that the screen deleted leaves the database. */
	@Override
	public void loadUrl(String annotationId) {
		DataManager.getInstance().deleteAnnotation(annotationId, false);
	}

	/** Drops the selection, on the page too when there is one. */
	@Override
	public void clearSelection() {
		// The page is told only when a selection was recorded; the fields are cleared either way.
		if (selection != null && page() != null) {
			page().removeSelection();
		}
		selection = null;
		selectedText = null;
	}

	/** Moves the page to an annotation. */
	@Override
	public void runScript(String annotationId) {
		page().moveToAnnotation(annotationId);
	}

	/** The shelf's books, [{id, title, chapters: [{title, spineId}]}], that a hyperlink may point to; a book on the device has its chapters. */
	@Override
	public String getCurrentUrl() {
		JSONArray books = new JSONArray();
		try {
			for (Book book : library().getBooks()) {
				// Each book's toc is loaded before its entries are read.
				library().loadBookFiles(book, "toc", false);
				JSONArray chapters = new JSONArray();
				for (JSONObject chapter : book.getTocEntries()) {
					JSONArray spines = chapter.optJSONArray("spines");
					// A chapter's spineId is that of its first spine, or its own "id" when it has
					// no spines; e.g. {id: "c3", spines: []} gives spineId "c3".
					chapters.put(new JSONObject().put("title", chapter.optString("title"))
							.put("spineId", spines == null || spines.length() == 0 ? chapter.optString("id") : spines.getJSONObject(0).optString("spineId")));
				}
				books.put(new JSONObject().put("id", book.getId()).put("title", book.getTitle()).put("chapters", chapters));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return books.toString();
	}

	@Override
	public void hideMenu() {
		if (page() != null) {
			page().removeAnnotationMenu();
		}
	}

	/** Whether a selection waits to become an annotation: there is one and it overlaps none. */
	@Override
	public boolean isLoaded() {
		// A missing "overlap" flag counts as no overlap.
		return selection != null && !selection.optBoolean("overlap", false);
	}

	@Override
	public void cleanup() {
		selection = null;
		selectedText = null;
	}

	/** The page's current selection, {} when there is none. */
	public JSONObject getSelection() {
		// Returns the held selection object itself, so a caller's changes reach it.
		return selection == null ? new JSONObject() : selection;
	}

	public String getSelectedText() {
		return selectedText == null ? "" : selectedText;
	}

	// AnnotationsMediator: the page's reports

	/** A new annotation is stored, not yet synced and so only in this session; a voice note or file also gets its upload record. */
	@Override
	public void createAnnotation(JSONObject params) {
		try {
			// Both flags are added only when the page sent no "isDirty"; an annotation that has
			// one keeps its values and gets no "inSession".
			if (!params.has("isDirty")) {
				params.put("isDirty", true).put("inSession", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// withBook fills in bookId, groups and lastModifiedTime where they are missing before the
		// insert.
		DataManager.getInstance().insertAnnotation(withBook(params));
		String type = params.optString("type");
		// Voice and file notes also get an upload row, tied by the annotation's id, with status
		// "0" and an empty fileId.
		if (type.equals("voice") || type.equals("file")) {
			try {
				DataManager.getInstance().insertAnnotationUpload(new JSONObject().put("bookId", book().getId())
						.put("id", params.optString("id")).put("status", "0").put("isDirty", true)
						.put("downloadUrl", params.optString("downloadUrl")).put("fileId", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private JSONObject withBook(JSONObject params) {
		try {
			if (!params.has("bookId")) {
				// Each default is set only when its key is absent, so values the page sent win;
				// "groups" is the string "[]", not an array.
				params.put("bookId", book().getId());
			}
			if (!params.has("groups")) {
				params.put("groups", "[]");
			}
			if (!params.has("lastModifiedTime")) {
				params.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	@Override
	public void updateAnnotation(JSONObject annotation) {
		try {
			// An update always restamps lastModifiedTime, so withBook's time default never applies
			// here.
			annotation.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
			DataManager.getInstance().updateAnnotation(withBook(annotation), true, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteAnnotation(JSONObject params) {
		// Deletes by id only; unlike handleAnnotation, it does not tell the page.
		DataManager.getInstance().deleteAnnotation(params.optString("id"), false);
	}

	@Override
	public void clearAnnotations() {
		clearSelection();
	}

	/** The annotations under a tap: the annotation menu shows them, and the stored ones are read for its actions. */
	@Override
	public void setAnnotationData(String annotationData) {
		// readStored is started before the menu is shown, so that the menu's actions can find the
		// stored annotations.
		readStored();
		try {
			menu().showAnnotationMenu(new JSONObject(annotationData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ReaderPageMediator menu() {
		// Reached through ReaderViewMediator's page on every call.
		return ((ReaderViewMediator) getFacade().retrieveMediator("ReaderViewMediator")).getPage();
	}

	/** A tapped bookmark: the bookmark menu shows it. */
	@Override
	public void setBookmarkData(JSONObject bookmarkData) {
		menu().showBookmarkMenu(bookmarkData);
	}

	/** A bookmark's new name. */
	public void renameBookmark(String bookmarkId, String name) {
		// Only the first bookmark with the id is renamed; an unknown id does nothing.
		for (Annotation annotation : book().getAnnotations()) {
			if (annotation.getId().equals(bookmarkId)) {
				try {
					// The bookmark is saved through the library, then shown on the page as a
					// "bookmark" update.
					JSONObject renamed = annotation.toJson(true).put("title", name);
					library().saveAnnotation(renamed.toString(), false, book().getId(), false);
					dispatchEvent("bookmark", renamed, "update");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}

	/** A highlight's new colour, {id, cssClass}: stored and shown. */
	@Override
	public void setHighlightColor(JSONObject params) {
		Annotation annotation = findAnnotation(params.optString("id"));
		try {
			// An annotation found anywhere is copied with the new cssClass. Otherwise params
			// itself, holding only what the caller sent, is saved and shown.
			JSONObject changed = annotation == null ? params : annotation.toJson(true).put("cssClass", params.optString("cssClass"));
			changed.put("type", "highlight");
			// Saving through updateAnnotation restamps the time and fills in bookId before the
			// page is told.
			updateAnnotation(changed);
			dispatchEvent("highlight", changed, "update");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setAnnotationPosition(String position) {
		try {
			JSONObject json = new JSONObject(position);
			// A position without "id" throws here and is only logged.
			DataManager.getInstance().updateAnnotationPosition(json.getString("id"), json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The page's current selection: its text and range, and whether it overlaps an annotation. */
	@Override
	public void setSelectionData(String selectionData) {
		try {
			// On unparsable data, the previous selection and text are kept.
			selection = new JSONObject(selectionData);
			selectedText = selection.optString("selectedText");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setHighlightData(String highlightData) {
		// Highlight data is read exactly as a selection.
		setSelectionData(highlightData);
	}

	@Override
	public void setNoteText(String noteText) {
		// Replaces only the text; the selection range stays.
		selectedText = noteText;
	}

	@Override
	public void setSelectedAnnotationId(String dataId) {
		page().moveToAnnotation(dataId);
	}

	/** Reads the book's stored annotations, which findAnnotation searches too. */
	private void readStored() {
		// The observer removes itself after the first annotations notice, so each call reads
		// stored once.
		DataManager.getInstance().addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				NamedValue value = (NamedValue) data;
				if (value.title.equals("ANNOTATION_DATA_FETCHED") || value.title.equals("ANNOTATION_NO_DATA")) {
					DataManager.getInstance().removeObserver(this);
					stored = value.value == null ? new JSONArray() : (JSONArray) value.value;
				}
			}
		});
		DataManager.getInstance().fetchAnnotations(book().getId());
	}

	// AnnotationManager: the feeds screens' requests

	/** An annotation of the open book: of the feeds, the stored ones or the bookmarks; or null. */
	@Override
	public Annotation findAnnotation(String id) {
		// Searched in order: the feeds and retag stores (their annotations, then orphans), then
		// the last stored read, then the book's annotations. The first id match wins.
		for (String name : new String[] { "FEEDS_PROXY", "RETAG_PROXY" }) {
			// A proxy not registered in the facade is skipped.
			if (getFacade().hasProxy(name)) {
				FeedsDataStore store = ((FeedsProxy) getFacade().retrieveProxy(name)).getFeedsState();
				ArrayList<Annotation> all = new ArrayList<Annotation>(store.getAnnotations());
				all.addAll(store.getOrphanAnnotations());
				for (Annotation annotation : all) {
					if (annotation.getId().equals(id)) {
						return annotation;
					}
				}
			}
		}
		for (int i = 0; i < stored.length(); i++) {
			if (stored.optJSONObject(i).optString("id").equals(id)) {
				// A stored row is turned into an Annotation only when it matches.
				return Annotation.of(stored.optJSONObject(i));
			}
		}
		for (Annotation annotation : book().getAnnotations()) {
			if (annotation.getId().equals(id)) {
				return annotation;
			}
		}
		return null;
	}

	/** Records a voice note's download, {id, label, url, fileId, type}. */
	@Override
	public void sendVoiceDownload(String download) {
		try {
			JSONObject json = new JSONObject(download);
			// The new download row is keyed by the note's id and the current book, and starts with
			// downloadStatus 0.
			DataManager.getInstance().insertAnnotationDownload(new JSONObject().put("bookId", book().getId())
					.put("id", json.optString("id")).put("downloadUrl", json.optString("url"))
					.put("fileId", json.optString("fileId")).put("downloadStatus", 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Records a voice note's download progress. */
	@Override
	public void sendVoiceProgress(String progress) {
		try {
			JSONObject json = new JSONObject(progress);
			// A progress without "status" is recorded as 1.
			DataManager.getInstance().updateAnnotationDownloadStatus(new JSONObject().put("id", json.optString("id"))
					.put("downloadStatus", json.optInt("status", 1)).put("downloadUrl", json.optString("url"))
					.put("fileId", json.optString("fileId")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void discardChanges() {
		clearSelection();
	}

	/** Re-tag: the orphan annotation takes the current selection's place. */
	@Override
	public void updateTag(String id, JSONObject annotation, String mode) {
		try {
			// Works on a copy, so the caller's annotation object stays unchanged.
			JSONObject placed = new JSONObject(annotation.toString());
			if (selection != null) {
				// Only the range and place keys the selection actually has are copied; with no
				// selection, the annotation keeps its old place.
				for (String key : new String[] { "startRange", "endRange", "chapterId", "topicId", "spineId" }) {
					if (selection.has(key)) {
						placed.put(key, selection.get(key));
					}
				}
			}
			DataManager.getInstance().updateAnnotationPosition(id, placed);
			// The page gets the moved annotation under its own type and with the caller's mode.
			dispatchEvent(placed.optString("type"), placed, mode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
