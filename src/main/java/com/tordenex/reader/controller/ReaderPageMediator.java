/*
 * Carries out the reader page's requests, which arrive through ReaderJsBridge after
 * ReaderViewMediator adds this mediator to it. It acts on the ReaderActivity, the library proxy,
 * the annotations mediator and the shared SessionState. It keeps no book or activity of its own:
 * every call reads them from the view mediator, so it follows whatever that mediator holds at the
 * time. It also opens the annotation, highlight-colour and bookmark menus and handles their
 * listener callbacks. At most one menu is tracked in menu, and the id fields record what the open
 * menu is about.
 */
package com.tordenex.reader.controller;

import android.content.Intent;
import android.view.View;

import co.uk.dynamicreader.R;

import com.taldatra.dialog.CustomAlertDialog;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.NetworkUtils;
import com.tordenex.bookshelf.BackgroundTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.SessionState;
import com.tordenex.main.DataManager;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.annotation.AnnotationMenu;
import com.tordenex.reader.annotation.AnnotationMenuListener;
import com.tordenex.reader.annotation.controller.AnnotationsMediatorImpl;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.bridge.ReaderMediator;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.server.LocalContentServer;
import com.tordenex.webview.WebviewActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the reader's page asks of the app through its bridge, and the annotation and bookmark menus
 * that the page opens.
 */
public class ReaderPageMediator extends Mediator implements ReaderMediator, AnnotationMenuListener {

	/**
	 * Type codes the page passes to dispatchTypedAction; any other value does nothing there.
	 */
	private static final int OPEN_ANNOTATION = 4, OPEN_WEB_LINK = 5, REMOVE_POPUP = 6;
	private final ReaderViewMediator view;
	private AnnotationMenu menu;
	/**
	 * Set when a menu opens and read by its later callbacks: the bookmark title and id serve edit
	 * and save, and shownId is what getAnnotation looks up. Closing a menu does not clear them.
	 */
	private String bookmarkTitle = "";
	private String bookmarkId = "";
	private String shownId = "";

	public ReaderPageMediator(ReaderViewMediator view) {
		// Registered with a null view component; getViewComponent returns the view mediator's
		// current reader instead.
		super("ReaderPageMediator", null);
		this.view = view;
	}

	@Override
	public Object getViewComponent() {
		return view.getReader();
	}

	private ReaderActivity reader() {
		return view.getReader();
	}

	private Book book() {
		return view.getBook();
	}

	private AnnotationsMediatorImpl annotations() {
		// The view mediator returns the facade's AnnotationsMediator as ReaderBridge, and this
		// cast needs an AnnotationsMediatorImpl to be registered under that name.
		return (AnnotationsMediatorImpl) view.annotations();
	}

	/** The page's value as it gives it: null toggles the bars. */
	@Override
	public void setToolbarVisible(Boolean visible) {
		reader().toggleSystemBars(visible);
	}

	@Override
	public void toggleToolbar() {
		setToolbarVisible(null);
	}

	@Override
	public void hideToolbar() {
		setToolbarVisible(false);
	}

	@Override
	public void setBookSettings(JSONObject params) {
		view.library().saveSettings(book().getId(), params);
	}

	@Override
	public void applyPreferences(JSONObject params) {
		setBookSettings(params);
	}

