package com.tordenex.reader.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import co.uk.dynamicreader.R;

import com.taldatra.model.NamedValue;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.annotation.manager.AnnotationManager;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.controller.ReaderViewMediator;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest extends ReaderTestBase {

	@Before
	public void setUp() throws Exception {
		openReader("s1");
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private void select(boolean overlap) throws Exception {
		JSONObject selection = new JSONObject().put("selectedText", "moon pulls").put("startRange", 4).put("endRange", 14)
				.put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1").put("overlap", overlap);
		page.updateData(new JSONObject().put("actionType", 105).put("dataType", 4).put("stringParams", selection.toString()).toString());
	}

	private void pageAction(int action, JSONObject params) throws Exception {
		page.performAction(new JSONObject().put("actionType", action).put("stringParams", params.toString()).toString());
	}

	/** Runs the annotation screen that the reader started, clicks one of its buttons and hands its answer back. */
	private Intent answer(int button, String text) {
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		AnnotationEditorActivity screen = (AnnotationEditorActivity) Robolectric
				.buildActivity(classOf(started), started).setup().get();
		if (text != null) {
			((EditText) screen.findViewById(R.id.annotation_text)).setText(text);
		}
		screen.findViewById(button).performClick();
		assertEquals(AnnotationEditorActivity.RESULT_ANNOTATION, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		shadowOf(reader).receiveResult(started, 0, result);
		return started;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends AnnotationEditorActivity> classOf(Intent intent) {
		try {
			return (Class<? extends AnnotationEditorActivity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private JSONArray stored() {
		TestSupport.Events events = new TestSupport.Events();
		app.dm.addObserver(events);
		app.dm.fetchAnnotations("101");
		TestSupport.idleUntil(() -> !events.received.isEmpty(), "the annotations");
		Object value = events.received.get(0).value;
		return value == null ? new JSONArray() : (JSONArray) value;
	}

	@Test
	public void aNoteIsCreatedPreviewedSavedDeletedAndCancelled() throws Exception {
		select(false);
		reader.update(null, new NamedValue("ANNOTATION_MENU_CLICKED", "note"));
		Intent started = answer(R.id.annotation_save, "the moon note");
		assertEquals(NoteActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("create", started.getStringExtra("mode"));
		assertTrue(web.getLastLoadedUrl().contains("processAnnotation"));
		assertTrue(web.getLastLoadedUrl().contains("the moon note"));

		JSONObject note = new JSONObject().put("id", "n9").put("type", "note").put("noteText", "the moon note").put("startRange", 4)
				.put("endRange", 14).put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1").put("selectedText", "moon pulls");
		pageAction(130, note);
		assertEquals("n9", stored().getJSONObject(0).getString("id"));

		reader.openAnnotation(new JSONObject(note.toString()), false);
		Intent preview = answer(R.id.annotation_save, "a better note");
		assertEquals("preview", preview.getStringExtra("mode"));
		assertTrue(web.getLastLoadedUrl().contains("updatePreview"));

		reader.openAnnotation(new JSONObject(note.toString()).put("openInEdit", true), false);
		answer(R.id.annotation_delete, null);
		assertTrue(web.getLastLoadedUrl().contains("delete"));
		assertEquals(0, stored().length());

		select(false);
		reader.update(null, new NamedValue("ANNOTATION_MENU_CLICKED", "weblink"));
		Intent cancelled = answer(R.id.annotation_cancel, null);
		assertEquals(WeblinkActivity.class.getName(), cancelled.getComponent().getClassName());

		select(true);
		reader.update(null, new NamedValue("ANNOTATION_MENU_CLICKED", "note"));
		assertEquals(reader.getString(R.string.READER_SELECTION_OVERLAP_MESSAGE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aHighlightTakesItsColourAndIsRemovedFromThePopup() throws Exception {
		select(false);
		reader.update(null, new NamedValue("ANNOTATION_MENU_CLICKED", "highlight"));
		assertTrue(web.getLastLoadedUrl().contains("op_highlightYellow"));
		JSONObject highlight = new JSONObject().put("id", "h1").put("type", "highlight").put("cssClass", "op_highlightYellow")
				.put("startRange", 4).put("endRange", 14).put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1");
		pageAction(130, highlight);
		assertEquals(1, stored().length());

		pageAction(125, new JSONObject().put("id", "h1").put("type", "highlight").put("offset", new JSONObject().put("x", 10).put("y", 20)));
		PopupWindow popup = latestPopup();
		android.view.ViewGroup actions = (android.view.ViewGroup) popup.getContentView();
		actions.getChildAt(0).performClick();
		assertEquals(0, stored().length());
		assertTrue(web.getLastLoadedUrl().contains("delete"));
	}

	@Test
	public void theOverlappingMenuChangesAHighlightsColour() throws Exception {
		JSONObject highlight = new JSONObject().put("id", "h2").put("type", "highlight").put("cssClass", "op_highlightYellow")
				.put("startRange", 4).put("endRange", 14).put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1")
				.put("label", "moon pulls").put("selectedText", "moon pulls");
		pageAction(130, highlight);
		JSONObject menu = new JSONObject().put("annotations", new JSONArray().put(new JSONObject(highlight.toString())))
				.put("offset", new JSONObject().put("x", 10).put("y", 20));
		page.updateData(new JSONObject().put("actionType", 122).put("dataType", 3).put("stringParams", menu.toString()).toString());
		PopupWindow popup = latestPopup();
		android.widget.ListView list = (android.widget.ListView) popup.getContentView().findViewById(R.id.listViewPopupWindow);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.btnColor2layout).performClick();
		assertTrue(web.getLastLoadedUrl().contains("op_highlightGreen"));
		assertTrue(stored().getJSONObject(0).toString().contains("op_highlightGreen"));
	}

	@Test
	public void aBookmarkIsRenamedRefusingABadNameThenDeleted() throws Exception {
		app.library.saveAnnotation(new JSONObject().put("id", "bm1").put("type", "bookmark").put("title", "Start").put("spineId", "s1")
				.toString(), false, "101", false);
		JSONObject bookmark = new JSONObject().put("id", "bm1").put("title", "Start").put("offset", new JSONObject().put("x", 5).put("y", 5));
		pageAction(129, bookmark);
		latestPopup().getContentView().findViewById(R.id.rename_bookmark_layout).performClick();
		TestSupport.idleUntil(() -> latestPopup().getContentView().findViewById(R.id.bookmark_txt) != null, "the editor");
		View editor = latestPopup().getContentView();
		((EditText) editor.findViewById(R.id.bookmark_txt)).setText("bad_name");
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals(reader.getString(R.string.READER_INVALID_BOOKMARK_TEXT), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.bookmark_txt)).setText("High tide");
		editor.findViewById(R.id.btn_save).performClick();
		assertEquals("High tide", app.library.getCurrentBook().getBookmarks().get(0).toJson().getString("title"));

		pageAction(129, bookmark);
		latestPopup().getContentView().findViewById(R.id.delete_bookmark_layout).performClick();
		assertTrue(app.library.getCurrentBook().getBookmarks().isEmpty());
	}

	@Test
	public void aBookmarkChosenInTheOverviewMovesThePage() throws Exception {
		app.library.saveAnnotation(new JSONObject().put("id", "bm3").put("type", "bookmark").toString(), false, "101", false);
		reader.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.item_toc));
		Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
		shadowOf(reader).receiveResult(toc, 1, new Intent().putExtra("data", "{\"type\":\"bookmark\",\"id\":\"bm3\"}"));
		assertTrue(web.getLastLoadedUrl().contains("moveToBookmarkNative"));
	}

	@Test
	public void voiceNotesKeepUploadAndDownloadRecords() throws Exception {
		pageAction(130, new JSONObject().put("id", "v1").put("type", "voice").put("downloadUrl", "/tmp/v1.3gp").put("startRange", 1)
				.put("endRange", 2).put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1"));
		TestSupport.Events events = new TestSupport.Events();
		app.dm.addObserver(events);
		app.dm.fetchDirtyAnnotationUploads("101");
		assertEquals("v1", ((JSONArray) events.await("BOOK_UPLOAD_ANNOTATIONS_FETCHED").value).getJSONObject(0).getString("annotationId"));

		AnnotationManager manager = (AnnotationManager) app.facade.j("AnnotationsMediator");
		manager.sendVoiceDownload(new JSONObject().put("id", "v2").put("label", "Tides").put("url", "http://127.0.0.1/v2.3gp")
				.put("fileId", "").put("type", "voice").toString());
		manager.sendVoiceProgress(new JSONObject().put("id", "v2").put("status", 1).put("url", "http://127.0.0.1/v2.3gp").toString());
		app.dm.fetchDownloadableRecordings();
		assertFalse(((java.util.List<?>) events.await("DOWNLOADABLE_RECORDINGS_FETCHED").value).isEmpty());
	}

	@Test
	public void theLinkVoiceAndFileScreensFillTheirOwnFields() throws Exception {
		select(false);
		reader.update(null, new NamedValue("ANNOTATION_MENU_CLICKED", "hyperlink"));
		Intent link = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertTrue(link.getStringExtra("booksList").contains("Birds of the Marsh"));
		HyperLinkActivity linking = Robolectric.buildActivity(HyperLinkActivity.class, link).setup().get();
		((android.widget.Spinner) linking.findViewById(R.id.annotation_books)).setSelection(1);
		linking.findViewById(R.id.annotation_save).performClick();
		JSONObject linked = new JSONObject(shadowOf(linking).getResultIntent().getStringExtra("data"));
		assertEquals("102", linked.getString("link"));
		assertEquals("Birds of the Marsh", linked.getString("linkedBookTitle"));

		select(false);
		reader.update(null, new NamedValue("ANNOTATION_MENU_CLICKED", "voice"));
		Intent voice = shadowOf(reader).getNextStartedActivityForResult().intent;
		VoiceAnnotationActivity recording = Robolectric.buildActivity(VoiceAnnotationActivity.class, voice).setup().get();
		recording.findViewById(R.id.voice_record).performClick();
		recording.findViewById(R.id.voice_record).performClick();
		recording.findViewById(R.id.annotation_save).performClick();
		JSONObject voiceNote = new JSONObject(shadowOf(recording).getResultIntent().getStringExtra("data"));
		assertTrue(voiceNote.getString("downloadUrl").endsWith(voiceNote.getString("audioId") + ".3gp"));

		select(false);
		reader.update(null, new NamedValue("ANNOTATION_MENU_CLICKED", "file"));
		Intent file = shadowOf(reader).getNextStartedActivityForResult().intent;
		FileAnnotationActivity attaching = Robolectric.buildActivity(FileAnnotationActivity.class, file).setup().get();
		attaching.findViewById(R.id.file_pick).performClick();
		Intent chooser = shadowOf(attaching).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		shadowOf(attaching).receiveResult(chooser, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://files/tides.pdf")));
		attaching.findViewById(R.id.annotation_save).performClick();
		JSONObject attached = new JSONObject(shadowOf(attaching).getResultIntent().getStringExtra("data"));
		assertEquals("tides.pdf", attached.getJSONArray("files").getJSONObject(0).getString("name"));
	}
}
