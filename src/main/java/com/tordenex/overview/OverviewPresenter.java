/*
 * Contract for the mediator that ActivityOverview gets from ApplicationMediator: bound to the
 * activity, sent numeric events with JSON, string or book-id data, closed on destroy.
 */
package com.tordenex.overview;

import android.app.Activity;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.json.JSONObject;

public interface OverviewPresenter extends IMediator {
	
	public void close();

	public void setActivity(Activity activity);

	public void showRedeemAccess(String bookId, String coverImagePath);

	public void sendEvent(int event, JSONObject obj);

	public void sendEvent(int event, String data);

	public void sendBookEvent(int event, String bookId);
	
 
}
