/*
 * Turns the book's bookmark annotations into JSON rows. A click sends the reader a request built
 * from the book id and the row's "id" and "spineId".
 */
package com.tordenex.overview.tabs;

import com.tordenex.reader.annotation.model.Annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book's bookmarks; one opens the reader at its place. With none, the tab is disabled.
 */
public class BookmarksTabFragment extends BookTabFragment {

	@Override
	protected List<JSONObject> load() {
		ArrayList<JSONObject> bookmarks = new ArrayList<JSONObject>();
		for (Annotation bookmark : book.getBookmarks()) {
			bookmarks.add(bookmark.toJson(true));
		}
		// Checked on every refresh, so the tab is disabled again whenever the list comes back
		// empty.
		if (bookmarks.isEmpty()) {
			callback().disableBookmarksTab();
		}
		return bookmarks;
	}

	@Override
	protected void onItem(JSONObject item) {
		try {
			callback().openInReader(new JSONObject().put("key", book.getId()).put("type", "bookmark").put("id", item.optString("id"))
					.put("idref", item.optString("spineId")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
