/*
 * Checks the book overview screen under Robolectric against a fake server's library. It covers the
 * title details and five tabs, a download with cancel and progress, an update after a sync,
 * redeeming an access code for a book whose access ended, the sample flag, and opening from the
 * reader's contents menu. Each test logs a user in through AppParts and opens the overview for a
 * titled book. It then reads the screen through small helpers that return a TextView's text, a
 * tab's row labels from the pager, or whether a view is visible. Downloads, syncs and cover loads
 * finish asynchronously, so the tests wait with TestSupport's stepping and idling helpers instead
 * of asserting at once.
 */
package com.tordenex.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.controller.ReaderViewMediator;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityOverviewTest {

	private static String text(ActivityOverview activity, int id) {
		// The id must name a TextView or the cast fails.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The rows of a tab: 0 overview, 1 contents, 2 enrichments, 3 quizzes, 4 bookmarks. */
	private static List<String> tab(ActivityOverview activity, int index) {
		// The pager's child index equals the tab index, so tab 1 gives the contents rows.
		return AppParts.rows(((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(index));
	}

	private static boolean shown(ActivityOverview activity, int id) {
		// Only VISIBLE counts: INVISIBLE and GONE both give false, and unlike isShown the parents'
		// visibility is not consulted.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsTheBookAndItsTabs() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		ActivityOverview activity = app.overview("A Short Course in Tides");
		assertEquals("A Short Course in Tides", text(activity, R.id.txt_book_title_overview));
		assertEquals("By Mara Lind", text(activity, R.id.txt_book_author_overview));
		assertTrue(text(activity, R.id.txt_book_ISBN).contains("9780000000101"));
		assertEquals("How the moon moves the sea, in three chapters.", text(activity, R.id.txtdesctitle));
		// Before any download the main button offers the download.
		assertEquals("Download", text(activity, R.id.btn_read));
		assertFalse(shown(activity, R.id.sample_book_tag));
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		// The bookmarks tab, index 4, stays disabled while the book is not downloaded.
		assertFalse(tabs.getTabWidget().getChildTabViewAt(4).isEnabled());
		ViewGroup overviewTab = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0);
		assertEquals(View.VISIBLE, overviewTab.getChildAt(0).getVisibility());
		// The first child of the overview tab carries the notice that enrichments come after a
		// download.
		assertEquals(activity.getString(R.string.OVERVIEW_ENRICHMENTS_AFTER_DOWNLOAD), ((TextView) overviewTab.getChildAt(0)).getText().toString());
	}

	@Test
	public void aDownloadShowsItsProgressCanBeCancelledAndFillsTheTabs() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		final ActivityOverview activity = app.overview("A Short Course in Tides");
		final Book book = app.library().getCurrentBook();
		AppParts.click(activity.findViewById(R.id.btn_read));
		// Steps until the cancel button appears, so the cancel below lands while the download is
		// still running.
		TestSupport.stepUntil(activity.findViewById(R.id.imgBtnCancel)::isShown, "the cancel button");
		AppParts.click(activity.findViewById(R.id.imgBtnCancel));
		TestSupport.idleUntil(() -> "Download".equals(text(activity, R.id.btn_read)), "the cancel");
		// A cancelled download puts the book back to status 0 and the button back to Download.
		assertEquals(0, book.getDownloadStatus());

		final List<Integer> progress = new ArrayList<Integer>();
		book.addObserver((o, value) -> {
			// Progress is recorded only while status is 3 and both the cancel button and the
			// progress bar are visible, so an empty list means the bar was never seen during the
			// download.
			if (book.getDownloadStatus() == 3 && shown(activity, R.id.imgBtnCancel) && shown(activity, R.id.progressBarOverview)) {
				progress.add(((ProgressBar) activity.findViewById(R.id.progressBarOverview)).getProgress());
			}
		});
		// Drives the second download to its end before the tabs are read.
		app.download(activity);
		assertFalse(progress.isEmpty());
		assertEquals("Read now", text(activity, R.id.btn_read));
		assertEquals("[The Moon, High Water, Low Water]", tab(activity, 1).toString());
		assertEquals("[Tide tables, Tide animation]", tab(activity, 2).toString());
		assertEquals("[Tides quiz]", tab(activity, 3).toString());
		// Once downloaded, the overview tab hides its enrichments notice.
		assertEquals(View.GONE, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0)).getChildAt(0).getVisibility());
	}

	@Test
	public void anUpdateBringsTheNewContentsEnrichmentsAndQuizzes() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		// Reading the book first downloads it, so the server changes below count as an update.
		app.read("A Short Course in Tides");
		JSONObject book = app.server.book("101");
		// The server copy gains version 1.1.0, a fourth spine s4, a second quiz, and a single
		// weblink enrichment that replaces the former enrichments.
		book.put("version", "1.1.0");
		book.getJSONArray("spines").put(new JSONObject().put("id", "s4").put("title", "Slack Water").put("text", "The turn of the tide."));
		book.getJSONArray("quizzes").put(new JSONObject().put("id", "q2").put("title", "Slack water quiz").put("spineId", "s4"));
		book.put("enrichments", new JSONArray().put(new JSONObject().put("id", "e2").put("type", "weblink").put("title", "Tide clock")
				.put("url", app.server.getBaseUrl() + "pages/clock.html").put("spineId", "s4")));
		// The request count is taken before the sync, so only requests made after it are searched
		// for the sync call.
		int syncs = app.server.requests.size();
		app.shelf.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
		// Waits both for the sync request and for the stored version to become 1.1.0, since the
		// overview reads the stored book.
		TestSupport.idleUntil(() -> app.server.requests.subList(syncs, app.server.requests.size()).contains("POST /api/user/7/sync")
				&& "1.1.0".equals(app.library().getBookById("101").getVersion()), "the sync");

		final ActivityOverview activity = app.overview("A Short Course in Tides");
		// A stored newer version makes the button offer an update.
		assertEquals("Update", text(activity, R.id.btn_read));
		app.download(activity);
		// An update status of -1 marks the update as finished.
		TestSupport.idleUntil(() -> app.library().getBookById("101").getUpdateStatus() == -1, "the update");
		assertEquals("[The Moon, High Water, Low Water, Slack Water]", tab(activity, 1).toString());
		// The enrichments tab lists only the new weblink because the server's enrichments were
		// replaced, not extended.
		assertEquals("[Tide clock]", tab(activity, 2).toString());
		assertEquals("[Tides quiz, Slack water quiz]", tab(activity, 3).toString());
	}

	@Test
	public void aBookWhoseAccessEndedShowsItsCoverWhichRedeemsItsCode() throws Exception {
		AppParts app = AppParts.loggedIn("ben@example.org", "teacher1");
		ActivityOverview activity = app.overview("A Short Course in Tides");
		// For this user the book's access has ended, so the button offers redemption and stays
		// disabled.
		assertEquals("Redeem access", text(activity, R.id.btn_read));
		assertFalse(activity.findViewById(R.id.btn_read).isEnabled());
		ImageView cover = (ImageView) activity.findViewById(R.id.img_book_cover);
		// The cover loads asynchronously; the test waits until its bitmap exists and one pixel
		// matches the expected colour.
		TestSupport.idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(60, 80) == Color.parseColor("#2E7D32"), "the cover");
		AppParts.click(cover);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button done = (Button) dialog.findViewById(R.id.btn_done);
		// The dialog's Done button stays disabled until a code is entered.
		assertFalse(done.isEnabled());

		((EditText) dialog.findViewById(R.id.edt_code)).setText("WRONG");
		AppParts.click(done);
		// A wrong code opens a new dialog, so the test waits for the latest dialog to change
		// before reading its message.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog, "the error");
		assertEquals("This access code is not valid.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customText)).getText().toString());

		AppParts.click(cover);
		// The generate-code link starts the app's web view screen.
		AppParts.click(ShadowDialog.getLatestDialog().findViewById(R.id.txtGenerateAccessCode));
		assertEquals("com.tordenex.webview.WebviewActivity",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		AppParts.click(cover);
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.edt_code)).setText("TIDES-101");
		AppParts.click(again.findViewById(R.id.btn_done));
		// A valid code finishes the overview, and the stored access status then leaves 3.
		TestSupport.idleUntil(activity::isFinishing, "the redeemed code");
		TestSupport.idleUntil(() -> app.library().getBookById("101").getAccessStatus() != 3, "the access");

		ReaderActivity reader = app.read("A Short Course in Tides");
		assertFalse(reader.isFinishing());
		assertEquals("A Short Course in Tides", ((TextView) reader.findViewById(R.id.txtBookTitle)).getText().toString());
	}

	@Test
	public void aSampleBookShowsItsTagAndThePageIsToldItIsASample() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		ActivityOverview activity = app.overview("Birds of the Marsh");
		// The sample tag is shown only for a sample book.
		assertTrue(shown(activity, R.id.sample_book_tag));
		app.download(activity);
		activity.findViewById(R.id.btn_read).performClick();
		ReaderActivity reader = app.reader(activity);
		WebView web = (WebView) reader.findViewById(R.id.webView);
		ReaderJsBridge page = (ReaderJsBridge) shadowOf(web).getJavascriptInterface(ReaderViewMediator.READER_INTERFACE);
		// Asking the reader page for data with type 26 must load a URL whose JSON, quoted inside a
		// script string, carries isSample set to true, hence the escaped quotes in the match.
		page.getData("{\"dataType\":26,\"id\":\"s\"}");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("isSample\\\":true"));
	}

	@Test
	public void fromTheReaderItShowsTheReadersTabsWithoutTheReadButton() throws Exception {
		AppParts app = AppParts.loggedIn("ann@example.org", "reader1");
		ReaderActivity reader = app.read("A Short Course in Tides");
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_toc));
		Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
		// The overview is built from the reader's contents intent, so it opens in the reader's
		// mode.
		ActivityOverview activity = Robolectric.buildActivity(ActivityOverview.class, toc).setup().get();
		// In that mode the read button is gone.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_read).getVisibility());
		AppParts.tap(activity.findViewById(R.id.pager), "Low Water");
		// Tapping a chapter sets the overview's result; handing that result back to the reader
		// makes it navigate to the topic.
		shadowOf(reader).receiveResult(toc, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadedUrl().contains("navigateToTopic"));
	}
}