	@Override
	public void updatePreferences(JSONObject params) {
		// Copies params key by key into the current book's settings, so same-named keys are
		// overwritten and all others kept, then saves the whole object; e.g. {"fontStyle":"serif"}
		// changes only fontStyle. If a put fails partway, the keys copied so far are still saved.
		JSONObject settings = getSettings();
		try {
			for (Iterator<String> keys = params.keys(); keys.hasNext();) {
				String key = keys.next();
				settings.put(key, params.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setBookSettings(settings);
	}

	@Override
	public void setFontStyle(String params) {
		try {
			// Goes through the merge so that changing the font style keeps every other setting.
			updatePreferences(new JSONObject().put("fontStyle", params));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getSettings() {
		return view.library().getCurrentBookJson();
	}

	@Override
	public void showNotes() {
		reader().startActivity(new Intent(reader(), FeedsActivity.class));
	}

	@Override
	public void refreshPage() {
		reader().refreshWebView();
	}

	/** Back to the library. */
	@Override
	public void closeBook() {
		reader().finish();
	}

	@Override
	public void saveBookmark(JSONObject params) {
		view.library().saveAnnotation(params.toString(), false, book().getId(), false);
	}

	@Override
	public void hideAnnotationMenu() {
		if (menu != null) {
			menu.dismiss();
			menu = null;
		}
	}

	@Override
	public void showLoading() {
		LoadingDialog.getInstance().showMessage("", "", true);
	}

	@Override
	public void hideLoading() {
		LoadingDialog.getInstance().dismissSafely();
	}

	@Override
	public void setPageLayout(String layout) {
		// Only the exact string fixed sets the flag; any other value, null included, clears it.
		SessionState.isFixedLayout = "fixed".equals(layout);
	}

	/** The page's back history of followed links, a JSON array: while it holds a place, the back button is enabled. */
	@Override
	public void setPropertyValue(final String history) {
		// Calls through the JavaScript interface arrive off the UI thread, so the change to the
		// back button is posted to it.
		reader().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty string and an empty array both mean no history; e.g. ["ch2"] enables
				// the button.
				reader().setHyperlinkBackEnabled(!history.equals("") && !history.equals("[]"));
			}
		});
	}

	/** A request of the page's own, answered to it as syncData. */
	@Override
	public void handleCallback(final String url, int callbackId) {
		// The API call runs on the background thread and the answer goes back on the UI thread. A
		// null result is sent as an empty string, and nothing is sent if the bridge singleton is
		// gone by then.
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return view.library().callApi(url);
			}

			@Override
			protected void onPostExecute(String result) {
				if (ReaderJsBridge.getInstance() != null) {
					ReaderJsBridge.getInstance().syncData(result == null ? "" : result);
				}
			}
		}.execute();
	}

	@Override
	public void openPanel(JSONObject params) {
		reader().openOptionsMenu();
	}

	@Override
	public void showTocPanel(JSONObject params) {
		reader().openOptionsMenu();
	}

