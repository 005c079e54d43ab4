/*
 * The requests the overview tabs send up; each tab reaches it by casting its host activity to this
 * type.
 */
package com.tordenex.overview;

import com.tordenex.main.bookshelf.AssetData;

import org.json.JSONObject;

/**
 * What the overview's tabs ask of the overview screen.
 */
public interface OverviewCallback {

	void validateRegistration(JSONObject asset);

	void openInReader(JSONObject asset);

	void sendAssetEvent(int code, AssetData asset);

	void disableBookmarksTab();
}
