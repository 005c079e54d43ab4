/*
 * Checks the feeds list and the re-tag screen against four annotations made in setUp. Two, n1 and
 * w1, have places in the text; o1 and o2 have startRange -1, and the re-tag screen lists only
 * those two. The feeds list shows only n1 and w1. The helpers open each screen from the reader and
 * wait for its list to load. choose picks an action from a row's dialog, and filterOut unchecks
 * one type on the filter screen. The first test shows that a filter set in one screen lasts for
 * the rest of the reader session.
 */
package com.tordenex.reader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.feeds.model.FeedsDataStore;
import com.tordenex.reader.feeds.view.ReTagViewMediator;
import com.tordenex.testing.AppParts;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends ReaderTestBase {

	@Before
	public void setUp() throws Exception {
		openReader();
		// Each annotation gets a lastModifiedTime from 1000 to 4000. The lists order them newest
		// first: w1 before n1 in feeds, o2 before o1 in re-tag.
		create("n1", "note", 4, 1000, new JSONObject().put("noteText", "about the moon"));
		create("w1", "weblink", 20, 2000, new JSONObject().put("url", "example.org/tides").put("label", "Tides"));
		create("o1", "note", -1, 3000, new JSONObject().put("noteText", "lost place"));
		create("o2", "weblink", -1, 4000, new JSONObject().put("url", "example.org/lost").put("label", "Lost link"));
	}

	/** The page reports an annotation that it made. */
	private void create(String id, String type, int start, long time, JSONObject extra) throws Exception {
		// endRange is always start + 5, so o1 and o2 span -1 to 4.
		extra.put("id", id).put("type", type).put("lastModifiedTime", String.valueOf(time)).put("startRange", start).put("endRange", start + 5)
				.put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1").put("selectedText", "text " + id);
		pageAction(130, extra);
	}

	private ActivityController<FeedsActivity> openFeeds() {
		// Feeds opens as a plain start, not for a result, and its list fills asynchronously, so
		// the helper waits for rows.
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_feed));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(FeedsActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<FeedsActivity> feeds = Robolectric.buildActivity(FeedsActivity.class, intent).setup();
		TestSupport.idleUntil(() -> !rows(feeds.get()).isEmpty(), "the feeds");
		return feeds;
	}

	private ActivityController<ReTagAnnotationActivity> openReTag() throws Exception {
		// The selection "twice a day" starts at 30; the orphan applied later takes that
		// startRange.
		select("twice a day", 30, false);
		choose(6);
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(ReTagAnnotationActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ReTagAnnotationActivity> retag = Robolectric.buildActivity(ReTagAnnotationActivity.class, intent).setup();
		// Both the adapter and its count of two orphans must be present before a test reads the
		// list.
		TestSupport.idleUntil(() -> orphans(retag.get()).getAdapter() != null && orphans(retag.get()).getAdapter().getCount() == 2, "the orphans");
		return retag;
	}

	private static ListView orphans(ReTagAnnotationActivity retag) {
		return (ListView) retag.findViewById(R.id.listview_orphan_annotations);
	}

	private static java.util.List<String> rows(FeedsActivity feeds) {
		// Rows are the adapter items' string forms, such as "weblink: Tides", which the assertions
		// compare directly.
		return AppParts.rows(feeds.findViewById(R.id.feeds_list));
	}

	private static void choose(FeedsActivity feeds, String row, int action) {
		// Tapping a row opens a dialog of actions. Positions used here: 0 moves the reader to the
		// annotation and finishes, 2 deletes it, and 3 opens WebviewActivity.
		assertTrue(AppParts.tap(feeds.findViewById(R.id.feeds_list), row));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(action);
	}

	/** The filter screen opened from a feeds screen, with one type unchecked, then Done. */
	private static void filterOut(android.app.Activity screen, int filtersButton, String type) {
		screen.findViewById(filtersButton).performClick();
		FeedsFilterActivity filter = Robolectric.buildActivity(FeedsFilterActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		// The checkboxes are siblings of Done. Every child but the last must be a CheckBox, and
		// the last child is skipped.
		LinearLayout boxes = (LinearLayout) filter.findViewById(R.id.feeds_filter_done).getParent();
		for (int i = 0; i < boxes.getChildCount() - 1; i++) {
			// Only a box whose label equals the type is unchecked; an unknown type leaves all
			// boxes checked.
			if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals(type)) {
				((CheckBox) boxes.getChildAt(i)).setChecked(false);
			}
		}
		filter.findViewById(R.id.feeds_filter_done).performClick();
	}

	@Test
	public void feedsAndReTagTakeTurnsInOneReaderSessionEachWithTheBooksAnnotations() throws Exception {
		ActivityController<FeedsActivity> feeds = openFeeds();
		assertEquals("[weblink: Tides, note: about the moon]", rows(feeds.get()).toString());
		filterOut(feeds.get(), R.id.feeds_filters, "note");
		TestSupport.idleUntil(() -> rows(feeds.get()).size() == 1, "the filtered feeds");
		// Feeds is torn down before re-tag opens, yet the later feeds list still lacks the note,
		// so the filter outlives the screen.
		feeds.pause().stop().destroy();

		ActivityController<ReTagAnnotationActivity> retag = openReTag();
		// Filtering out hyperlink still leaves both orphans, a note and a weblink, on the reopened
		// re-tag screen.
		filterOut(retag.get(), R.id.txt_filters, "hyperlink");
		retag.get().findViewById(R.id.btnCancel).performClick();
		assertTrue(retag.get().isFinishing());
		// Cancel both finishes the screen and has the page remove the selection.
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:notifyJSObservers('removeSelection'"));
		retag.pause().stop().destroy();

		ActivityController<FeedsActivity> again = openFeeds();
		assertEquals("[weblink: Tides]", rows(again.get()).toString());
		again.pause().stop().destroy();

		ActivityController<ReTagAnnotationActivity> retagAgain = openReTag();
		assertEquals(2, orphans(retagAgain.get()).getAdapter().getCount());
		retagAgain.pause().stop().destroy();
		assertEquals("[weblink: Tides]", rows(openFeeds().get()).toString());
	}

	@Test
	public void aDeletedAnnotationLeavesTheFeedsListAtOnceAndTheOtherActionsReachTheReader() throws Exception {
		ActivityController<FeedsActivity> feeds = openFeeds();
		choose(feeds.get(), "note: about the moon", 2);
		// The row is asserted gone with no idle wait, so the deletion must update the list
		// immediately.
		assertEquals("[weblink: Tides]", rows(feeds.get()).toString());
		assertTrue(web.getLastLoadedUrl().contains("\\\"type\\\":\\\"note\\\""));
		assertTrue(web.getLastLoadedUrl().contains("delete"));
		// stored() is fetched anew on each pass of the loop, and none of the fetches may hold n1.
		for (int i = 0; i < stored().length(); i++) {
			assertFalse(stored().getJSONObject(i).getString("id").equals("n1"));
		}

		choose(feeds.get(), "weblink: Tides", 3);
		assertEquals(WebviewActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		choose(feeds.get(), "weblink: Tides", 0);
		assertTrue(web.getLastLoadedUrl().contains("moveToAnnotationNative"));
		// Moving to the annotation also finishes feeds, returning to the reader.
		assertTrue(feeds.get().isFinishing());
	}

	@Test
	public void reTagRowsShowTheirTextAndBadgesAndOneTakesTheSelectionsPlace() throws Exception {
		ActivityController<ReTagAnnotationActivity> controller = openReTag();
		ReTagAnnotationActivity retag = controller.get();
		ListView list = orphans(retag);
		// Position 0 is o2, the newer orphan.
		assertEquals("o2", ((Annotation) list.getAdapter().getItem(0)).getId());
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.user);
		TextView second = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.user);
		// A weblink row shows its label then its url; a note row shows its text only.
		assertEquals("Lost link example.org/lost", first.getText().toString());
		assertEquals("lost place", second.getText().toString());
		assertEquals(View.VISIBLE, retag.findViewById(R.id.chapter_topic_selector).getVisibility());
		assertEquals("1 chapters", ((TextView) retag.findViewById(R.id.chapter_count_badge)).getText().toString());
		assertEquals("2 annotations", ((TextView) retag.findViewById(R.id.annotation_count_badge)).getText().toString());
		// Apply stays disabled until an orphan is chosen.
		assertFalse(retag.findViewById(R.id.btnApply).isEnabled());

		FeedsDataStore store = ((ReTagViewMediator) app.facade().retrieveMediator("ReTagViewMediator")).getFeedsState();
		// Clearing the store's orphan list after loading leaves the adapter's count at 2.
		store.getOrphanAnnotations().clear();
		assertEquals(2, list.getAdapter().getCount());
		filterOut(retag, R.id.txt_filters, "note");
		filterOut(retag, R.id.txt_filters, "weblink");
		// With both orphan types filtered out, the chapter and annotation selectors are hidden.
		assertEquals(View.GONE, retag.findViewById(R.id.chapter_topic_selector).getVisibility());
		assertEquals(View.GONE, retag.findViewById(R.id.annotation_selector).getVisibility());

		((android.view.ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0).performClick();
		retag.findViewById(R.id.btnApply).performClick();
		assertTrue(retag.isFinishing());
		JSONArray all = stored();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals("o1")) {
				// Applying moves o1 to the selection's start, 30, on spine s1 and finishes the
				// screen.
				assertEquals(30, all.getJSONObject(i).getInt("startRange"));
				assertEquals("s1", all.getJSONObject(i).getString("spineId"));
				return;
			}
		}
		throw new AssertionError("o1 is gone");
	}
}
