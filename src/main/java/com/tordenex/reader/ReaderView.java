/*
 * Mediator contract for the reader screen that the rest of the reader calls into. It covers the
 * hosting activity and web view, toolbar, menus, dialogs and loading indicators, page navigation
 * and scrolling, book and chapter details, progress and bookmark state, and forwarding of the
 * activity lifecycle through onResume, onPause and onStart.
 */
package com.tordenex.reader;

import android.app.Activity;
import android.webkit.WebView;

import com.taldatra.util.ReaderSettings;
import com.tordenex.bookshelf.model.Book;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.json.JSONObject;

public interface ReaderView extends IMediator {

    public abstract void setActivity(Activity activity);
    public abstract void setLoading(Boolean loading);
    public abstract void showToolbar();
    public abstract void hideToolbar();
    public abstract void dismissMenu();
    public abstract void showDictionary();
    public abstract void toggleFullscreen();
    public abstract void scrollUp();
    public abstract void scrollDown();
    public abstract ReaderSettings getSettings();
    public abstract void showMenu();
    public abstract void openContents();
    public abstract void goToPage(int pos);
    public abstract Book getBook();
    public abstract void showMessage(String message, boolean error);
    public abstract void showError(String error);
    public abstract void dismissDialog();
    public abstract void openLink(String link);
    public abstract void openFeed(String topic);
    public abstract String getBookTitle();
    public abstract String getCurrentLocation();
    /**
     * Takes the page number together with a location string, so both are handed over in one call.
     */
    public abstract void saveProgress(int page, String location);
    public abstract void setTitle(String chapterName);
    public abstract String getChapterName();
    /**
     * Hands the screen the web view it displays, so it is given at run time rather than built by
     * the screen.
     */
    public abstract void attachWebView(WebView webView);
    public abstract void hideLoading();
    public abstract void onAnnotationAdded(JSONObject annotation);
    /**
     * Turns a relative URL into one the screen can load.
     */
    public abstract String resolveUrl(String relativeUrl);
    public abstract void finishReader();
    public abstract boolean isBookmarked();
    /**
     * The command string selects the bookmark operation that the given text applies to.
     */
    public abstract void updateBookmark(String command, String text);
    public abstract void showProgress();
    public abstract void showLoading();
    public abstract void refresh();
    public abstract void closeBook();
    public abstract boolean isPlaying();
    public abstract boolean isSearching();
    public abstract void previousPage();
    public abstract void nextPage();
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onStart();
    public abstract void showGlossary();
    
}
