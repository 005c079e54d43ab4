/*
 * The mediator of the reader screen. attachWebView opens the book's package, starts
 * LocalContentServer on it and creates the ReaderJsBridge singleton, adding its ReaderPageMediator
 * and the facade's AnnotationsMediator to that bridge. Most ReaderView methods then forward to the
 * bridge or the activity, so they need attachWebView to have run first. It also turns the feeds
 * screens' notifications into page actions. Its state is the book, the opened settings, the
 * highlight colour and a bar flag, while host is the activity it currently answers as, which may
 * be a screen other than the reader.
 */
package com.tordenex.reader.controller;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.NetworkUtils;
import com.taldatra.util.ReaderSettings;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.common.AppConstants;
import com.tordenex.common.BookStorage;
import com.tordenex.main.SessionState;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderBridge;
import com.tordenex.reader.ReaderView;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.paths.ReaderPaths;
import com.tordenex.reader.server.LocalContentServer;
import com.tordenex.webview.WebviewActivity;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader screen's mediator, registered as "ReaderViewMediator": it opens the book's package,
 * serves it to the reader's page through the page's bridge, and carries out what the screen asks.
 */
public class ReaderViewMediator extends Mediator implements ReaderView {

	/**
	 * The name under which the bridge is exposed to the page's JavaScript.
	 */
	public static final String READER_INTERFACE = "readerInterface";
	/**
	 * The code that saveProgress treats as deleting a bookmark; it ignores every other code.
	 */
	private static final int DELETE_BOOKMARK = 103;

	private ReaderActivity reader;
	/**
	 * The view component that getViewComponent returns. It starts as the reader, setActivity
	 * changes it, and finishReader and closeBook set it back.
	 */
	private Activity host;
	private Book book;
	private ReaderSettings settings;
	private final ReaderPageMediator page;
	/**
	 * The CSS class given to new highlights until setHighlightColor changes it.
	 */
	private String highlightColor = "op_highlightYellow";
	/**
	 * Written by setLoading; toggleFullscreen asks for the opposite of it.
	 */
	private boolean barsVisible = true;

	public ReaderViewMediator(ReaderActivity reader) {
		super("ReaderViewMediator", reader);
		this.reader = reader;
		this.host = reader;
		// The page mediator is created once and kept across setReader calls; it reads the activity
		// back through getReader.
		page = new ReaderPageMediator(this);
	}

	public void setReader(ReaderActivity reader) {
		this.reader = reader;
		this.host = reader;
		// Both reader and host are reset here, because getViewComponent is overridden to return
		// host.
		setViewComponent(reader);
	}

	public ReaderPageMediator getPage() {
		return page;
	}

	public ReaderActivity getReader() {
		return reader;
	}

	BookshelfProxy library() {
		// Looked up on every call, so LIBRARY_PROXY must be registered in the facade.
		return (BookshelfProxy) getFacade().retrieveProxy("LIBRARY_PROXY");
	}

	ReaderBridge annotations() {
		return (ReaderBridge) getFacade().retrieveMediator("AnnotationsMediator");
	}

