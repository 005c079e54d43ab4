package com.tordenex.reader.annotation.c;

import com.taldatra.model.NamedValue;
import com.taldatra.network.WebServiceClient;
import com.tordenex.bookshelf.BackgroundTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.reader.bridge.ReaderJsBridge;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Save and sync of a book's annotations: the stored annotations and the changed bookmarks go to the
 * service, whose reply (every device's annotations) is stored and handed to the page.
 */
final class AnnotationSync implements Observer {

	private final BookshelfProxy library;
	private final Book book;

	private AnnotationSync(BookshelfProxy library, Book book) {
		this.library = library;
		this.book = book;
	}

	static void send(BookshelfProxy library, Book book) {
		AnnotationSync sync = new AnnotationSync(library, book);
		DataManager.getInstance().addObserver(sync);
		DataManager.getInstance().fetchAnnotations(book.getId());
	}

	@Override
	public void update(Observable observable, Object data) {
		NamedValue value = (NamedValue) data;
		if (!value.title.equals("ANNOTATION_DATA_FETCHED") && !value.title.equals("ANNOTATION_NO_DATA")) {
			return;
		}
		DataManager.getInstance().removeObserver(this);
		final JSONObject request = new JSONObject();
		try {
			ArrayList<JSONArray> bookmarks = library.getAnnotationLists();
			request.put("annotations", value.value == null ? new JSONArray() : value.value);
			request.put("bookmarks", bookmarks.get(0));
			request.put("deletedAnnotations", bookmarks.get(1));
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
					if (reply.has("error")) {
						throw new IllegalStateException(reply.optString("message"));
					}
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
}
