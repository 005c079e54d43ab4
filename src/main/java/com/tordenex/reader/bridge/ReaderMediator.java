/*
 * Lists the calls ReaderJsBridge makes on the reader-side PureMVC mediator: commands triggered by
 * page actions, property and preference updates, and getters whose results go back to the page as
 * getData replies. getViewComponent, inherited from IMediator, must return an Activity, because
 * the bridge posts every outbound call to that Activity's UI thread.
 */
package com.tordenex.reader.bridge;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.json.JSONObject;

public interface ReaderMediator extends IMediator {
    /**
     * Receives null when the page action carried no visibility key.
     */
    public void setToolbarVisible(Boolean visible);

    public void setBookSettings(JSONObject params);

    public void hideToolbar();

    public void toggleToolbar();

    public void showNotes();

    public void refreshPage();

    public void closeBook();

    public void applyPreferences(JSONObject params);

    public void saveBookmark(JSONObject params);

    public void hideAnnotationMenu();

    public void hideLoading();

    public void setPageLayout(String params);

    public void updatePreferences(JSONObject params);

    public void handleCallback(String url, int callbackId);

    public void openPanel(JSONObject params);

    public void dispatchTypedAction(int type, JSONObject params);

    public void openContent(String layoutType, JSONObject params);

    public void showToast(String message);

    public void logEvent(String type, String eventData);

    public void setPropertyValue(String propertyType);

    public void showGlossary();

    public void showSearch();

    public void showDialog(JSONObject params);

    public void search(String searchTerm);

    public boolean trackAnalyticsParams(JSONObject params);

    public String getCurrentPageId();

    public void setFontStyle(String params);

    public void showLoading();

    public String getBookUrlPrefix();

    public void clearSelection();

    /**
     * The bridge calls toString on the result, so a null return would throw there.
     */
    public Boolean isBookLocked();

    public Boolean isOnline();

    public Boolean isFullAccess();

    /**
     * When this returns null, a font-size update from the page is used to seed preferences.
     */
    public JSONObject getSettings();

    public void showTocPanel(JSONObject params);
    public String getBookTitle();
    public String getAuthorName();
    public String getChapterTitle();
    public String getLanguage();
    public String getSelectedText();
}