	/** 4 opens an annotation, 5 a web link, 6 the remove popup of a highlight or bookmark. */
	@Override
	public void dispatchTypedAction(int type, JSONObject params) {
		// A remove popup without offset, id or type throws JSONException; the exception is printed
		// and no popup is shown.
		try {
			if (type == OPEN_ANNOTATION) {
				reader().openAnnotation(params, params.optBoolean("readOnly", false));
			} else if (type == OPEN_WEB_LINK) {
				reader().openWebLink(params);
			} else if (type == REMOVE_POPUP) {
				reader().showRemovePopup(params.getJSONObject("offset"), params.getString("id"), params.getString("type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Content outside the book's pages, in the web view. */
	@Override
	public void openContent(String layoutType, JSONObject params) {
		// The URL goes to WebviewActivity together with the book's enrichment flag, stored key and
		// ISBN. isHtmlPopout is true only for layout type html5.
		Intent intent = new Intent(reader(), WebviewActivity.class);
		intent.putExtra("url", params.optString("url"));
		intent.putExtra("isEnrichmentSecured", book().isEnrichmentSecured());
		intent.putExtra("encryptionKey", book().getEncryptedKey());
		intent.putExtra("isbn", book().getIsbn());
		intent.putExtra("isHtmlPopout", "html5".equals(layoutType));
		reader().startActivity(intent);
	}

	@Override
	public void showToast(String message) {
		reader().showToast(message);
	}

	@Override
	public void showDialog(JSONObject params) {
		CustomAlertDialog.getInstance().show(reader(), params.optString("message"), params.optString("title"));
	}

	@Override
	public void logEvent(String type, String eventData) {
		DataManager.getInstance().insertAnalytics(type, eventData);
	}

	@Override
	public boolean trackAnalyticsParams(JSONObject params) {
		// Always reports success; the params are stored through DataManager as an event of type
		// analytics.
		logEvent("analytics", params.toString());
		return true;
	}

	@Override
	public void showGlossary() {
		view.showGlossary();
	}

	@Override
	public void showSearch() {
		reader().startActivityForResult(new Intent(reader(), SearchActivity.class), 3);
	}

	@Override
	public void search(String searchTerm) {
		ReaderJsBridge.getInstance().updateSearchTerm(searchTerm);
	}

	@Override
	public String getCurrentPageId() {
		return SessionState.currentSpineItemId;
	}

	@Override
	public String getBookUrlPrefix() {
		return LocalContentServer.getInstance().getBaseUrl() + "/";
	}

	@Override
	public void clearSelection() {
		reader().webView.dismissAnnotationMenu();
	}

	@Override
	public Boolean isBookLocked() {
		// Locked means access status 3. isFullAccess is its negation, so every other status counts
		// as full access.
		return book().getAccessStatus() == 3;
	}

	@Override
	public Boolean isOnline() {
		// A network type of 1 or more counts as online.
		return NetworkUtils.getNetworkType(reader()) >= 1;
	}

	@Override
	public Boolean isFullAccess() {
		return !isBookLocked();
	}

	@Override
	public String getBookTitle() {
		return book().getTitle();
	}

	@Override
	public String getAuthorName() {
		return book().getAuthor();
	}

	/** The title of the chapter on the page, which the title bar shows too. */
	@Override
	public String getChapterTitle() {
		String title = "";
		// Matches by text: the first TOC entry whose JSON contains the current spine id as a
		// quoted string, in any field, is taken. For example, spine id ch3 matches an entry
		// holding "idref":"ch3". With no match the title is empty.
		for (JSONObject chapter : book().getTocEntries()) {
			if (chapter.toString().contains("\"" + SessionState.currentSpineItemId + "\"")) {
				title = chapter.optString("title");
				break;
			}
		}
		final String shown = title;
		// Every call also sets the reader's title bar on the UI thread as a side effect.
		reader().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reader().setChapterTitle(shown);
			}
		});
		return title;
	}

	@Override
	public String getLanguage() {
		// Uses the first locale of the app's configuration; getLocales needs API level 24 or
		// later.
		return reader().getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	@Override
	public String getSelectedText() {
		return annotations().getSelectedText();
	}

	/** The annotations under a tap, {annotations:[...], offset:{x,y}}, in the annotation menu. */
	public void showAnnotationMenu(JSONObject data) {
		// Any open menu is closed first, so menu only ever tracks one.
		hideAnnotationMenu();
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray list = data.optJSONArray("annotations");
		// A missing annotations array yields an empty menu list.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			try {
				// Each item gets the drawable for its type, added to the page's own JSON in place.
				item.put("annotationIcon", iconFor(item.optString("type")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			items.add(item);
		}
		// getAnnotation later looks up the first item's id; with an empty list the id is blank.
		shownId = items.isEmpty() ? "" : items.get(0).optString("id");
		menu = new AnnotationMenu(reader(), reader().webView);
		menu.setListener(this);
		menu.showAnnotationMenu(items, data.optJSONObject("offset"), reader().getDensity(), false, false, 0, false);
	}

	/** The icon of an annotation's type in the menu. */
	private static int iconFor(String type) {
		// Unknown types, highlight and empty included, get the highlight icon.
		if (type.equals("note")) {
			return R.drawable.ic_note;
		} else if (type.equals("weblink")) {
			return R.drawable.ic_weblink;
		} else if (type.equals("hyperlink")) {
			return R.drawable.ic_hyperlink;
		} else if (type.equals("voice")) {
			return R.drawable.ic_voice;
		} else if (type.equals("file")) {
			return R.drawable.ic_file;
		}
		return R.drawable.ic_highlight;
	}

	/** The colours of a new highlight, for the page's selection; the current one is checked. */
	public void showHighlightColors(String colour) {
		hideAnnotationMenu();
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		JSONObject offset = new JSONObject();
		try {
			// The menu shows a single row with an empty id, and onEdit uses that empty id to tell
			// a new selection from an existing highlight.
			JSONObject selection = annotations().getSelection();
			// Without an offset in the selection, the menu is anchored at 0,0.
			offset = selection.optJSONObject("offset") != null ? selection.getJSONObject("offset") : offset.put("x", 0).put("y", 0);
			items.add(new JSONObject().put("id", "").put("type", "highlight").put("label", selection.optString("selectedText"))
					.put("cssClass", colour).put("annotationIcon", R.drawable.ic_highlight));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		menu = new AnnotationMenu(reader(), reader().webView);
		menu.setListener(this);
		menu.showAnnotationMenu(items, offset, reader().getDensity(), false, true, 0, false);
	}

	/** A bookmark, {id, title, offset:{x,y}}, in the bookmark menu. */
	public void showBookmarkMenu(JSONObject bookmark) {
		hideAnnotationMenu();
		// Stored for the edit and save actions that this menu may send next.
		bookmarkTitle = bookmark.optString("title");
		bookmarkId = bookmark.optString("id");
		shownId = bookmarkId;
		menu = new AnnotationMenu(reader(), reader().webView);
		menu.setListener(this);
		menu.showBookmarkMenu(bookmark, reader().getDensity(), bookmarkTitle);
	}

	/** The bookmark menu: Cancel, delete, edit (rename) and save (the new name). */
	@Override
	public void onAction(String action, String id) {
		if (action.equals("delete")) {
			// Code 103 makes the view mediator remove the bookmark from the library and redraw the
			// page's bookmark.
			view.saveProgress(103, "{\"id\":\"" + id + "\"}");
		} else if (action.equals("edit")) {
			// The editor replaces the menu, and the early return skips the final hide so the
			// editor stays open.
			hideAnnotationMenu();
			AnnotationMenu editor = new AnnotationMenu(reader(), reader().webView);
			editor.setListener(this);
			menu = editor;
			editor.showEditBookmark(bookmarkTitle);
			return;
		} else if (action.equals("save")) {
			// For save, id carries the new name typed into the editor; the bookmark's real id
			// comes from showBookmarkMenu.
			annotations().renameBookmark(bookmarkId, id);
		}
		// Any other action, cancel included, just closes the menu.
		hideAnnotationMenu();
	}

	/** A highlight's new colour; for the selection (no id yet) the colour of the highlight that it becomes. */
	@Override
	public void onEdit(String colour, String annotationId, String selectedText) {
		hideAnnotationMenu();
		// An empty id marks the selection row: the colour is kept for the new highlight, and the
		// view mediator's onPause then checks the selection.
		if (annotationId.equals("")) {
			view.setHighlightColor(colour);
			view.onPause();
			return;
		}
		try {
			// An existing highlight is sent only its id and the new cssClass.
			annotations().setHighlightColor(new JSONObject().put("id", annotationId).put("cssClass", colour));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** An annotation's action in the menu: edit, delete, share, viewPageLink or launchGlossaryPopup. */
	@Override
	public void onActionWithView(String action, String id, View source) {
		try {
			if (action.equals("edit")) {
				Annotation annotation = annotations().findAnnotation(id);
				if (annotation != null) {
					// toJson(true) leaves out the local flags, and openInEdit is added as true. If
					// the id is not found, the menu is simply closed.
					reader().openAnnotation(annotation.toJson(true).put("openInEdit", true), false);
				}
				hideAnnotationMenu();
			} else if (action.equals("delete")) {
				deleteAnnotation(id);
			} else if (action.equals("share")) {
				Annotation annotation = annotations().findAnnotation(id);
				Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, annotation == null ? "" : annotation.getNote().equals("") ? annotation.getContent() : annotation.getNote());
				reader().startActivity(Intent.createChooser(share, book().getTitle()));
			} else if (action.equals("viewPageLink")) {
				ReaderJsBridge.getInstance().navigateToTopic(id, false, false);
				hideAnnotationMenu();
			} else if (action.equals("launchGlossaryPopup")) {
				showGlossary();
				hideAnnotationMenu();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismissMenu() {
		// Forgets the menu without dismissing it, so a later hideAnnotationMenu does nothing.
		menu = null;
	}

	/** The annotation or bookmark that the open menu shows first, or null. */
	@Override
	public Annotation getAnnotation() {
		// Returns null whenever no menu is open, even if shownId is still set from an earlier
		// menu.
		return menu == null ? null : annotations().findAnnotation(shownId);
	}

	@Override
	public void deleteAnnotation(String id) {
		try {
			// Deletion is asked for with only the id, the same request the view mediator sends for
			// a delete from the feeds screens.
			annotations().handleAnnotation(new JSONObject().put("id", id));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