	private ReaderJsBridge bridge() {
		return ReaderJsBridge.getInstance();
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "LAUNCH_ANNOTATION_FROM_FEEDS", "EDIT_ANNOTATION_FROM_FEEDS", "DELETE_ANNOTATION_FROM_FEEDS",
				"launchLinkAnnotation" };
	}

	/** The feeds screens' actions on an annotation reach the page. */
	@Override
	public void handleNotification(INotification notification) {
		String name = notification.getName();
		try {
			if (name.equals("LAUNCH_ANNOTATION_FROM_FEEDS")) {
				bridge().moveToAnnotation((String) notification.getBody());
			} else if (name.equals("EDIT_ANNOTATION_FROM_FEEDS")) {
				// An edit reaches the annotations mediator as an edit event that carries only the
				// id.
				annotations().dispatchEvent("edit", new JSONObject().put("id", notification.getBody()), "edit");
			} else if (name.equals("DELETE_ANNOTATION_FROM_FEEDS")) {
				// The annotation is deleted first, then DELETE_FEEDS_ANNOTATION passes the same id
				// back to the feeds screens.
				annotations().handleAnnotation(new JSONObject().put("id", notification.getBody()));
				sendNotification("DELETE_FEEDS_ANNOTATION", new JSONObject().put("id", notification.getBody()));
			} else if (name.equals("launchLinkAnnotation")) {
				// Here the body must be an Annotation; its JSON, local flags included, is opened
				// as a web link.
				reader.openWebLink(((com.tordenex.reader.annotation.model.Annotation) notification.getBody()).toJson());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Opens the book that the screen was started with: its package, the local server and the page's bridge. */
	@Override
	public void attachWebView(WebView webView) {
		try {
			String key = reader.getIntent().getStringExtra("key");
			// The intent's key selects and refreshes the book in the library before getCurrentBook
			// reads it back.
			library().selectBook(key);
			library().refreshBook(key);
			book = library().getCurrentBook();
			settings = new ReaderSettings();
			String encryptedKey = book.getEncryptedKey();
			// The package is opened from the ISBN's storage path. An empty stored key is passed on
			// as empty; any other key is decoded first.
			settings.open(BookStorage.getInstance().getPackagePath(book.getIsbn()),
					encryptedKey.equals("") ? "" : ConnectivityHelper.decodeWithKey(encryptedKey, AppConstants.CONTENT_KEY));
			LocalContentServer server = LocalContentServer.start(settings);
			ReaderPaths.setBasePath(server.getBaseUrl());
			if (bridge() != null) {
				// Any earlier bridge is destroyed before a new singleton is built on this web
				// view, so reopening a book never leaves two bridges.
				bridge().destroy();
			}
			ReaderJsBridge.createInstance(webView);
			ReaderJsBridge bridge = bridge();
			bridge.addMediator(page);
			bridge.addAnnotationsMediator(getFacade().retrieveMediator("AnnotationsMediator"));
			bridge.setBookId(book.getId());
			bridge.setBookDetails(book.getSpineJson());
			bridge.setBookFolderPath(folder());
			bridge.setUserInfo(userInfo());
			// The bridge is exposed only after it has its mediators, book, folder and user, and
			// the page is loaded last, so the page's first calls find everything set.
			webView.addJavascriptInterface(bridge, READER_INTERFACE);
			reader.setBookTitle(getBookTitle());
			reader.refreshBottomBar();
			reader.loadReaderPage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The folder of the package document inside the package. */
	public String folder() {
		String path = book.getPath();
		// Keeps the trailing slash; e.g. OEBPS/content.opf gives OEBPS/, and a path with no slash
		// gives an empty string.
		return path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
	}

	private String userInfo() throws JSONException {
		UserProxy users = (UserProxy) getFacade().retrieveProxy("USER_PROXY");
		// The user's id, full name and role, as a JSON string for the page.
		return new JSONObject().put("userId", users.getUserModel().getUserId()).put("name", users.getUserModel().getFullName())
				.put("role", users.getUserModel().getRole()).toString();
	}

	@Override
	public Book getBook() {
		return book;
	}

	@Override
	public ReaderSettings getSettings() {
		return settings;
	}

	@Override
	public void setActivity(Activity activity) {
		host = activity;
	}

	@Override
	public Object getViewComponent() {
		return host;
	}

	@Override
	public void setLoading(Boolean loading) {
		barsVisible = loading;
	}

	/** The report of the reader's activity in this book, in the web view. */
	@Override
	public void showToolbar() {
		Intent intent = new Intent(reader, WebviewActivity.class);
		// The URL is built from the base URL, the user id and the book id, e.g.
		// base/user/u1/reports/b9.
		intent.putExtra("url", ApiUrls.baseUrl + "/user/" + ApiUrls.getUserId() + "/reports/" + book.getId());
		intent.putExtra("isEnrichmentSecured", false);
		reader.startActivity(intent);
	}

	/** Leaving the reader: its place is saved. */
	@Override
	public void hideToolbar() {
		// Nothing is saved before a book is open or while no spine item is current.
		if (book == null || SessionState.currentSpineItemId.equals("")) {
			return;
		}
		try {
			// Only the spine item is saved, with position always "0" and the current time in
			// milliseconds, both as strings.
			String location = new JSONObject().put("spineId", SessionState.currentSpineItemId).put("positionPercent", "0")
					.put("timestamp", String.valueOf(System.currentTimeMillis())).toString();
			// The third argument says whether a network is available, meaning type 1 or more.
			library().saveReadingLocation(book.getId(), location, NetworkUtils.getNetworkType(reader) >= 1, new HashMap<String, String>());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismissMenu() {
		reader.webView.dismissAnnotationMenu();
		bridge().removeSelection();
	}

	@Override
	public void showDictionary() {
		bridge().windowResized();
	}

	@Override
	public void toggleFullscreen() {
		// Asks for the opposite of the last value given to setLoading.
		reader.toggleSystemBars(!barsVisible);
	}

	/** A highlight's colour is chosen first: the colours' menu shows, and the choice highlights the selection. */
	@Override
	public void scrollUp() {
		page.showHighlightColors(highlightColor);
	}

	/** The feeds of this book. */
	@Override
	public void scrollDown() {
		reader.startActivity(new Intent(reader, FeedsActivity.class));
	}

	@Override
	public void showMenu() {
		reader.openOptionsMenu();
	}

	@Override
	public void openContents() {
		bridge().windowResized();
	}

	/** Steps of opening the book again: 1 reopens its package, 2 loads its page. */
	@Override
	public void goToPage(int pos) {
		// Any other value does nothing.
		if (pos == 1) {
			attachWebView(reader.webView);
		} else if (pos == 2) {
			reader.loadReaderPage();
		}
	}

	@Override
	public void showMessage(String href, boolean fromToc) {
		bridge().navigateToTopic(href, fromToc, false);
	}

	/** Moves the page to a bookmark or an annotation. */
	@Override
	public void showError(String id) {
		// Bookmark ids are checked first, and any id not among the book's bookmarks is taken as an
		// annotation id.
		for (com.tordenex.reader.annotation.model.Annotation bookmark : book.getBookmarks()) {
			if (bookmark.getId().equals(id)) {
				bridge().moveToBookmark(id);
				return;
			}
		}
		bridge().moveToAnnotation(id);
	}

	/** Starts reading aloud. */
	@Override
	public void dismissDialog() {
		reader.showTtsAndHideBar();
	}

	@Override
	public void openLink(String searchHit) {
		bridge().navigateFromSearch(searchHit);
	}

	@Override
	public void openFeed(String spacerHeight) {
		bridge().setSpacerHeight(spacerHeight);
	}

	@Override
	public String getBookTitle() {
		return book.getTitle();
	}

	/** The highlight colour class of a new highlight. */
	@Override
	public String getCurrentLocation() {
		return highlightColor;
	}

	public void setHighlightColor(String highlightColor) {
		this.highlightColor = highlightColor;
	}

	@Override
	public void saveProgress(int page, String location) {
		if (page == DELETE_BOOKMARK) {
			try {
				// location is JSON holding the bookmark id, e.g. {"id":"b1"}; after the removal
				// the page redraws its bookmark.
				library().removeBookmark(new JSONObject(location).getString("id"));
				bridge().renderBookmark();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** A read-aloud command for the page; closing also puts the panel away. */
	@Override
	public void setTitle(String command) {
		bridge().notifyJSObservers(command, "");
		// Only ttsaudioclose also resets the reader's read-aloud state.
		if (command.equals("ttsaudioclose")) {
			reader.resetTtsState();
		}
	}

	/** The book's enrichments, which the page asks for as enrichments.json. */
	@Override
	public String getChapterName() {
		return library().getEnrichmentsJson();
	}

	@Override
	public void hideLoading() {
		bridge().navigateToBackHistory("");
	}

	/** A report asset opens in the web view. */
	@Override
	public void onAnnotationAdded(JSONObject asset) {
		Intent intent = new Intent(reader, WebviewActivity.class);
		intent.putExtra("url", asset.optString("url"));
		intent.putExtra("isEnrichmentSecured", false);
		reader.startActivity(intent);
	}

	@Override
	public String resolveUrl(String url) {
		// Runs the library's API call on the calling thread and returns its answer as is.
		return library().callApi(url);
	}

	/** Back in front: the reader, not a web view that it opened, answers its page again. */
	@Override
	public void finishReader() {
		host = reader;
	}

	/** Whether the book has enrichments. */
	@Override
	public boolean isBookmarked() {
		return book != null && !book.getEnrichments().isEmpty();
	}

	@Override
	public void updateBookmark(String href, String idref) {
		bridge().setSpineData(href, idref);
	}

	/** The reading settings panel of the page. */
	@Override
	public void showProgress() {
		bridge().applySettings(library().getCurrentBookJson().toString());
	}

	/** The screen is closing: its place is saved and the package released. */
	@Override
	public void showLoading() {
		// The place is saved first, which needs the book, and the settings are then dropped, so
		// getSettings returns null afterwards.
		hideToolbar();
		settings = null;
	}

	/** The bookmark of the current page, on or off. */
	@Override
	public void refresh() {
		bridge().renderBookmark();
	}

	@Override
	public void closeBook() {
		host = reader;
	}

	/** Whether the book has a glossary. */
	@Override
	public boolean isPlaying() {
		return book != null && book.isGlossaryDefined();
	}

	/** Whether reading aloud is offered: while its panel is not open. */
	@Override
	public boolean isSearching() {
		return !SessionState.isTtsPlayerVisible;
	}

	@Override
	public void previousPage() {
		bridge().swipeRight();
	}

	@Override
	public void nextPage() {
		bridge().swipeLeft();
	}

	@Override
	public void onResume() {
		bridge().handleLongTap();
	}

	/** The selection is checked: it may become an annotation unless it overlaps one. */
	@Override
	public void onPause() {
		reader.onSelectionConfirmed(reader.hasPendingAnnotation());
	}

	@Override
	public void onStart() {
		bridge().handleBackPress();
	}

	@Override
	public void showGlossary() {
		bridge().notifyJSObservers("showGlossary", "");
	}
}
