/*
 * Drives the app as a person would, from a clean start to an open book. start resets the listed
 * singletons and the facade and starts the test server, and the constructor then launches the
 * shelf activity. logIn, overview, download and read step through the launcher, the overview and
 * the reader, each waiting until its screen shows the expected state. overviewRequest is shared
 * between overview and reader, so reader must follow overview on the same instance. The proxy
 * accessors read from ServiceLocator, so they depend on the registrations made by the launch.
 */
package com.tordenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import apiserver.ApiServer;

import co.uk.dynamicreader.R;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bridge.JsBridge;
import com.tordenex.common.BookStorage;
import com.tordenex.download.proxy.DownloadProxy;
import com.tordenex.main.SessionState;
import com.tordenex.main.DataManager;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The app as a person starts it: the launcher with its login form and shelf, the screens that it opens, and the parts
 * that the start registered in the facade.
 */
public class AppParts {

	public final ApiServer server;
	public final BookshelfActivity shelf;
	/**
	 * Request intent of the last overview opened; reader hands the overview's result back against
	 * it.
	 */
	private Intent overviewRequest;

	private AppParts(ApiServer server) {
		this.server = server;
		// Launching in the constructor means every AppParts owns a shown launcher from the start.
		this.shelf = launch();
	}

	/** A first start: no stored data, nothing registered; the launcher shows its login form. */
	public static AppParts start() throws Exception {
		ApiServer server = TestServer.start();
		// Singletons left by an earlier test would otherwise carry its data and observers into
		// this one.
		TestSupport.clearStatic(DataManager.class, "instance");
		TestSupport.clearStatic(BookStorage.class, "instance");
		TestSupport.clearStatic(JsBridge.class, "instance");
		TestSupport.clearStatic(com.taldatra.util.ImageLoadNotifier.class, "instance");
		TestSupport.freshFacade();
		SessionState.isTtsPlayerVisible = false;
		return new AppParts(server);
	}

	/** A first start and a log-in through the form, with the shelf shown. */
	public static AppParts loggedIn(String email, String password) throws Exception {
		return start().logIn(email, password);
	}

	/** Starts the launcher again, as after the app was closed, and waits for its form or shelf. */
	public static BookshelfActivity launch() {
		BookshelfActivity activity = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
		// Either state ends the wait: the login form or the shelf.
		TestSupport.idleUntil(() -> activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
				|| activity.findViewById(R.id.shelf).getVisibility() == View.VISIBLE, "the start");
		return activity;
	}

	/** Fills in the login form and waits for the shelf to show the user's books. */
	public AppParts logIn(String email, String password) {
		type(shelf, R.id.edt_email, email);
		type(shelf, R.id.edt_password, password);
		shelf.findViewById(R.id.btn_login).performClick();
		// rows searches the whole shelf list tree, so the wait ends once any book is listed.
		TestSupport.idleUntil(() -> rows(shelf.findViewById(R.id.shelf_list)).size() > 0, "the shelf");
		return this;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public ServiceLocator facade() {
		return ServiceLocator.getInstance();
	}

	public BookshelfProxy library() {
		// Proxies are looked up by key on each call, so a proxy re-registered in the facade is
		// seen without storing it here.
		return (BookshelfProxy) facade().retrieveProxy("LIBRARY_PROXY");
	}

	public UserProxy users() {
		return (UserProxy) facade().retrieveProxy("USER_PROXY");
	}

	public DownloadProxy downloads() {
		return (DownloadProxy) facade().retrieveProxy("DOWNLOAD_PROXY");
	}

	public DataManager dm() {
		return DataManager.getInstance();
	}

	/** The rows of the lists under a view, as their adapters give them. */
	public static List<String> rows(View view) {
		List<String> rows = new ArrayList<String>();
		// A ListView with no adapter falls through to the ViewGroup branch, and its children are
		// searched instead.
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
				rows.add(String.valueOf(((ListView) view).getAdapter().getItem(i)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rows.addAll(rows(((ViewGroup) view).getChildAt(i)));
			}
		}
		return rows;
	}

	/** Taps a view as a person can: only a shown, enabled one. */
	public static void click(View view) {
		// isShown is false when the view or any ancestor is not visible, so this matches what a
		// person could reach.
		if (!view.isShown() || !view.isEnabled()) {
			throw new AssertionError(view + " cannot be tapped");
		}
		view.performClick();
	}

	/** Taps the first list row under the view that starts with the text; false when there is none. */
	public static boolean tap(View view, String text) {
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (String.valueOf(list.getAdapter().getItem(i)).startsWith(text)) {
					// The row view is built fresh for the click, and the position doubles as the
					// item id.
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps a book on the shelf and opens the overview that it starts. */
	public ActivityOverview overview(String title) {
		if (!tap(shelf.findViewById(R.id.shelf_list), title)) {
			throw new AssertionError(title + " is not on the shelf");
		}
		// Stored for reader, which must deliver the overview's result against this request.
		overviewRequest = shadowOf(shelf).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ActivityOverview.class, overviewRequest).setup().get();
	}

	/** Taps Download in the overview and waits for the book to be on the device. */
	public Book download(ActivityOverview overview) {
		final Book book = library().getCurrentBook();
		click(overview.findViewById(R.id.btn_read));
		// Waits until getDownloadStatus reports 1, the value read checks to skip the download.
		TestSupport.idleUntil(() -> book.getDownloadStatus() == 1, "the download");
		return book;
	}

	/** Hands the overview's result (Read now, or a chapter of its contents) to the shelf and opens the reader it starts. */
	public ReaderActivity reader(ActivityOverview overview) {
		shadowOf(shelf).receiveResult(overviewRequest, shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
		return Robolectric.buildActivity(ReaderActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
	}

	/** The book downloaded from its overview, unless it is on the device, and opened with Read now. */
	public ReaderActivity read(String title) {
		ActivityOverview overview = overview(title);
		// btn_read is tapped once inside download and then again here to open the book, so a book
		// not yet on the device takes two taps.
		if (library().getCurrentBook().getDownloadStatus() != 1) {
			download(overview);
		}
		click(overview.findViewById(R.id.btn_read));
		return reader(overview);
	}
}
