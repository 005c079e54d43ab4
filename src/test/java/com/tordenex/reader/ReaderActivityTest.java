/*
 * Drives the reader screen through its web page bridge under Robolectric, with the book opened by
 * the base class before each test. Tests call the page's JavaScript interface through getData,
 * updateProperties and page actions, then read what the activity loads back into the WebView. They
 * check page serving through the local content server, the selection options, bar toggling, link
 * history, back handling, the menu entries, read aloud, and saving with sync. The reader, web,
 * page and app fields come from the base class; a test that reopens the reader reassigns them, so
 * later calls reach the new screen.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.main.SessionState;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.SmartPhoneUserReaderInstructionOverlay;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.annotation.FileAnnotationActivity;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.VoiceAnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.server.LocalContentServer;
import com.tordenex.testing.ReaderTestBase;
import com.tordenex.testing.TestSupport;
import com.tordenex.webview.WebviewActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest extends ReaderTestBase {

	@Before
	public void setUp() throws Exception {
		openReader();
	}

	private String answer(int dataType) throws Exception {
		// The reader answers a getData request by loading a script URL, so the last loaded URL is
		// the answer.
		page.getData("{\"dataType\":" + dataType + ",\"id\":\"q\"}");
		return web.getLastLoadedUrl();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns 0 or less; -1 marks the end of the stream. The stream is left
		// open.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		// Bytes are decoded as UTF-8, so a spine's text compares as written.
		return out.toString("UTF-8");
	}

	private String text(int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	/** Runs what the screen posted for later, such as the bars' hiding. */
	private static void settle() {
		// Advances the main looper by 600 ms of virtual time so that delayed posts run, such as
		// hiding the bars.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Test
	public void opensTheBookWithItsTitlesAndServesItsPages() throws Exception {
		String base = LocalContentServer.getInstance().getBaseUrl();
		// The page shell is loaded from the local content server, not from a file URL.
		assertEquals(base + "/android_asset/web/reader.html", web.getLastLoadedUrl());
		WebView view = (WebView) reader.findViewById(R.id.webView);
		// An outside URL is overridden, returning true, and is handed to another activity as its
		// data.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/tides"));
		assertEquals("http://example.org/tides", shadowOf(reader).getNextStartedActivity().getDataString());
		// A URL on the local server, here with a fragment, is loaded in the reader's own WebView.
		web.getWebViewClient().shouldOverrideUrlLoading(view, base + "/android_asset/web/reader.html#s1");
		assertEquals(base + "/android_asset/web/reader.html#s1", web.getLastLoadedUrl());
		// Spine files are served by intercepting the request, so the text of s2 comes back in the
		// response body.
		WebResourceResponse spine = web.getWebViewClient().shouldInterceptRequest((WebView) reader.findViewById(R.id.webView),
				base + "/OPS/s2.xhtml");
		assertTrue(read(spine.getData()).contains("Twice a day the sea rises"));
		// Slashes may arrive escaped as \/, so they are unescaped before the base URL is matched.
		assertTrue(answer(13).replace("\\/", "/").contains(base + "/OPS/"));
		assertTrue(answer(2).contains("A Short Course in Tides"));

		assertEquals("A Short Course in Tides", text(R.id.txtBookTitle));
		pageShows("s1");
		assertEquals("The Moon", text(R.id.txtChapterTitle));
		((ReaderView) app.facade().retrieveMediator("ReaderViewMediator")).nextPage();
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:notifyJSObservers('swipeLeft'"));
		pageShows("s2");
		assertEquals("s2", SessionState.currentSpineItemId);
		assertEquals("High Water", text(R.id.txtChapterTitle));
	}

	@Test
	public void aLongPressShowsTheOptionsAndEachOpensItsScreen() throws Exception {
		Class<?>[] screens = { NoteActivity.class, WeblinkActivity.class, HyperLinkActivity.class, VoiceAnnotationActivity.class,
				FileAnnotationActivity.class };
		// The loop runs once more than screens has entries, so the last pass reaches the seventh
		// option, which starts ReTagAnnotationActivity without a result.
		for (int i = 0; i < screens.length + 1; i++) {
			// Text is selected again on each pass because clicking an option leaves the mode.
			select("moon pulls", 4, false);
			ActionMode mode = reader.webView.startActionMode(null);
			ViewGroup options = (ViewGroup) ((ViewGroup) mode.getCustomView()).getChildAt(0);
			// The action mode shows no menu items; its options are the seven children of its
			// custom view.
			assertEquals(0, mode.getMenu().size());
			assertEquals(7, options.getChildCount());
			// Option i+1 is clicked, so the first child is never opened here.
			options.getChildAt(i + 1).performClick();
			Intent started = i < screens.length ? shadowOf(reader).getNextStartedActivityForResult().intent
					: shadowOf(reader).getNextStartedActivity();
			assertEquals(i < screens.length ? screens[i].getName() : ReTagAnnotationActivity.class.getName(),
					started.getComponent().getClassName());
		}
		// None of the options asked the page to remove the selection.
		assertFalse(web.getLastLoadedUrl().contains("removeSelection"));
	}

	@Test
	public void theBarsHideAndComeBackOnTheNextToggle() throws Exception {
		android.app.ActionBar bar = reader.getActionBar();
		assertTrue(bar.isShowing());
		assertEquals(View.GONE, reader.findViewById(R.id.ttsPlayer).getVisibility());
		// Page action 143 toggles the bars, and read aloud stays hidden either way; settle lets
		// the delayed hide run before the check.
		pageAction(143, new JSONObject());
		settle();
		assertFalse(bar.isShowing());
		assertEquals(View.GONE, reader.findViewById(R.id.ttsPlayer).getVisibility());
		pageAction(143, new JSONObject());
		settle();
		assertTrue(bar.isShowing());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.bottom_bar).getVisibility());
		// Action 106 with visibility false hides the bars directly instead of toggling them.
		pageAction(106, new JSONObject().put("visibility", false));
		settle();
		assertFalse(bar.isShowing());
	}

	@Test
	public void aFollowedLinkEnablesBackAndBackReturns() throws Exception {
		View back = reader.findViewById(R.id.hyperlink_back);
		assertFalse(back.isEnabled());
		// A dataType 9 update with a non-empty history list enables the back link, and an empty
		// list disables it again.
		page.updateProperties("{\"dataType\":9,\"stringParams\":\"[\\\"s1.xhtml\\\"]\"}");
		assertTrue(back.isEnabled());
		back.performClick();
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:notifyJSObservers('navigateBackHistory'"));
		page.updateProperties("{\"dataType\":9,\"stringParams\":\"[]\"}");
		assertFalse(back.isEnabled());
	}

	@Test
	public void homeAndTheBackKeyReturnToTheShelf() throws Exception {
		// Home finishes the reader at once.
		reader.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(reader.isFinishing());

		reader = app.read("A Short Course in Tides");
		web = shadowOf((WebView) reader.findViewById(R.id.webView));
		// A spine is requested before back is pressed; after that, back is passed to the page
		// instead of finishing the reader.
		web.getWebViewClient().shouldInterceptRequest((WebView) reader.findViewById(R.id.webView),
				LocalContentServer.getInstance().getBaseUrl() + "/OPS/s1.xhtml");
		reader.onBackPressed();
		assertFalse(reader.isFinishing());
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:notifyJSObservers('backPressed'"));
		page = (com.tordenex.reader.bridge.ReaderJsBridge) web.getJavascriptInterface(com.tordenex.reader.controller.ReaderViewMediator.READER_INTERFACE);
		// Action 132 leaves the reader open, and so do the empty strings passed to each bridge
		// method.
		pageAction(132, new JSONObject());
		assertFalse(reader.isFinishing());
		page.performAction("");
		page.getData("");
		page.updateData("");
		page.updateProperties("");
		// Action 134 is the one that finishes the reader.
		pageAction(134, new JSONObject());
		assertTrue(reader.isFinishing());

		// A reader that has served no spine finishes on back, unlike the case above.
		reader = app.read("A Short Course in Tides");
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void theMenuOpensContentsSearchHelpAndTheWebView() throws Exception {
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_toc));
		Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(ActivityOverview.class.getName(), toc.getComponent().getClassName());
		// A result with code 1 and data naming s3.xhtml makes the reader navigate to that topic.
		shadowOf(reader).receiveResult(toc, 1, new Intent().putExtra("data", "{\"href\":\"s3.xhtml\",\"frmTocClick\":true}"));
		assertTrue(web.getLastLoadedUrl().contains("navigateToTopic"));
		assertTrue(web.getLastLoadedUrl().contains("s3.xhtml"));

		// The activity manager is given a task list whose top activity is the reader before search
		// is chosen.
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = reader.getComponentName();
		shadowOf((android.app.ActivityManager) reader.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_search));
		Intent search = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// The search screen is built from the reader's intent; the query matches one result, and
		// clicking it sets the result handed back to the reader.
		SearchActivity searching = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		((android.widget.EditText) searching.findViewById(R.id.search_query)).setText("bares the sand");
		searching.findViewById(R.id.search_go).performClick();
		android.widget.ListView results = (android.widget.ListView) searching.findViewById(R.id.search_results);
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(null, 0, 0);
		shadowOf(reader).receiveResult(search, SearchActivity.RESULT_SEARCH, shadowOf(searching).getResultIntent());
		assertTrue(web.getLastLoadedUrl().contains("s3"));

		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_help));
		String help = shadowOf(reader).getNextStartedActivity().getComponent().getClassName();
		// Help opens one of two overlays, so either class is accepted.
		assertTrue(help.equals(UserInstructionOverlay.class.getName()) || help.equals(SmartPhoneUserReaderInstructionOverlay.class.getName()));

		reader.openWebLink(new JSONObject().put("url", "example.org/tides"));
		Intent link = shadowOf(reader).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("http://example.org/tides", link.getStringExtra("url"));
	}

	@Test
	public void readAloudIsOfferedUntilItsPanelIsOpen() throws Exception {
		RoboMenu menu = new RoboMenu(reader);
		reader.onCreateOptionsMenu(menu);
		reader.onPrepareOptionsMenu(menu);
		// Read aloud is offered in the menu while its panel is closed.
		assertTrue(menu.findItem(R.id.item_tts).isVisible());
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_tts));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.ttsPlayer).getVisibility());
		settle();
		// Opening the panel hides the action bar once the delayed hide has run, and the menu entry
		// is then hidden.
		assertFalse(reader.getActionBar().isShowing());
		reader.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.item_tts).isVisible());
		// The play and pause button alternates between play and pause script calls.
		reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
		assertTrue(web.getLastLoadedUrl().contains("ttsaudioplay"));
		reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
		assertTrue(web.getLastLoadedUrl().contains("ttsaudiopause"));
		reader.findViewById(R.id.imgBtnTTSinfo).performClick();
		assertEquals(reader.getString(R.string.READER_TTS_INFO_ALERT_MSG),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With no active network, play shows the no-internet toast.
		shadowOf((android.net.ConnectivityManager) reader.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
		assertEquals(reader.getString(R.string.READER_TTS_NO_INTERNET_MSG), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Cancel closes the panel, the bar returns after settle, and the menu offers read aloud
		// again.
		reader.findViewById(R.id.imgBtnTTSCancel).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.ttsPlayer).getVisibility());
		settle();
		assertTrue(reader.getActionBar().isShowing());
		reader.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.item_tts).isVisible());
	}

	@Test
	public void settingsBookmarkGlossaryAndSaveSync() throws Exception {
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_setting));
		assertTrue(web.getLastLoadedUrl().contains("applySettings"));
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_bookmark));
		assertTrue(web.getLastLoadedUrl().contains("renderBookmark"));
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_glossary));
		assertTrue(web.getLastLoadedUrl().contains("showGlossary"));

		// A bookmark action creates bm7 in the page; save and sync must send it under book 101 to
		// the server's record for user 7.
		pageAction(115, new JSONObject().put("id", "bm7").put("type", "bookmark").put("title", "Tides"));
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_sync));
		TestSupport.idleUntil(() -> app.server.user("7").has("annotations"), "the save and sync");
		assertTrue(app.server.user("7").getJSONObject("annotations").getJSONObject("101").getJSONObject("bookmarks").has("bm7"));
	}
}
