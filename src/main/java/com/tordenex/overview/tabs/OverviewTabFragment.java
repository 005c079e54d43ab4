package com.tordenex.overview.tabs;

import co.uk.dynamicreader.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book's details; its message tells that enrichments come with the download.
 */
public class OverviewTabFragment extends BookTabFragment {

	@Override
	protected List<JSONObject> load() {
		message.setText(R.string.OVERVIEW_ENRICHMENTS_AFTER_DOWNLOAD);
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

	public void setMessageVisibility(int visibility) {
		message.setVisibility(visibility);
	}
}
