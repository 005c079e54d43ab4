/*
 * Lists the book's table-of-contents entries and watches the book, so a "cleartoc" notice empties
 * the entries and redraws the list. A click opens the reader at the entry's href and first spine,
 * unless the book is not usable.
 */
package com.tordenex.overview.tabs;

import com.taldatra.model.NamedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book's table of contents; a chapter opens the reader there.
 */
public class ContentsTabFragment extends BookTabFragment implements Observer {

	@Override
	protected List<JSONObject> load() {
		// Removing before adding keeps a single registration, however many times refresh calls
		// load.
		book.deleteObserver(this);
		book.addObserver(this);
		return new ArrayList<JSONObject>(book.getTocEntries());
	}

	@Override
	protected void onItem(JSONObject item) {
		if (!usable()) {
			return;
		}
		try {
			// Only the first spine is used; an entry without "spines" throws here, and the error
			// is just logged.
			JSONObject spine = item.getJSONArray("spines").getJSONObject(0);
			callback().openInReader(new JSONObject().put("key", book.getId()).put("href", item.optString("href"))
					.put("idref", spine.optString("spineId")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** A book that is about to be updated drops its old contents. */
	@Override
	public void update(Observable observable, Object data) {
		if (((NamedValue) data).title.equals("cleartoc")) {
			book.getTocEntries().clear();
			refresh();
		}
	}
}
