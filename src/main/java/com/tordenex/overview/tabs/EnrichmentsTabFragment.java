/*
 * Parses each enrichment asset's JSON into a row. A click passes the row either to the overview's
 * registration check or back as an asset event with code OPEN_ENRICHMENT, depending on its
 * "registrationRequired" flag.
 */
package com.tordenex.overview.tabs;

import com.tordenex.main.bookshelf.AssetData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book's enrichments; one is opened through the overview, after a registration check when it asks for one.
 */
public class EnrichmentsTabFragment extends BookTabFragment {

	public static final int OPEN_ENRICHMENT = 1;

	@Override
	protected List<JSONObject> load() {
		ArrayList<JSONObject> enrichments = new ArrayList<JSONObject>();
		for (AssetData asset : book.getEnrichments()) {
			try {
				// An asset whose JSON does not parse is logged and left out of the list.
				enrichments.add(new JSONObject(asset.getJson()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return enrichments;
	}

	@Override
	protected void onItem(JSONObject item) {
		if (item.optBoolean("registrationRequired")) {
			callback().validateRegistration(item);
		} else {
			callback().sendAssetEvent(OPEN_ENRICHMENT, new AssetData(item.toString()));
		}
	}

	/** Reads the enrichments again and shows the one at position. */
	public void refresh(int displayMode, int position) {
		refresh();
		// setSelection runs after refresh has set the new adapter, so it scrolls the rebuilt list.
		list.setSelection(position);
	}
}
