package com.tordenex.overview;

import android.app.Activity;

import org.a.a.a.b.d_2;
import org.json.JSONObject;

public interface OverviewPresenter extends d_2 {
	
	public void close();

	public void setActivity(Activity activity);

	public void showRedeemAccess(String bookId, String coverImagePath);

	/**
	 * Event ids are plain ints. The overview screen sends 100 from read or update and 101 from
	 * cancel.
	 */
	public void sendEvent(int event, JSONObject obj);

	public void sendEvent(int event, String data);

	public void sendBookEvent(int event, String bookId);
	
 
}
