/*
 * Shows the book's ISBN and version as two fixed rows, each a localised label followed by the
 * value. It also sets the message line's visibility from the download status. Clicking a row does
 * nothing.
 */
package com.tordenex.overview.tabs;

import android.view.View;

import co.uk.dynamicreader.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book's details; until the book is downloaded, its message tells that enrichments come with the download.
 */
public class OverviewTabFragment extends BookTabFragment {

	@Override
	protected List<JSONObject> load() {
		message.setText(R.string.OVERVIEW_ENRICHMENTS_AFTER_DOWNLOAD);
		// Download status 1 hides the message; any other value shows it.
		message.setVisibility(book.getDownloadStatus() == 1 ? View.GONE : View.VISIBLE);
		ArrayList<JSONObject> details = new ArrayList<JSONObject>();
		try {
			details.add(new JSONObject().put("title", getActivity().getString(R.string.OVERVIEW_ISBN) + " " + book.getIsbn()));
			details.add(new JSONObject().put("title", getActivity().getString(R.string.OVERVIEW_VERSION) + " " + book.getVersion()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return details;
	}

	@Override
	protected void onItem(JSONObject item) {
	}

	/**
	 * Lets the overview change the message's visibility after load has set it.
	 */
	public void setMessageVisibility(int visibility) {
		message.setVisibility(visibility);
	}
}
