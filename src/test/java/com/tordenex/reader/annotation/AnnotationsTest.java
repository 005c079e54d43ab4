/*
 * Exercises the reader's annotation flows end to end under Robolectric. Each test opens the first
 * book through ReaderTestBase, plays the page's side by feeding JSON to the bridge, and drives the
 * editor screens the reader starts for a result. It then checks what the database and the test
 * server hold. The helpers run in a fixed order: select reports a selection, choose taps a menu
 * option, screen builds the editor and records its request in lastStarted, answer hands the
 * editor's result back, and pageAnnotates plays the page's reply so the annotation gets stored.
 * saveAndSync pushes changes, and storedOne and onServer read back the two sides.
 */
package com.tordenex.reader.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import co.uk.dynamicreader.R;

import com.tordenex.reader.annotation.manager.AnnotationManager;
import com.tordenex.testing.ReaderTestBase;
import com.tordenex.testing.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest extends ReaderTestBase {

	@Before
	public void setUp() throws Exception {
		// Every test starts from a fresh launch, login, download and Read now, so no annotation or
		// server state carries over between tests.
		openReader();
	}

	private static PopupWindow latestPopup() {
		// Only the most recently shown popup is returned, so callers read it right after the
		// action that shows it (colour picker, overlapping menu, bookmark menu).
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The screen that the reader started for a result, built and shown. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T screen(Class<T> type) {
		// Consumes the next started-for-result intent, so each call must match exactly one start.
		// The class check fails when the reader opened a different editor than the option chosen.
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Kept for answer, which must hand the editor's result back against this same request
		// intent.
		lastStarted = started;
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/**
	 * Request intent of the last screen built by screen; answer is only valid for the editor that
	 * screen built most recently.
	 */
	private Intent lastStarted;

	/** Types the screen's text, taps one of its buttons and hands its answer to the reader. */
	private void answer(AnnotationEditorActivity screen, String text, int button) {
		// A null text leaves the editor's field as the screen filled it, as for delete and cancel.
		if (text != null) {
			((EditText) screen.findViewById(R.id.annotation_text)).setText(text);
		}
		screen.findViewById(button).performClick();
		// The editor's result code and intent are delivered to the reader explicitly, against the
		// request recorded in lastStarted, so the reader's result handling runs as it would on
		// return.
		shadowOf(reader).receiveResult(lastStarted, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private JSONObject storedOne(String id) throws Exception {
		// Each call is a fresh database read through stored(). The result is null when no record
		// has the id, which the deletion test asserts.
		JSONArray all = stored();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private void saveAndSync() {
		// Requests are counted before the tap so only this sync's requests are searched; an
		// earlier sync's POST would otherwise end the wait at once.
		int before = app.server.requests.size();
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_sync));
		// Waits for both the annotations POST for user 7 and book 101 and the reader's call into
		// the page with handleResponseFromNative, so assertions run after the response has reached
		// the page.
		TestSupport.idleUntil(() -> app.server.requests.subList(before, app.server.requests.size()).contains("POST /api/user/7/books/101/annotations")
				&& web.getLastLoadedUrl().contains("handleResponseFromNative"), "the save and sync");
	}

	private JSONObject onServer(String kind) throws Exception {
		// Reads the server's state for user 7 and book 101 under one kind, "annotations" or
		// "bookmarks"; getJSONObject throws when any level is missing.
		return app.server.user("7").getJSONObject("annotations").getJSONObject("101").getJSONObject(kind);
	}

	/** The page opens the overlapping menu on these annotations; the rows of the menu's list. */
	private ListView overlappingMenu(JSONObject... annotations) throws Exception {
		// The annotations and a screen offset of (10, 20) travel as one JSON string inside
		// stringParams, the nesting the bridge's updateData takes.
		JSONObject menu = new JSONObject().put("annotations", new JSONArray(java.util.Arrays.asList(annotations)))
				.put("offset", new JSONObject().put("x", 10).put("y", 20));
		page.updateData(new JSONObject().put("actionType", 122).put("dataType", 3).put("stringParams", menu.toString()).toString());
		// Waits until the manager can find the first annotation, so the popup's list is read only
		// after the reported annotations have been loaded.
		AnnotationManager manager = (AnnotationManager) app.facade().retrieveMediator("AnnotationsMediator");
		TestSupport.idleUntil(() -> manager.findAnnotation(annotations[0].getString("id")) != null, "the stored annotations");
		// Read from the latest popup, so this must follow the updateData call with no other popup
		// shown in between.
		return (ListView) latestPopup().getContentView().findViewById(R.id.listViewPopupWindow);
	}

	/** Whether the view and its parents up to the row are all visible, so that it can be tapped. */
	private static boolean tappable(View view, View row) {
		// The view must lie under row; the walk stops before row, so the row's own visibility is
		// not checked.
		for (View v = view; v != row; v = (View) v.getParent()) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes one annotation with each selection-menu option from 0 to 5, checks each stored record,
	 * then syncs once and checks all six ids reached the server with isDirty cleared.
	 */
	@Test
	public void everyKindIsStoredAndReachesTheServer() throws Exception {
		// A selection of "moon pulls" at 4 gets endRange 4 + 10 = 14.
		JSONObject selection = select("moon pulls", 4, false);
		choose(0);
		ListView colours = (ListView) latestPopup().getContentView().findViewById(R.id.listViewPopupWindow);
		// Builds the colour popup's first row and taps its third colour button; the stored
		// cssClass asserted below is the class that button gives.
		colours.getAdapter().getView(0, null, colours).findViewById(R.id.btnColor3layout).performClick();
		// pageAnnotates parses the last loaded URL, so it must come right after the action that
		// sent processAnnotation and before any other call into the page.
		pageAnnotates("h1", selection);
		assertEquals("op_highlightPink", storedOne("h1").getString("cssClass"));

		selection = select("the water", 16, false);
		choose(1);
		answer(screen(NoteActivity.class), "the moon note", R.id.annotation_save);
		pageAnnotates("n1", selection);
		assertEquals("the moon note", storedOne("n1").getString("noteText"));

		selection = select("earth", 33, false);
		choose(2);
		WeblinkActivity weblink = screen(WeblinkActivity.class);
		((EditText) weblink.findViewById(R.id.annotation_label)).setText("Tide tables");
		// On the weblink screen, answer types the url into annotation_text, while the label has
		// its own field set just above.
		answer(weblink, "example.org/tides", R.id.annotation_save);
		pageAnnotates("w1", selection);
		assertEquals("Tide tables", storedOne("w1").getString("label"));
		assertEquals("example.org/tides", storedOne("w1").getString("url"));

		selection = select("low water", 60, false);
		choose(3);
		HyperLinkActivity link = screen(HyperLinkActivity.class);
		// The book spinner offers two books. Chapter position 2 is the third chapter, which the
		// stored record shows as "Low Water" on spine s3 in book 101.
		assertEquals(2, ((Spinner) link.findViewById(R.id.annotation_books)).getAdapter().getCount());
		((Spinner) link.findViewById(R.id.annotation_chapters)).setSelection(2);
		answer(link, "See low water", R.id.annotation_save);
		pageAnnotates("l1", selection);
		JSONObject linked = storedOne("l1");
		assertEquals("101", linked.getString("linkedBookId"));
		assertEquals("Low Water", linked.getString("linkedChapterTitle"));
		assertEquals("s3", linked.getString("linkedSpineId"));
		assertEquals("See low water", linked.getString("label"));

		selection = select("pulls", 9, false);
		choose(4);
		VoiceAnnotationActivity voice = screen(VoiceAnnotationActivity.class);
		// The record button is tapped twice before saving; the stored downloadUrl must then end
		// with the record's audioId followed by .3gp.
		voice.findViewById(R.id.voice_record).performClick();
		voice.findViewById(R.id.voice_record).performClick();
		answer(voice, "My voice", R.id.annotation_save);
		pageAnnotates("v1", selection);
		assertTrue(storedOne("v1").getString("downloadUrl").endsWith(storedOne("v1").getString("audioId") + ".3gp"));

		selection = select("moon", 4, false);
		choose(5);
		FileAnnotationActivity file = screen(FileAnnotationActivity.class);
		file.findViewById(R.id.file_pick).performClick();
		// Picking a file starts an ACTION_GET_CONTENT request from the file screen. Its answer is
		// a content URI whose last segment, tides.pdf, becomes the first stored file's name.
		Intent chooser = shadowOf(file).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		shadowOf(file).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://files/tides.pdf")));
		answer(file, "Tide sheet", R.id.annotation_save);
		pageAnnotates("f1", selection);
		assertEquals("tides.pdf", storedOne("f1").getJSONArray("files").getJSONObject(0).getString("name"));

		saveAndSync();
		// One sync must carry every kind; each id is named in the assertion message so a failure
		// shows which kind was lost.
		for (String id : new String[] { "h1", "n1", "w1", "l1", "v1", "f1" }) {
			assertTrue(id, onServer("annotations").has(id));
			assertFalse(id, storedOne(id).getBoolean("isDirty"));
		}
		assertEquals("Tide tables", onServer("annotations").getJSONObject("w1").getString("label"));
	}

	/** A note "the moon note" made from the selection menu on "moon pulls", which the page stores as n1. */
	private JSONObject makeNote() throws Exception {
		JSONObject selection = select("moon pulls", 4, false);
		choose(1);
		answer(screen(NoteActivity.class), "the moon note", R.id.annotation_save);
		pageAnnotates("n1", selection);
		// The selection is returned so later edits of n1 can be replayed by pageAnnotates on the
		// same range.
		return selection;
	}

	@Test
	public void aSyncedNoteAndBookmarkOnceDeletedLeaveTheServer() throws Exception {
		JSONObject selection = makeNote();
		// The page reports a bookmark with id bm1 so the sync below carries both a bookmark and a
		// note.
		pageAction(115, new JSONObject().put("id", "bm1").put("type", "bookmark").put("title", "Start"));
		saveAndSync();
		assertTrue(onServer("annotations").has("n1"));
		assertTrue(onServer("bookmarks").has("bm1"));

		// openInEdit set to true reopens the stored note in its editor rather than showing it.
		reader.openAnnotation(storedOne("n1").put("openInEdit", true), false);
		answer(screen(NoteActivity.class), "a better note", R.id.annotation_save);
		// An edit is not a create, so pageAnnotates reports the changed data for n1 instead of
		// making a new annotation.
		pageAnnotates("n1", selection);
		assertEquals("a better note", storedOne("n1").getString("noteText"));
		reader.openAnnotation(storedOne("n1").put("openInEdit", true), false);
		// Deleting needs no text; the reader then asks the page to delete, seen in the last loaded
		// URL.
		answer(screen(NoteActivity.class), null, R.id.annotation_delete);
		assertTrue(web.getLastLoadedUrl().contains("delete"));
		// Opens the bookmark popup for bm1 at offset (5, 5); its delete entry removes the bookmark
		// from the current book at once.
		pageAction(129, new JSONObject().put("id", "bm1").put("title", "Start").put("offset", new JSONObject().put("x", 5).put("y", 5)));
		latestPopup().getContentView().findViewById(R.id.delete_bookmark_layout).performClick();
		assertTrue(app.library().getCurrentBook().getBookmarks().isEmpty());

		saveAndSync();
		assertFalse(onServer("annotations").has("n1"));
		assertFalse(onServer("bookmarks").has("bm1"));
		assertEquals(null, storedOne("n1"));
		// A second sync must not bring the deleted bookmark back from the server.
		saveAndSync();
		assertFalse(onServer("bookmarks").has("bm1"));
	}

	@Test
	public void theOverlappingMenuEditsDeletesColoursAndSharesANoteAndAHighlight() throws Exception {
		makeNote();
		// The highlight covers the same range, 4 to 14, as the note, so both appear in one
		// overlapping menu.
		JSONObject highlight = new JSONObject().put("id", "h1").put("type", "highlight").put("cssClass", "op_highlightYellow")
				.put("startRange", 4).put("endRange", 14).put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1")
				.put("selectedText", "moon pulls");
		pageAction(130, highlight);
		JSONObject noteRow = new JSONObject().put("id", "n1").put("type", "note").put("label", "the moon note");
		// The row is a copy of the highlight, so adding a label leaves the reported highlight
		// unchanged.
		JSONObject highlightRow = new JSONObject(highlight.toString()).put("label", "moon pulls");

		ListView list = overlappingMenu(noteRow, highlightRow);
		// Row 0's view is passed as the convertView for row 1, so the adapter must retag a
		// recycled view: its edit tag becomes edit_h1, not the note's.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals("edit_h1", recycled.findViewById(R.id.overlappingRelativeLayout).getTag());
		View row = list.getAdapter().getView(0, null, list);
		// Tapping the note row opens NoteActivity with mode "edit" and the stored text already in
		// the field.
		row.findViewById(R.id.overlappingRelativeLayout).performClick();
		NoteActivity edit = screen(NoteActivity.class);
		assertEquals("edit", lastStarted.getStringExtra("mode"));
		assertEquals("the moon note", ((EditText) edit.findViewById(R.id.annotation_text)).getText().toString());

		// The menu is shown afresh before each action, so each step reads the list of a new popup.
		list = overlappingMenu(noteRow, highlightRow);
		View highlightView = list.getAdapter().getView(1, null, list);
		// The colour change goes both to the page, as op_highlightBlue in the last URL, and to
		// storage.
		highlightView.findViewById(R.id.btnColor4layout).performClick();
		assertTrue(web.getLastLoadedUrl().contains("op_highlightBlue"));
		assertEquals("op_highlightBlue", storedOne("h1").getString("cssClass"));

		list = overlappingMenu(noteRow, highlightRow);
		View shareRow = list.getAdapter().getView(1, null, list);
		shareRow.findViewById(R.id.share_highlight).performClick();
		// The share goes out wrapped in another intent; the inner one in EXTRA_INTENT carries the
		// highlight's selected text.
		Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("moon pulls", share.getStringExtra(Intent.EXTRA_TEXT));

		row = list.getAdapter().getView(0, null, list);
		// Both delete buttons must be visible up the whole row, so a person could tap them.
		assertTrue(tappable(row.findViewById(R.id.deleteAnnotation), row));
		row.findViewById(R.id.deleteAnnotation).performClick();
		// The annotation JSON sits inside a JavaScript string in the URL, so its quotes appear
		// backslash-escaped.
		assertTrue(web.getLastLoadedUrl().contains("\\\"type\\\":\\\"note\\\""));
		highlightView = list.getAdapter().getView(1, null, list);
		assertTrue(tappable(highlightView.findViewById(R.id.deleteAnnotation), highlightView));
		highlightView.findViewById(R.id.deleteAnnotation).performClick();
		assertTrue(web.getLastLoadedUrl().contains("\\\"type\\\":\\\"highlight\\\""));
		// Deleting both rows from the menu leaves no annotation stored for the book.
		assertEquals(0, stored().length());
	}

	@Test
	public void aNoteIsPreviewedCancelledAndAnOverlapIsRefused() throws Exception {
		select("moon pulls", 4, false);
		choose(1);
		answer(screen(NoteActivity.class), "the moon note", R.id.annotation_preview);
		assertTrue(web.getLastLoadedUrl().contains("preview"));
		// n9 was never stored; saving this opened note makes the reader send updatePreview to the
		// page.
		reader.openAnnotation(new JSONObject().put("id", "n9").put("type", "note").put("noteText", "the moon note"), false);
		answer(screen(NoteActivity.class), "a better note", R.id.annotation_save);
		assertTrue(web.getLastLoadedUrl().contains("updatePreview"));

		select("moon pulls", 4, false);
		choose(2);
		answer(screen(WeblinkActivity.class), null, R.id.annotation_cancel);
		// Cancelling the weblink editor makes the reader tell the page to remove the selection.
		assertTrue(web.getLastLoadedUrl().contains("removeSelection"));

		// With overlap set, choosing the note option shows the overlap toast instead of opening an
		// editor.
		select("moon pulls", 4, true);
		choose(1);
		assertEquals(reader.getString(R.string.READER_SELECTION_OVERLAP_MESSAGE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBookmarkIsRenamedRefusingABadNameThenDeleted() throws Exception {
		pageAction(115, new JSONObject().put("id", "bm1").put("type", "bookmark").put("title", "Start").put("spineId", "s1"));
		JSONObject bookmark = new JSONObject().put("id", "bm1").put("title", "Start").put("offset", new JSONObject().put("x", 5).put("y", 5));
		pageAction(129, bookmark);
		latestPopup().getContentView().findViewById(R.id.rename_bookmark_layout).performClick();
		// Renaming replaces the popup's content with an editor, which appears only after the
		// looper runs, hence the wait for bookmark_txt.
		TestSupport.idleUntil(() -> latestPopup().getContentView().findViewById(R.id.bookmark_txt) != null, "the editor");
		View editor = latestPopup().getContentView();
		((EditText) editor.findViewById(R.id.bookmark_txt)).setText("bad_name");
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals(reader.getString(R.string.READER_INVALID_BOOKMARK_TEXT), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.bookmark_txt)).setText("High tide");
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals("High tide", app.library().getCurrentBook().getBookmarks().get(0).toJson().getString("title"));

		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_toc));
		Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
		// The table of contents answers with result code 1 and a bookmark as JSON under "data";
		// the reader then moves the page to that bookmark.
		shadowOf(reader).receiveResult(toc, 1, new Intent().putExtra("data", "{\"type\":\"bookmark\",\"id\":\"bm1\"}"));
		assertTrue(web.getLastLoadedUrl().contains("moveToBookmarkNative"));
	}

	@Test
	public void voiceNotesKeepUploadAndDownloadRecords() throws Exception {
		// A voice annotation whose downloadUrl is a local path is what the dirty-upload fetch then
		// lists by annotationId.
		pageAction(130, new JSONObject().put("id", "v1").put("type", "voice").put("downloadUrl", "/tmp/v1.3gp").put("startRange", 1)
				.put("endRange", 2).put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1").put("label", "Voice"));
		TestSupport.Events events = new TestSupport.Events();
		// The observer must be added before the fetch, since the result arrives only as an event.
		app.dm().addObserver(events);
		app.dm().fetchDirtyAnnotationUploads("101");
		assertEquals("v1", ((JSONArray) events.await("BOOK_UPLOAD_ANNOTATIONS_FETCHED").value).getJSONObject(0).getString("annotationId"));

		AnnotationManager manager = (AnnotationManager) app.facade().retrieveMediator("AnnotationsMediator");
		manager.sendVoiceDownload(new JSONObject().put("id", "v2").put("label", "Tides").put("url", "http://127.0.0.1/v2.3gp")
				.put("fileId", "").put("type", "voice").toString());
		// A progress report for v2, given with status 1, comes before the fetch of downloadable
		// recordings, which must then return at least one.
		manager.sendVoiceProgress(new JSONObject().put("id", "v2").put("status", 1).put("url", "http://127.0.0.1/v2.3gp").toString());
		app.dm().fetchDownloadableRecordings();
		assertFalse(((java.util.List<?>) events.await("DOWNLOADABLE_RECORDINGS_FETCHED").value).isEmpty());
	}
}
