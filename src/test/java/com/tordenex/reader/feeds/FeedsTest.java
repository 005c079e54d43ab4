package com.tordenex.reader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import co.uk.dynamicreader.R;

import com.taldatra.model.NamedValue;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.controller.ReaderViewMediator;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.testing.ReaderTestBase;
import com.tordenex.testing.TestSupport;
import com.tordenex.webview.WebviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends ReaderTestBase {

	@Before
	public void setUp() throws Exception {
		openReader("s1");
		create("n1", "note", 4, 1000, new JSONObject().put("noteText", "about the moon"));
		create("w1", "weblink", 20, 2000, new JSONObject().put("url", "example.org/tides").put("label", "Tides"));
		create("o1", "note", -1, 3000, new JSONObject().put("noteText", "lost place"));
		create("o2", "note", -1, 4000, new JSONObject().put("noteText", "another lost place"));
	}

	private void create(String id, String type, int start, long time, JSONObject extra) throws Exception {
		extra.put("id", id).put("type", type).put("lastModifiedTime", String.valueOf(time)).put("startRange", start).put("endRange", start + 5).put("spineId", "s1")
				.put("chapterId", "s1").put("topicId", "s1").put("selectedText", "text " + id);
		page.performAction(new JSONObject().put("actionType", 130).put("stringParams", extra.toString()).toString());
		app.dm.updateAnnotationPosition(id, extra);
	}

	private FeedsActivity openFeeds() {
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_feed));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(FeedsActivity.class.getName(), intent.getComponent().getClassName());
		final FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class, intent).setup().get();
		TestSupport.idleUntil(() -> rows(feeds) > 0, "the feeds");
		return feeds;
	}

	private static int rows(FeedsActivity feeds) {
		ListView list = (ListView) feeds.findViewById(R.id.feeds_list);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private static void choose(FeedsActivity feeds, int row, int action) {
		ListView list = (ListView) feeds.findViewById(R.id.feeds_list);
		list.performItemClick(null, row, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(action);
	}

	@Test
	public void theFeedsListTheBooksAnnotationsAndTheirActionsReachTheReader() throws Exception {
		FeedsActivity feeds = openFeeds();
		assertEquals(2, rows(feeds));
		assertEquals("weblink: Tides", ((ListView) feeds.findViewById(R.id.feeds_list)).getAdapter().getItem(0));

		choose(feeds, 1, 0);
		assertTrue(web.getLastLoadedUrl().contains("moveToAnnotationNative"));
		assertTrue(web.getLastLoadedUrl().contains("n1"));

		feeds = openFeeds();
		choose(feeds, 0, 3);
		Intent link = shadowOf(feeds).getNextStartedActivity();
		if (link == null) {
			link = shadowOf(reader).getNextStartedActivity();
		}
		assertEquals(WebviewActivity.class.getName(), link.getComponent().getClassName());

		choose(feeds, 1, 2);
		TestSupport.Events events = new TestSupport.Events();
		app.dm.addObserver(events);
		app.dm.fetchAnnotations("101");
		JSONArray left = (JSONArray) events.await("ANNOTATION_DATA_FETCHED").value;
		assertEquals(3, left.length());
	}

	@Test
	public void theFilterScreenNarrowsTheFeeds() {
		final FeedsActivity feeds = openFeeds();
		feeds.findViewById(R.id.feeds_filters).performClick();
		Intent intent = shadowOf(feeds).getNextStartedActivity();
		FeedsFilterActivity filter = Robolectric.buildActivity(FeedsFilterActivity.class, intent).setup().get();
		LinearLayout boxes = (LinearLayout) filter.findViewById(R.id.feeds_filter_done).getParent();
		((CheckBox) boxes.getChildAt(0)).setChecked(false);
		filter.findViewById(R.id.feeds_filter_done).performClick();
		TestSupport.idleUntil(() -> rows(feeds) == 1, "the filtered feeds");
		assertEquals("weblink: Tides", ((ListView) feeds.findViewById(R.id.feeds_list)).getAdapter().getItem(0));
	}

	@Test
	public void anOrphanIsReTaggedToTheSelectionNewestFirst() throws Exception {
		JSONObject selection = new JSONObject().put("selectedText", "twice a day").put("startRange", 30).put("endRange", 41)
				.put("spineId", "s2").put("chapterId", "s2").put("topicId", "s2");
		page.updateData(new JSONObject().put("actionType", 105).put("dataType", 4).put("stringParams", selection.toString()).toString());
		reader.update(null, new NamedValue("ANNOTATION_MENU_CLICKED", "reTag"));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(ReTagAnnotationActivity.class.getName(), intent.getComponent().getClassName());
		final ReTagAnnotationActivity retag = Robolectric.buildActivity(ReTagAnnotationActivity.class, intent).setup().get();
		final ListView list = (ListView) retag.findViewById(R.id.listview_orphan_annotations);
		TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "the orphans");
		assertEquals("o2", ((com.tordenex.reader.annotation.model.Annotation) list.getAdapter().getItem(0)).getId());
		assertEquals(View.GONE, retag.findViewById(R.id.btnApply).isEnabled() ? View.VISIBLE : View.GONE);

		View row = list.getAdapter().getView(1, null, list);
		((android.view.ViewGroup) row).getChildAt(0).performClick();
		retag.findViewById(R.id.btnApply).performClick();
		assertTrue(retag.isFinishing());
		TestSupport.Events events = new TestSupport.Events();
		app.dm.addObserver(events);
		app.dm.fetchAnnotations("101");
		JSONArray all = (JSONArray) events.await("ANNOTATION_DATA_FETCHED").value;
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals("o1")) {
				assertEquals(30, all.getJSONObject(i).getInt("startRange"));
				assertEquals("s2", all.getJSONObject(i).getString("spineId"));
			}
		}
	}

	@Test
	public void cancelDiscardsAndBadgesAreCleared() throws Exception {
		org.robolectric.android.controller.ActivityController<ReTagAnnotationActivity> controller = Robolectric
				.buildActivity(ReTagAnnotationActivity.class, new Intent(reader, ReTagAnnotationActivity.class)).setup();
		final ReTagAnnotationActivity retag = controller.get();
		final ListView list = (ListView) retag.findViewById(R.id.listview_orphan_annotations);
		TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "the orphans");
		controller.pause().resume();
		assertEquals(View.VISIBLE, retag.findViewById(R.id.annotation_selector).getVisibility());
		retag.findViewById(R.id.btn_cancel_annotation_badge).performClick();
		assertEquals(View.GONE, retag.findViewById(R.id.annotation_selector).getVisibility());
		controller.pause().resume();
		assertEquals(View.GONE, retag.findViewById(R.id.annotation_selector).getVisibility());
		retag.findViewById(R.id.btnCancel).performClick();
		assertTrue(retag.isFinishing());
	}
}
