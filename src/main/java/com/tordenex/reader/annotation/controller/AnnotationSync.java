/*
 * Runs one sync as a chain of DataManager notices. send registers a new instance and fetches the
 * book's annotations; their arrival strips the local flags and asks for the deleted ids. That
 * answer unregisters the instance and posts in a BackgroundTask. A reply without "error" marks the
 * sent data clean, is merged into the library and reaches the page; any failure tells the page the
 * sync failed.
 */
package com.tordenex.reader.annotation.controller;

import com.taldatra.model.NamedValue;
import com.taldatra.network.WebServiceClient;
import com.tordenex.bookshelf.BackgroundTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.bridge.ReaderJsBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save and sync of a book's annotations: the stored annotations (without their local state), the ids of the deleted
 * ones and the changed bookmarks go to the service, whose reply (every device's annotations) is stored and handed to the page; what was
 * sent is then clean, and the deleted bookmarks are gone.
 */
final class AnnotationSync implements Observer {

	private final BookshelfProxy library;
	private final Book book;
	/**
	 * Empty until the fetch answers; post sends whatever it holds at that point.
	 */
	private JSONArray annotations = new JSONArray();

	private AnnotationSync(BookshelfProxy library, Book book) {
		this.library = library;
		this.book = book;
	}

	static void send(BookshelfProxy library, Book book) {
		AnnotationSync sync = new AnnotationSync(library, book);
		// Registered before the fetch, so even an immediate notice reaches it; it removes itself
		// only when the deleted ids arrive.
		DataManager.getInstance().addObserver(sync);
		DataManager.getInstance().fetchAnnotations(book.getId());
	}

	@Override
	@SuppressWarnings("unchecked")
	public void update(Observable observable, Object data) {
		NamedValue value = (NamedValue) data;
		// ANNOTATION_NO_DATA with a null value gives an empty array, so the sync still goes on to
		// fetch the deleted ids.
		if (value.title.equals("ANNOTATION_DATA_FETCHED") || value.title.equals("ANNOTATION_NO_DATA")) {
			annotations = value.value == null ? new JSONArray() : (JSONArray) value.value;
			for (int i = 0; i < annotations.length(); i++) {
				JSONObject annotation = annotations.optJSONObject(i);
				// The local-only flags are taken off before the annotations are sent.
				annotation.remove("isDirty");
				annotation.remove("inSession");
				annotation.remove("deleted");
			}
			DataManager.getInstance().fetchDeletedAnnotationIds();
		} else if (value.title.equals("deletedAnnotationsFetched")) {
			DataManager.getInstance().removeObserver(this);
			post((List<String>) value.value);
		}
	}

	private void post(List<String> deletedIds) {
		final JSONObject request = new JSONObject();
		try {
			ArrayList<JSONArray> bookmarks = library.getAnnotationLists();
			// Index 0 is sent as "bookmarks". Index 1, with the deleted annotation ids appended,
			// is sent as "deletedAnnotations".
			JSONArray deleted = bookmarks.get(1);
			for (String id : deletedIds) {
				deleted.put(id);
			}
			request.put("annotations", annotations);
			request.put("bookmarks", bookmarks.get(0));
			request.put("deletedAnnotations", deleted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return new WebServiceClient().post(ApiUrls.getAnnotationsUrl(book.getId()), request.toString(), null);
			}

			@Override
			protected void onPostExecute(String result) {
				ReaderJsBridge page = ReaderJsBridge.getInstance();
				try {
					JSONObject reply = new JSONObject(result);
					// A reply holding "error" is turned into an exception, so it takes the same
					// failure path as unparsable text.
					if (reply.has("error")) {
						throw new IllegalStateException(reply.optString("message"));
					}
					// The sent data is marked clean before the reply is merged into the library.
					markSent();
					library.syncBookData(reply, book);
					if (page != null) {
						page.sendSyncData(result);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (page != null) {
						page.syncDataFailed();
					}
				}
			}
		}.execute();
	}

	/** The sent annotations are clean and known to the service; the sent bookmarks are clean, the deleted ones gone. */
	private void markSent() throws JSONException {
		for (int i = 0; i < annotations.length(); i++) {
			DataManager.getInstance().updateAnnotation(annotations.getJSONObject(i), false, false);
		}
		// Iterates over a copy, so deleted bookmarks can be removed from the book's list during
		// the loop.
		for (Annotation bookmark : new ArrayList<Annotation>(book.getAnnotations())) {
			if (bookmark.isDeleted()) {
				book.getAnnotations().remove(bookmark);
			} else {
				bookmark.setDirty(false);
			}
		}
		library.setAnnotationsEnabled(false);
		DataManager.getInstance().saveBookmarks(book.buildBookmarks(false), book.getId(), false);
	}
}
