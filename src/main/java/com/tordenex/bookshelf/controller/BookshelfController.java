/*
 * Connects the shelf screen to PureMVC notifications. The facade delivers each name listed in
 * listNotificationInterests to handleNotification, which calls into BookshelfActivity or the
 * library proxy. The mediator is bound to one activity, read back as its view component, which is
 * why BookshelfActivity replaces it on each creation. getJsData, closeView and logEvent serve the
 * JavaScript bridge that the activity points at this mediator.
 */
package com.tordenex.bookshelf.controller;

import com.taldatra.dialog.CustomAlertDialog;
import com.taldatra.util.NetworkUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.DataManager;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.bookshelf.UserProxy;

import co.uk.dynamicreader.R;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shelf screen's mediator: it shows the login form or the shelf as the session says, refreshes
 * the shelf when the library changes and shows the service's errors.
 */
public class BookshelfController extends Mediator {

	public BookshelfController(BookshelfActivity activity) {
		super("BookshelfController", activity);
	}

	private BookshelfActivity activity() {
		return (BookshelfActivity) getViewComponent();
	}

	private BookshelfProxy library() {
		return (BookshelfProxy) getFacade().retrieveProxy("LIBRARY_PROXY");
	}

	@Override
	public String[] listNotificationInterests() {
		// Each name must match the name a sender uses character for character, or the notification
		// never arrives here.
		return new String[] { "LOGIN_STATE_FETCHED", "LOGIN_FAILED", "INITIALIZE_EXCEPTION_HANLDER", "fetchBookshelfData",
				"BOOKSHELF_DATA_FETCHED", "UPDATED_BOOKSHELF", "checkNetworkStatusForBookshelfUpdate" };
	}

	@Override
	public void handleNotification(INotification notification) {
		String name = notification.getName();
		if (name.equals("LOGIN_STATE_FETCHED")) {
			// Only a body of Boolean.TRUE counts as logged in; false, null or any other body shows
			// the login form.
			if (Boolean.TRUE.equals(notification.getBody())) {
				activity().showShelf();
				library().loadBookshelf();
			} else {
				activity().showLogin();
			}
		} else if (name.equals("LOGIN_FAILED")) {
			CustomAlertDialog.getInstance().show(activity(), activity().getString(R.string.LOGIN_FAILED_MESSAGE),
					activity().getString(R.string.COMMON_ERROR));
		} else if (name.equals("INITIALIZE_EXCEPTION_HANLDER")) {
			// The message text travels in the notification's type field.
			CustomAlertDialog.getInstance().show(activity(), notification.getType(), activity().getString(R.string.COMMON_ERROR));
		} else if (name.equals("fetchBookshelfData")) {
			library().fetchBookshelfFromServer(false);
		} else if (name.equals("checkNetworkStatusForBookshelfUpdate")) {
			// Any network type of 1 or more counts as online.
			library().onRefreshComplete(NetworkUtils.getNetworkType(activity()) >= 1, false);
		} else {
			// BOOKSHELF_DATA_FETCHED and UPDATED_BOOKSHELF both land here and redraw the list.
			activity().showBooks(library().getBooks());
		}
	}

	/** The shelf for the screen's page: the user's name and the titles. */
	public String getJsData() {
		JSONObject data = new JSONObject();
		try {
			UserProxy users = (UserProxy) getFacade().retrieveProxy("USER_PROXY");
			JSONArray titles = new JSONArray();
			for (Book book : library().getBooks()) {
				titles.put(book.getTitle());
			}
			data.put("userName", users.getUserModel().getFullName()).put("books", titles);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// For two books the result reads {"userName":"…","books":["A","B"]}. After a JSON error,
		// whatever was put so far is returned.
		return data.toString();
	}

	/** Closes the screen's page. */
	public void closeView() {
		activity().hidePage();
	}

	public void logEvent(String type, String data) {
		DataManager.getInstance().insertAnalytics(type, data);
	}
}
