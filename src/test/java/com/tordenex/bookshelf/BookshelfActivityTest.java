/*
 * Drives the app from its first screen through AppParts against a fake server that logs each
 * request as "METHOD path". The tests cover logging in, a rejected password, restoring a saved
 * session, opening a book's overview and then the reader, the shelf menu, and the shelf's web page
 * bridge. Static singletons are cleared between launches to imitate a new process. screen walks
 * the view tree into plain lines so print can show what a person would see at each step.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.main.DataManager;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.bridge.BookshelfJsBridge;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app from its start. startLogsInAndShowsTheShelf is also the README's start command: it prints what the screen
 * shows (log in as -Demail=... -Dpassword=..., by default the server's first user).
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfActivityTest {

	/** What a person sees: the visible texts, the list rows and the hints of empty fields. */
	static List<String> screen(View view) {
		// Lines are gathered depth-first in child order, so the output follows the layout from top
		// to bottom.
		List<String> lines = new ArrayList<String>();
		// An invisible view hides its whole subtree: nothing under a GONE or INVISIBLE parent is
		// listed.
		if (view.getVisibility() != View.VISIBLE) {
			return lines;
		}
		// A list is read through its rows, each prefixed with an asterisk, and its child views are
		// not walked.
		if (view instanceof ListView) {
			for (String row : AppParts.rows(view)) {
				lines.add("* " + row);
			}
		} else if (view instanceof EditText) {
			// EditText is tested before the TextView branch because it is itself a TextView. A
			// field shows its typed text, or its hint when empty: an empty field with hint H gives
			// [H].
			EditText field = (EditText) view;
			lines.add("[" + (field.getText().length() > 0 ? field.getText() : field.getHint()) + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			// Only reached for groups; a TextView with empty text fails both earlier tests and
			// adds nothing, since it is not a ViewGroup either.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lines.addAll(screen(((ViewGroup) view).getChildAt(i)));
			}
		}
		return lines;
	}

	static void print(String step, Activity activity) {
		System.out.println("--- " + step + " ---");
		// The decor view covers the whole window, action bar included, not just the content
		// layout.
		for (String line : screen(activity.getWindow().getDecorView())) {
			System.out.println(line);
		}
	}

	private static List<String> shelf(Activity activity) {
		return AppParts.rows(activity.findViewById(R.id.shelf_list));
	}

	@Test
	public void startLogsInAndShowsTheShelf() throws Exception {
		AppParts app = AppParts.start();
		print("start", app.shelf);
		assertEquals(View.VISIBLE, app.shelf.findViewById(R.id.login_form).getVisibility());

		String email = System.getProperty("email", "ann@example.org");
		AppParts.type(app.shelf, R.id.edt_email, email);
		AppParts.type(app.shelf, R.id.edt_password, System.getProperty("password", "reader1"));
		app.shelf.findViewById(R.id.btn_login).performClick();
		// Because && binds tighter than ||, the wait ends once the shelf has rows, or once the
		// empty-shelf message shows and the sync for this user has been posted.
		TestSupport.idleUntil(() -> !shelf(app.shelf).isEmpty() || app.shelf.findViewById(R.id.shelf_empty).getVisibility() == View.VISIBLE
				&& app.server.requests.contains("POST /api/user/" + app.users().getUserModel().getUserId() + "/sync"), "the shelf");
		print("logged in", app.shelf);
		assertEquals(View.GONE, app.shelf.findViewById(R.id.login_form).getVisibility());
		// The expected titles come from the fake server's own record of the user's books, in that
		// order, so the shelf must list them in the same order.
		JSONArray held = app.server.user(app.users().getUserModel().getUserId()).getJSONArray("books");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < held.length(); i++) {
			titles.add(app.server.book(held.getString(i)).getString("title"));
		}
		assertEquals(titles, shelf(app.shelf));
	}

	@Test
	public void aWrongPasswordIsShown() throws Exception {
		AppParts app = AppParts.start();
		AppParts.type(app.shelf, R.id.edt_email, "ann@example.org");
		AppParts.type(app.shelf, R.id.edt_password, "nope");
		app.shelf.findViewById(R.id.btn_login).performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.customText) != null, "the error");
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customText);
		assertEquals("The email or password is not correct.", message.getText().toString());
		assertEquals(View.VISIBLE, app.shelf.findViewById(R.id.login_form).getVisibility());
	}

	@Test
	public void aSecondStartRestoresTheSessionAndShowsTheShelfFromTheDatabase() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		// Dropping DataManager's static instance and the facade imitates a fresh process, so the
		// next launch must rebuild them from what was stored.
		TestSupport.clearStatic(DataManager.class, "instance");
		TestSupport.freshFacade();
		// Marks where the second launch's requests begin, so the check below sees only those.
		int requests = app.server.requests.size();

		BookshelfActivity again = AppParts.launch();
		// Two rows must appear from local data; the next assertion proves that no login request
		// was made for them.
		TestSupport.idleUntil(() -> shelf(again).size() == 2, "the stored shelf");
		assertEquals(View.GONE, again.findViewById(R.id.login_form).getVisibility());
		assertFalse(app.server.requests.subList(requests, app.server.requests.size()).contains("POST /api/user/login/"));
		assertEquals("ORG1", app.users().getUserModel().getOrganizationCode());
		// The restored session token must be the one the server issued to user 7.
		assertEquals(app.server.user("7").getString("accessToken"), com.tordenex.common.SessionManager.getInstance().getAccessToken());
	}

	@Test
	public void aBookOpensItsOverviewAndItsResultTheReader() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		ActivityOverview overview = app.overview("Birds of the Marsh");
		// Opening the overview already makes the tapped book, 102, the library's current book.
		assertEquals("102", app.library().getCurrentBook().getId());
		TestSupport.idleUntil(() -> app.library().getCurrentBook().isDetailPopulated(), "the book's detail");
		assertTrue(overview.getIntent().getBooleanExtra("isLaunchedFromBookshelf", false));
		assertEquals(5, overview.getIntent().getStringArrayExtra("tabsList").length);

		app.download(overview);
		// After the download, tapping the Rails entry in the pager finishes the overview with
		// result code 1. The reader is then started for book 102 at spine s2.
		AppParts.tap(overview.findViewById(R.id.pager), "Rails");
		assertEquals(1, shadowOf(overview).getResultCode());
		Intent reader = app.reader(overview).getIntent();
		assertEquals("102", reader.getStringExtra("key"));
		assertEquals("s2", reader.getStringExtra("idref"));
	}

	@Test
	public void theMenuSyncsOpensGroupsAndLogsOut() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		// Counted first, so the wait below only accepts a sync sent after the menu tap.
		int syncs = app.server.requests.size();
		app.shelf.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
		TestSupport.idleUntil(() -> app.server.requests.subList(syncs, app.server.requests.size()).contains("POST /api/user/7/sync"), "the sync");

		app.shelf.onOptionsItemSelected(new RoboMenuItem(R.id.action_groups));
		// The groups item only starts MyGroupsActivity; it is checked by the started intent's
		// class name, not by launching it.
		assertEquals("com.tordenex.groups.MyGroupsActivity", shadowOf(app.shelf).getNextStartedActivity().getComponent().getClassName());

		int before = app.server.requests.size();
		app.shelf.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		TestSupport.idleUntil(() -> app.shelf.findViewById(R.id.login_form).getVisibility() == View.VISIBLE, "the login form");
		// Logout also posts a sync for user 7 before clearing the shelf and the library's book
		// list.
		TestSupport.idleUntil(() -> app.server.requests.subList(before, app.server.requests.size()).contains("POST /api/user/7/sync"), "the logout");
		assertEquals(View.GONE, app.shelf.findViewById(R.id.shelf).getVisibility());
		assertTrue(shelf(app.shelf).isEmpty());
		assertTrue(app.library().getBooks().isEmpty());

		// A fresh start after logout must show the login form again, so the logout leaves no
		// session behind.
		TestSupport.clearStatic(DataManager.class, "instance");
		TestSupport.freshFacade();
		BookshelfActivity again = AppParts.launch();
		assertEquals(View.VISIBLE, again.findViewById(R.id.login_form).getVisibility());
	}

	@Test
	public void theShelfPageGetsItsDataLogsItsEventsAndShowsAgain() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		WebView page = (WebView) app.shelf.findViewById(R.id.shelf_page);
		BookshelfJsBridge bridge = (BookshelfJsBridge) shadowOf(page).getJavascriptInterface("bookshelfInterface");
		// A dataType 32 request is answered by loading a javascript URL into the page, and that
		// URL includes the user's name.
		bridge.getData("{\"dataType\":32,\"id\":\"shelf\"}");
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("Ann Reader"));
		// An empty request still gets the callback, with both arguments empty.
		bridge.getData("");
		assertEquals("javascript:handleGetDataCallBack('', '');", shadowOf(page).getLastLoadedUrl());
		// An empty action and malformed JSON are passed in only to show that they do not throw.
		bridge.performAction("");
		bridge.updateData("{not json");
		// This message adds exactly one row to the general analytics queue.
		bridge.updateData("{\"actionType\":104,\"dataType\":20,\"stringParams\":\"{\\\"event\\\":\\\"shelfViewed\\\"}\"}");
		assertEquals(1, DataManager.getInstance().fetchGeneralAnalytics().size());
		// This action hides the page and leaves the activity running.
		bridge.performAction("{\"actionType\":134}");
		TestSupport.idleUntil(() -> page.getVisibility() == View.GONE, "the closed page");
		assertFalse(app.shelf.isFinishing());

		app.shelf.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		TestSupport.idleUntil(() -> app.shelf.findViewById(R.id.login_form).getVisibility() == View.VISIBLE, "the login form");
		app.logIn("ann@example.org", "reader1");
		// Logging in again shows the page once more, undoing the hide from action 134.
		assertEquals(View.VISIBLE, page.getVisibility());
	}
}
