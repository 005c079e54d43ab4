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

import apiserver.ApiServer;

import com.tordenex.common.BookStorage;
import com.tordenex.main.DataManager;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.bridge.BookshelfJsBridge;
import com.tordenex.testing.RealTabHost;
import com.tordenex.testing.TestServer;
import com.tordenex.testing.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app from its start. startLogsInAndShowsTheShelf is also the README's start command: it prints what the screen
 * shows (log in as -Demail=... -Dpassword=..., by default the server's first user).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class BookshelfActivityTest {

	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start(TestSupport.activity());
		TestSupport.clearStatic(DataManager.class, "instance");
		TestSupport.clearStatic(BookStorage.class, "instance");
		TestSupport.freshFacade();
	}

	/** What a person sees: the visible texts, the list rows and the hints of empty fields. */
	static List<String> screen(View view) {
		List<String> lines = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return lines;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				lines.add("* " + list.getAdapter().getItem(i));
			}
		} else if (view instanceof EditText) {
			EditText field = (EditText) view;
			lines.add("[" + (field.getText().length() > 0 ? field.getText() : field.getHint()) + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lines.addAll(screen(((ViewGroup) view).getChildAt(i)));
			}
		}
		return lines;
	}

	static void print(String step, Activity activity) {
		System.out.println("--- " + step + " ---");
		for (String line : screen(activity.getWindow().getDecorView())) {
			System.out.println(line);
		}
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static List<String> shelf(Activity activity) {
		return screen(activity.findViewById(R.id.shelf_list));
	}

	private BookshelfActivity start() {
		BookshelfActivity activity = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
		TestSupport.idleUntil(() -> activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
				|| activity.findViewById(R.id.shelf).getVisibility() == View.VISIBLE, "the start");
		return activity;
	}

	private BookshelfActivity logIn(String email, String password) {
		BookshelfActivity activity = start();
		type(activity, R.id.edt_email, email);
		type(activity, R.id.edt_password, password);
		activity.findViewById(R.id.btn_login).performClick();
		return activity;
	}

	@Test
	public void startLogsInAndShowsTheShelf() {
		BookshelfActivity activity = start();
		print("start", activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());

		type(activity, R.id.edt_email, System.getProperty("email", "ann@example.org"));
		type(activity, R.id.edt_password, System.getProperty("password", "reader1"));
		activity.findViewById(R.id.btn_login).performClick();
		TestSupport.idleUntil(() -> shelf(activity).size() > 1, "the shelf");
		print("logged in", activity);
		assertTrue(shelf(activity).contains("* A Short Course in Tides"));
		assertTrue(shelf(activity).contains("* Birds of the Marsh"));
	}

	@Test
	public void aWrongPasswordIsShown() {
		logIn("ann@example.org", "nope");
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.customText) != null, "the error");
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customText);
		assertEquals("The email or password is not correct.", message.getText().toString());
	}

	@Test
	public void aSecondStartShowsTheShelfFromTheDatabase() {
		BookshelfActivity first = logIn("ann@example.org", "reader1");
		TestSupport.idleUntil(() -> shelf(first).size() == 2, "the shelf");
		TestSupport.clearStatic(DataManager.class, "instance");
		TestSupport.freshFacade();
		int logins = server.requests.indexOf("POST /api/user/login/");

		BookshelfActivity again = start();
		TestSupport.idleUntil(() -> shelf(again).size() == 2, "the stored shelf");
		assertEquals(logins, server.requests.lastIndexOf("POST /api/user/login/"));
		assertEquals(View.GONE, again.findViewById(R.id.login_form).getVisibility());
	}

	@Test
	public void aBookOpensItsOverviewAndItsResultTheReader() throws Exception {
		BookshelfActivity activity = logIn("ann@example.org", "reader1");
		TestSupport.idleUntil(() -> shelf(activity).size() == 2, "the shelf");
		TestSupport.Recorder detail = new TestSupport.Recorder("BOOKDETAIL_FETCHED");
		ListView list = (ListView) activity.findViewById(R.id.shelf_list);
		list.performItemClick(list.getChildAt(0), 1, 1);
		TestSupport.idleUntil(() -> ((com.tordenex.main.bookshelf.BookshelfProxy) ServiceLocator.getInstance().k("LIBRARY_PROXY"))
				.getCurrentBook().isDetailPopulated(), "the first detail");
		shadowOf(activity).getNextStartedActivityForResult();
		list.performItemClick(list.getChildAt(0), 1, 1);
		org.json.JSONObject fetched = new org.json.JSONObject((String) detail.await("BOOKDETAIL_FETCHED").b());
		assertTrue(fetched.getBoolean("fetchedFromServer"));
		Intent overview = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ActivityOverview.class.getName(), overview.getComponent().getClassName());
		assertTrue(overview.getBooleanExtra("isLaunchedFromBookshelf", false));
		assertEquals(5, overview.getStringArrayExtra("tabsList").length);
		assertEquals("102", ((com.tordenex.main.bookshelf.BookshelfProxy) ServiceLocator.getInstance().k("LIBRARY_PROXY"))
				.getCurrentBook().getId());

		shadowOf(activity).receiveResult(overview, 1,
				new Intent().putExtra("data", "{\"key\":\"102\",\"href\":\"s2.xhtml\",\"idref\":\"s2\"}"));
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tordenex.reader.ReaderActivity", reader.getComponent().getClassName());
		assertEquals("102", reader.getStringExtra("key"));
		assertEquals("s2", reader.getStringExtra("idref"));
	}

	@Test
	public void theMenuSyncsOpensGroupsAndLogsOut() {
		BookshelfActivity activity = logIn("ann@example.org", "reader1");
		TestSupport.idleUntil(() -> shelf(activity).size() == 2, "the shelf");
		int syncs = server.requests.size();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
		TestSupport.idleUntil(() -> server.requests.subList(syncs, server.requests.size()).contains("POST /api/user/7/sync"), "the sync");

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_groups));
		assertEquals("com.tordenex.groups.MyGroupsActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		TestSupport.idleUntil(() -> activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE, "the login form");
		assertTrue(shelf(activity).isEmpty() || activity.findViewById(R.id.shelf).getVisibility() == View.GONE);
	}

	@Test
	public void theShelfPageGetsItsDataAndLogsItsEvents() throws Exception {
		BookshelfActivity activity = logIn("ann@example.org", "reader1");
		TestSupport.idleUntil(() -> shelf(activity).size() == 2, "the shelf");
		WebView page = (WebView) activity.findViewById(R.id.shelf_page);
		BookshelfJsBridge bridge = (BookshelfJsBridge) shadowOf(page).getJavascriptInterface("bookshelfInterface");
		bridge.getData("{\"dataType\":32,\"id\":\"shelf\"}");
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("Ann Reader"));
		bridge.updateData("{\"actionType\":104,\"dataType\":20,\"stringParams\":\"{\\\"event\\\":\\\"shelfViewed\\\"}\"}");
		assertEquals(1, DataManager.getInstance().fetchGeneralAnalytics().size());
		bridge.performAction("{\"actionType\":134}");
		assertEquals(View.GONE, page.getVisibility());
		assertFalse(activity.isFinishing());
	}
}
