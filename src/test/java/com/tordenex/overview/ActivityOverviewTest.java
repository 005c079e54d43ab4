package com.tordenex.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.RealTabHost;
import com.tordenex.testing.TestSupport;
import com.tordenex.webview.WebviewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class ActivityOverviewTest {

	private AppParts app;
	private Book book;

	@Before
	public void setUp() throws Exception {
		app = new AppParts("fetchBookshelfData", "BOOKSHELF_DATA_FETCHED", "checkNetworkStatusForBookshelfUpdate")
				.login("ann@example.org", "reader1");
		app.facade.a(new ApplicationMediator());
		app.loadShelf();
		app.library.selectBook("101");
		book = app.library.getCurrentBook();
	}

	private ActivityController<ActivityOverview> open(boolean redeem) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOverview.class);
		intent.putExtra("isLaunchedFromBookshelf", true);
		intent.putExtra("tabsList", new String[] { "overview", "contents", "enrichments", "quizzes", "bookmarks" });
		if (redeem) {
			intent.putExtra("isRedeemScreen", true);
		}
		return Robolectric.buildActivity(ActivityOverview.class, intent).setup();
	}

	private static String text(ActivityOverview activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheBookAndItsTabs() {
		ActivityOverview activity = open(false).get();
		assertFalse(activity.isFinishing());
		assertEquals("A Short Course in Tides", text(activity, R.id.txt_book_title_overview));
		assertEquals("By Mara Lind", text(activity, R.id.txt_book_author_overview));
		assertTrue(text(activity, R.id.txt_book_ISBN).contains("9780000000101"));
		assertEquals("How the moon moves the sea, in three chapters.", text(activity, R.id.txtdesctitle));
		assertEquals("Download", text(activity, R.id.btn_read));
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertFalse(tabs.getTabWidget().getChildTabViewAt(4).isEnabled());
	}

	@Test
	public void downloadsWithProgressThenReadsAndCancels() throws Exception {
		ActivityController<ActivityOverview> controller = open(false);
		final ActivityOverview activity = controller.get();
		activity.findViewById(R.id.btn_read).performClick();
		TestSupport.idleUntil(() -> book.getDownloadStatus() == 1, "the download");
		assertEquals("Read now", text(activity, R.id.btn_read));
		assertEquals(3, book.getTocEntries().size());

		activity.findViewById(R.id.btn_read).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		JSONObject data = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("data"));
		assertEquals("101", data.getString("key"));

		app.library.selectBook("102");
		ActivityOverview other = open(false).get();
		other.findViewById(R.id.btn_read).performClick();
		other.findViewById(R.id.imgBtnCancel).performClick();
		assertEquals(0, app.library.getBookById("102").getDownloadStatus());
		assertEquals("Download", text(other, R.id.btn_read));
	}

	@Test
	public void anOutdatedBookIsUpdated() throws Exception {
		ActivityOverview first = open(false).get();
		first.findViewById(R.id.btn_read).performClick();
		TestSupport.idleUntil(() -> book.getDownloadStatus() == 1, "the download");
		book.loadFromJson(new JSONObject().put("version", "1.1.0").put("updateRequiredOnType", 2), false);
		ActivityOverview activity = open(false).get();
		assertEquals("Update", text(activity, R.id.btn_read));
		activity.findViewById(R.id.btn_read).performClick();
		TestSupport.idleUntil(() -> book.getDownloadStatus() == 1 && book.getUpdateStatus() == -1, "the update");
	}

	@Test
	public void redeemModeTakesAnAccessCode() throws Exception {
		ActivityOverview activity = open(true).get();
		assertEquals("Redeem access", text(activity, R.id.btn_read));
		activity.findViewById(R.id.btn_read).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button done = (Button) dialog.findViewById(R.id.btn_done);
		assertFalse(done.isEnabled());

		((EditText) dialog.findViewById(R.id.edt_code)).setText("WRONG");
		assertTrue(done.isEnabled());
		done.performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog, "the error");
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customText);
		assertEquals("This access code is not valid.", message.getText().toString());

		activity.findViewById(R.id.btn_read).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.edt_code)).setText("STONE-103");
		again.findViewById(R.id.btn_done).performClick();
		TestSupport.idleUntil(activity::isFinishing, "the redeemed code");
		assertTrue(app.server.user("7").getJSONArray("books").toString().contains("103"));

		ActivityOverview link = open(true).get();
		link.findViewById(R.id.btn_read).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txtGenerateAccessCode).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(View.VISIBLE, link.findViewById(R.id.btn_read).getVisibility());
	}

	@Test
	public void fromTheReaderItShowsTheReadersTabsWithoutTheReadButton() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOverview.class).putExtra("isLaunchedFromBookshelf", false)
				.putExtra("tabsList", new String[] { "contents", "bookmarks" }).putExtra("bookStatus", "");
		ActivityOverview activity = Robolectric.buildActivity(ActivityOverview.class, intent).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.btn_read).getVisibility());
		assertEquals(2, ((TabHost) activity.findViewById(R.id.tabhost)).getTabWidget().getTabCount());
	}
}
