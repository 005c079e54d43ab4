/*
 * Opens the reader on a logged-in user's first book and plays the page's side through the reader's
 * JavaScript bridge. openReader fills the shared fields, which stay null until then, so subclasses
 * call it before any helper. The helpers send JSON to the bridge's updateData, getData and
 * performAction, always with stringParams as a nested JSON string. The reader's calls back into
 * the page are read from the web view's last loaded URL. pageAnnotates turns that URL back into
 * the report the page would make, and stored waits for the database's answer.
 */
package com.tordenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.view.ActionMode;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.uk.dynamicreader.R;

import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.controller.ReaderViewMediator;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * A logged-in user's first book, downloaded from its overview and opened with Read now; the page's part is played
 * through the bridge that the reader gave its web view.
 */
public abstract class ReaderTestBase {

	protected AppParts app;
	protected ReaderActivity reader;
	protected ShadowWebView web;
	protected ReaderJsBridge page;

	protected void openReader() throws Exception {
		app = AppParts.loggedIn("ann@example.org", "reader1");
		reader = app.read("A Short Course in Tides");
		web = shadowOf((WebView) reader.findViewById(R.id.webView));
		// The bridge is the object the reader registered on its web view under READER_INTERFACE,
		// so calls made on it reach the reader as if sent by the page.
		page = (ReaderJsBridge) web.getJavascriptInterface(ReaderViewMediator.READER_INTERFACE);
	}

	/** The page shows a spine item and asks for its chapter's title, as it does on a page turn. */
	protected void pageShows(String spineId) throws Exception {
		page.updateData(new JSONObject().put("actionType", 122).put("dataType", 33)
				.put("stringParams", new JSONObject().put("id", spineId).toString()).toString());
		page.getData("{\"dataType\":19,\"id\":\"t\"}");
	}

	/** The page reports a selection, as it does when the person selects text. */
	protected JSONObject select(String text, int start, boolean overlap) throws Exception {
		// endRange is start plus the text's length; "moon pulls" at 4 gives 14.
		JSONObject selection = new JSONObject().put("selectedText", text).put("startRange", start).put("endRange", start + text.length())
				.put("spineId", "s1").put("chapterId", "s1").put("topicId", "s1").put("overlap", overlap);
		page.updateData(new JSONObject().put("actionType", 105).put("dataType", 4).put("stringParams", selection.toString()).toString());
		return selection;
	}

	protected void pageAction(int action, JSONObject params) throws Exception {
		page.performAction(new JSONObject().put("actionType", action).put("stringParams", params.toString()).toString());
	}

	/** Taps an option (0 highlight ... 6 re-tag) of the selection menu that a long press shows. */
	protected void choose(int option) {
		// The action mode's custom view holds the options row as its first child, and the option
		// number is the child's position in that row.
		ActionMode mode = reader.webView.startActionMode(null);
		((ViewGroup) ((ViewGroup) mode.getCustomView()).getChildAt(0)).getChildAt(option).performClick();
	}

	/**
	 * What the page does with the app's last processAnnotation, as reader.html does: a new annotation is made on the
	 * selection with the id given and reported; a changed one is reported.
	 */
	protected void pageAnnotates(String id, JSONObject selection) throws Exception {
		String call = web.getLastLoadedUrl();
		// Takes the text between the first ", '" and the last "');" of the last javascript call,
		// unescapes it and parses it as the request JSON with action, type and data.
		JSONObject request = new JSONObject(StringEscapeUtils.unescapeJavaScript(call.substring(call.indexOf(", '") + 3, call.lastIndexOf("');"))));
		JSONObject data = request.optJSONObject("data") == null ? new JSONObject() : request.getJSONObject("data");
		if (request.getString("action").equals("create")) {
			// The made annotation starts from the selection, gets the given id and the requested
			// type, then takes every data key, so data overrides selection fields of the same
			// name.
			JSONObject made = new JSONObject(selection.toString()).put("id", id).put("type", request.getString("type"));
			for (java.util.Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				made.put(key, data.get(key));
			}
			pageAction(130, made);
		} else {
			pageAction(100, data.put("type", request.getString("type")));
		}
	}

	/** The book's annotations as the database holds them: the last answer once the database is quiet, this fetch's. */
	protected JSONArray stored() {
		TestSupport.Events events = new TestSupport.Events();
		app.dm().addObserver(events);
		app.dm().fetchAnnotations("101");
		// seen[0] is the last event count, and seen[1] counts checks with no new event. The wait
		// ends once at least one event has arrived and the count has held for more than ten
		// checks.
		final int[] seen = { 0, 0 };
		TestSupport.idleUntil(() -> {
			seen[1] = events.received.size() == seen[0] ? seen[1] + 1 : 0;
			seen[0] = events.received.size();
			return seen[0] > 0 && seen[1] > 10;
		}, "the annotations");
		app.dm().removeObserver(events);
		Object value = null;
		// Only the last event whose title starts with ANNOTATION_ is used; with none, an empty
		// array is returned.
		for (com.taldatra.model.NamedValue event : events.received) {
			if (event.title.startsWith("ANNOTATION_")) {
				value = event.value;
			}
		}
		return value == null ? new JSONArray() : (JSONArray) value;
	}
}
