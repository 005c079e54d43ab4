/*
 * Bridges the reader's WebView script and two native mediators. Inbound, page script calls the
 * @JavascriptInterface methods with JSON whose dataType and actionType integers pick a
 * ReaderMediator or AnnotationsMediator call, and getData replies later through
 * handleGetDataCallBack keyed by the request id. Outbound, native code raises named events with
 * notifyJSObservers, and sync results go through handleResponseFromNative. Every outbound call
 * runs on the UI thread of the reader mediator's view component, so addMediator, and
 * addAnnotationsMediator for annotation codes, must run before the page calls in. The setters for
 * user, book and spine data fill the fields that getData hands back.
 */
package com.tordenex.reader.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.NetworkUtils;
import com.tordenex.common.AppConstants;
import com.tordenex.main.SessionState;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderJsBridge {
    private WebView webView;
    private ReaderMediator readerMediator;
    private AnnotationsMediator annotationsMediator;
    /**
     * These strings are stored verbatim and read back only by getData and the two getters; they
     * stay null until their setters run.
     */
    private String userInfo;
    private String bookId;
    private String bookFolderPath;
    private String bookDetails;
    /**
     * JSON text built by setSpineData; a call with a null href leaves it unchanged.
     */
    private String spineData;
    /**
     * Shared bridge: createInstance fills it once, and getInstance returns null before that or
     * after destroy.
     */
    private static ReaderJsBridge instance;
    public static ReaderJsBridge getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the bridge; later calls, even with a different WebView, keep the
     * existing one until destroy clears the slot.
     */
    public static void createInstance(WebView webView) {
        if(instance == null) {
            instance = new ReaderJsBridge(webView);
        }
    }

    /**
     * Public, so instances can also be made outside the shared slot, and getInstance never returns
     * those.
     */
    public ReaderJsBridge(WebView webView) {
        this.webView = webView;
    }


    public void openBook() {
    }
    /**
     * Like the other native-to-page methods here, this is a single event dispatch through
     * notifyJSObservers, with an empty string when the event has no payload.
     */
    public void swipeLeft() {
        Log.d("JSLogs", "Swipe left");
        notifyJSObservers("swipeLeft", "");
    }

    public void swipeRight() {
        Log.d("JSLogs", "Swipe right");
        notifyJSObservers("swipeRight", "");
    }
    public void windowResized() {
        notifyJSObservers("windowResized", "");
    }
    public void setSpacerHeight(String height) {
        notifyJSObservers("setSpacerHeight", height);
    }

    public void togglePageLayout(String pageLayout) {
        notifyJSObservers("switchPageLayout", pageLayout);
    }

    public void handleLongTap() {
        notifyJSObservers("longTap", "");
    }

    /**
     * The boolean goes under the key frmTocClick and the media flag under the key named by
     * AppConstants.IS_MEDIA_CONTENT. A put failure is only logged, so the event still goes out
     * with whatever keys were set.
     */
    public void navigateToTopic(String href, boolean frmTocClic, boolean isMediaContent) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("href", href);
            obj.put("frmTocClick", frmTocClic);
            obj.put(AppConstants.IS_MEDIA_CONTENT, isMediaContent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        notifyJSObservers("navigateToTopic", obj.toString());
    }

    public void moveToAnnotation(String annId) {
        notifyJSObservers("moveToAnnotationNative", annId);
    }

    public void moveToBookmark(String bookmarkId) {
        notifyJSObservers("moveToBookmarkNative", bookmarkId);
    }

    public void handleBackPress() {
        notifyJSObservers("backPressed", "");
    }

    /**
     * The action argument is written under "type" and the type argument under "action". data
     * starts as an empty string and is replaced by params only when params is non-null, so the
     * page always sees a data key.
     */
    public void processAnnotation(String action, JSONObject params, String type) {
        JSONObject response = new JSONObject();

        try {
            response.put("type", action);
            response.put("action", type);
            response.put("data", "");

            if (params != null) {
                response.put("data", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notifyJSObservers("processAnnotation", response.toString());
    }

    public void removeSelection() {
        notifyJSObservers("removeSelection", null);
    }
    public void removeAnnotationMenu() {
        readerMediator.hideAnnotationMenu();
    }

    // Hides the annotation menu and hands the annotation to the annotations mediator
    private void refreshAnnotation(JSONObject params) {
        readerMediator.hideAnnotationMenu();
        annotationsMediator.updateAnnotation(params);
    }

    public void renderBookmark() {
        notifyJSObservers("renderBookmark", "");
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookDetails(String bookDetails) {
        this.bookDetails = bookDetails;
    }

    public void setBookFolderPath(String bookFolderPath) {
        this.bookFolderPath = bookFolderPath;
    }

    /**
     * Keeps the part after the first '#': "ch2.xhtml#p4" stores anchor "p4", while "ch2.xhtml"
     * gives a null anchor. The path before '#' is not stored.
     */
    public void setSpineData(String href, String spineId) {
        if (href != null) {
            String[] hrefData = href.split("#");
            String frag = hrefData.length > 1 ? hrefData[1] : null;
            JSONObject data = new JSONObject();

            try {
                data.put("spineId", spineId);
                data.put("anchor", frag);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.spineData = data.toString();
        }
    }

    /**
     * Parsing and reserializing confirms that syncData is a JSON object; invalid text is logged
     * and nothing is sent. Valid data goes to handleResponseFromNative with the fixed callback id
     * 8.
     */
    public void sendSyncData(String syncData) {
        try {
            JSONObject jsonObject = new JSONObject(syncData);
            notifyResponseCallback(jsonObject.toString(), 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void log(String message) {
        Log.d("JSLogs", message);
    }

    @JavascriptInterface
    public void showLog(String message) {
        Log.d("JSLogs", message);
    }

    /**
     * Page script can read these values directly through the interface, as well as through getData
     * codes 1 and 2.
     */
    @JavascriptInterface
    public String getUserInfo() {
        return userInfo;
    }

    @JavascriptInterface
    public String getBookDetails() {
        return bookDetails;
    }

    /**
     * Only dataType 6 and 9 are acted on, and both pass the raw stringParams text. An empty
     * argument gives dataType 0 and does nothing, while non-empty text that is not a JSON object
     * throws JSONException back to the caller.
     */
    @JavascriptInterface
    public void updateProperties(String propertyData) throws JSONException {
        JSONObject data = new JSONObject();
        if (!propertyData.equals(""))
            data = new JSONObject(propertyData);

        int propertyType = data.optInt("dataType");
        String stringParams = data.optString("stringParams");
        Log.d("reader", "actiontype:propertyType:" + propertyType);

        switch (propertyType) {
            case 6:
                readerMediator.setPageLayout(stringParams);
                break;

            case 9:
                readerMediator.setPropertyValue(stringParams);
                break;

            default:
                break;
        }
    }

    /**
     * Dispatches one page action to a mediator by actionType; an empty argument yields 0, which
     * matches no case. Malformed outer JSON throws to the caller, but a bad or missing
     * stringParams is logged and leaves jsonObject empty, so most cases then receive an empty
     * object. callbackId is 0 when absent.
     */
    @JavascriptInterface
    public void performAction(String data) throws JSONException {
        JSONObject jsonStr = new JSONObject();
        if (!data.equals(""))
            jsonStr = new JSONObject(data);

        int actionType = jsonStr.optInt("actionType");
        int callbackId = jsonStr.optInt("callbackId");
        JSONObject jsonObject = new JSONObject();
        String stringParams = "";

        try {
            stringParams = jsonStr.optString("stringParams");
            jsonObject = new JSONObject(stringParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("reader", "actiontype:" + actionType);

        switch (actionType) {
            case 100:
                refreshAnnotation(jsonObject);
                break;
            case 101:
                readerMediator.hideToolbar();
                break;
            case 102:
                readerMediator.hideAnnotationMenu();
                break;
            // getString throws JSONException when message is absent, and the exception propagates
            // out of performAction to the page call.
            case 103:
                Log.d("reader", "showtoiast" + jsonObject.getString("message"));
                readerMediator.showToast(jsonObject.getString("message"));
                break;
            // visibility stays null when the key is missing, so the mediator can tell an absent
            // value from an explicit false.
            case 106:
                Boolean visibility = null;
                if (jsonObject.has("visibility")) {
                    boolean vis = jsonObject.getBoolean("visibility");
                    visibility = Boolean.valueOf(vis);
                }

                readerMediator.setToolbarVisible(visibility);
                break;
            case 107:
                readerMediator.applyPreferences(jsonObject);
                break;
            case 108:
                readerMediator.refreshPage();
                break;
            case 110:
                annotationsMediator.clearAnnotations();
                break;
            case 112:
                readerMediator.clearSelection();
                break;
            case 113:
                readerMediator.showLoading();
                break;
            case 114:
                readerMediator.hideLoading();
                break;
            case 115:
                readerMediator.saveBookmark(jsonObject);
                break;
            case 116:
                annotationsMediator.setHighlightColor(jsonObject);
                break;
            case 117:
                annotationsMediator.deleteAnnotation(jsonObject);
                break;
            // Codes 118, 120 and 125 differ only in the type number handed to dispatchTypedAction,
            // and 123 and 124 only in the layout string given to openContent.
            case 118:
                readerMediator.dispatchTypedAction(4, jsonObject);
                break;
            case 120:
                readerMediator.dispatchTypedAction(5, jsonObject);
                break;
            case 123:
                readerMediator.openContent("file://", jsonObject);
                break;
            case 124:
                readerMediator.openContent("html5", jsonObject);
                break;
            case 125:
                readerMediator.dispatchTypedAction(6, jsonObject);
                break;
            case 126:
                readerMediator.setBookSettings(jsonObject);
                break;
            case 129:
                annotationsMediator.setBookmarkData(jsonObject);
                break;
            case 130:
                annotationsMediator.createAnnotation(jsonObject);
                break;
            case 131:
                readerMediator.showTocPanel(jsonObject);
                break;
            case 132:
                readerMediator.openPanel(jsonObject);
                break;
            case 133:
                readerMediator.showDialog(jsonObject);
                break;
            case 134:
                readerMediator.closeBook();
                break;
            // Gets the unparsed stringParams text, not jsonObject, together with the request's
            // callbackId.
            case 135:
                readerMediator.handleCallback(stringParams, callbackId);
                break;
            case 138:
                readerMediator.showGlossary();
                break;
            case 140:
            case 142:
                readerMediator.showSearch();
                break;
            case 141:
                readerMediator.showNotes();
                break;
            case 143:
                readerMediator.toggleToolbar();
                break;
            default:
                break;
        }
    }

    /**
     * Bad JSON never throws here: the outer string and stringParams both fall back to empty
     * objects with a logged trace. actionType 104 and 105 pass the parsed params on, 122 and 111
     * pass the raw stringParams text, and inside the helpers dataType picks the target.
     */
    @JavascriptInterface
    public void updateData(String data) {
        JSONObject jsonObject = new JSONObject();
        if (!data.equals(""))
            try {
                jsonObject = new JSONObject(data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        int propertyType = jsonObject.optInt("dataType");
        int actionType = jsonObject.optInt("actionType");

        JSONObject params = new JSONObject();
        String stringParams = "";

        try {
            stringParams = jsonObject.optString("stringParams");
            params = new JSONObject(stringParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("reader", "actiontypeupdatedata:" + actionType);

        switch (actionType) {
            case 104:
                applyJsonUpdate(propertyType, params);
                break;
            case 105:
                applyAnnotationUpdate(propertyType, params);
                break;
            case 122:
                applyStringUpdate(propertyType, stringParams);
                break;
            case 111:
                readerMediator.search(stringParams);
                break;

            default:
                break;
        }
    }

    /**
     * Parses the raw text again but reads fields only for codes 27 and 33; codes 3, 4 and 17
     * forward the text unchanged, even when it is not JSON.
     */
    private void applyStringUpdate(int propertyType, String data) {
        JSONObject jsonObject = new JSONObject();
        if (!data.equals(""))
            try {
                jsonObject = new JSONObject(data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (propertyType == 3) {
            annotationsMediator.setAnnotationData(data);
        } else if (propertyType == 4) {
            annotationsMediator.setAnnotationPosition(data);
        } else if (propertyType == 17) {
            readerMediator.setFontStyle(data);
        } else if (propertyType == 27) {
            // For {"bodyFontSize":"18"} this builds {"fontSize":18}, but updatePreferences runs
            // only when the mediator returns no settings, so existing settings are kept.
            int fontSize;
            try {
                fontSize = Integer.parseInt(jsonObject.optString("bodyFontSize"));
                JSONObject resp = new JSONObject();
                resp.put("fontSize", fontSize);

                if (readerMediator.getSettings() == null) {
                    readerMediator.updatePreferences(resp);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (propertyType == 33) {
            SessionState.currentSpineItemId = jsonObject.optString("id");
        }
    }

    /**
     * Acts only on dataType 4 and sends the params on as JSON text for the selection.
     */
    private void applyAnnotationUpdate(int propertyType, JSONObject jsonObject) {
        if (propertyType == 4) {
            annotationsMediator.setSelectionData(jsonObject.toString());
        }

    }

    /**
     * Routes parsed params by dataType. Codes 3 and 4 go to annotations as serialized JSON, 11 and
     * 28 pass the object itself, and 20 and 21 log it under the analytics and quiz event types.
     */
    private void applyJsonUpdate(int propertyType, JSONObject jsonObject) {
        switch (propertyType) {
            case 3:
                annotationsMediator.setHighlightData(jsonObject.toString());
                break;

            case 11:
                readerMediator.updatePreferences(jsonObject);
                break;

            case 4:
                annotationsMediator.setNoteText(jsonObject.toString());
                break;

            case 20:
                readerMediator.logEvent("analytics", jsonObject.toString());
                break;

            case 21:
                readerMediator.logEvent("quiz", jsonObject.toString());
                break;
            case 28:
                readerMediator.trackAnalyticsParams(jsonObject);
                Log.d("GAData", "Parameters:" + jsonObject);
                break;
            default:
                break;
        }
    }

    public void applySettings(String settings) {
        notifyJSObservers("applySettings", settings);
    }

    public void jumpToPage(String pageNumber) {
        notifyJSObservers("jumpToPage", pageNumber);
    }

    public void syncData(String response) {
        notifyJSObservers("syncData", response);
    }

    public void syncDataFailed() {
        notifyJSObservers("syncDataFailed", "");
    }

    public void navigateFromSearch(String frag) {
        notifyJSObservers("moveToSearchNative", frag);
    }

    /**
     * clearSearch is queued first so the page drops the previous term before the new one is set;
     * both posts reach the UI thread in this order.
     */
    public void updateSearchTerm(String searchTerm) {
        notifyJSObservers("clearSearch", "");
        notifyJSObservers("setSearchTerm", searchTerm);
    }

    public void navigateToBackHistory(String backHistory) {
        notifyJSObservers("navigateBackHistory", backHistory);
    }

    /**
     * Answers a page request by dataType and sends the result back under the caller's id; codes
     * with no case reply with an empty string. An empty argument reads as dataType 0 and so
     * returns the book id under an empty request id.
     */
    @JavascriptInterface
    public void getData(String data) throws JSONException {
        String dataToReturn = "";
        JSONObject jsonObject = new JSONObject();
        if (!data.equals(""))
            jsonObject = new JSONObject(data);

        int actionType = jsonObject.optInt("dataType");
        String id = jsonObject.optString("id");
        Log.d("reader", "actiontypegetdata:" + actionType);

        // Code 8 only records the selected annotation id and sends no reply.
        boolean notify = true;
        switch (actionType) {
            case 0:
                dataToReturn = bookId;
                break;
            case 1:
                dataToReturn = userInfo;
                break;
            case 2:
                dataToReturn = bookDetails;
                break;
            case 7:
                dataToReturn = spineData;
                break;
            case 8:
                annotationsMediator.setSelectedAnnotationId(id);
                notify = false;
                break;

            case 16:
                dataToReturn = readerMediator.getCurrentPageId();
                break;

            // Joins the mediator's prefix and the folder path from setBookFolderPath with no
            // separator added.
            case 13:
                dataToReturn = readerMediator.getBookUrlPrefix() + bookFolderPath;
                break;

            case 18:
                dataToReturn = "";
                break;
            case 22:
                dataToReturn = readerMediator.getBookTitle();
                break;
            // Wrapped as {"status":...} so the page gets JSON instead of a bare boolean.
            case 23:
                Boolean status = readerMediator.isOnline();
                JSONObject object = new JSONObject();
                object.put("status", status);
                dataToReturn = object.toString();
                break;
            case 24:
                dataToReturn = readerMediator.getAuthorName();
                break;
            case 19:
                dataToReturn = readerMediator
                        .getChapterTitle();
                break;
            // Inverted: the reply is "true" when the mediator reports no full access.
            case 25:
                dataToReturn = Boolean.toString(!readerMediator.isFullAccess());
                break;
            case 31:
                dataToReturn = "https://ops.reader.example/ops/";
                break;
            case 26:
                JSONObject sample = new JSONObject();
                sample.put("isSample", SessionState.isSample);
                dataToReturn = sample.toString();
                break;
            case 29:
                dataToReturn = readerMediator.getLanguage();
                break;
            case 15:
                dataToReturn = readerMediator.getSelectedText();
                Log.d("JSLog", "dataToReturn ----   " + dataToReturn);
                break;
            // The reply is "true" when the helper reports a network type of 1 or higher.
            case 14:
                dataToReturn = Boolean.toString(NetworkUtils.getNetworkType(webView.getContext()) >= 1);
                break;
            // Calls toString on the Boolean, so the mediator must return a non-null value for this
            // code.
            case 12:
                dataToReturn = readerMediator.isBookLocked().toString();
            default:
                break;
        }

        if (notify)
            notifyGetDataCallback(id, dataToReturn);
    }

    /**
     * WebView calls must be made on the UI thread while interface methods run on another thread,
     * so the call is posted there. Both values are escaped for the single-quoted JavaScript call.
     */
    public void notifyGetDataCallback(String id, String data) {
        final String tempData = data;
        final String tempId = id;

        ((Activity) readerMediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data = StringEscapeUtils.escapeJavaScript(tempData);
                String callbackId = StringEscapeUtils.escapeJavaScript(tempId);
                webView.loadUrl("javascript:handleGetDataCallBack('" + callbackId + "', '" + data + "');");
            }
        });
    }

    /**
     * Sends {"status":...} as a connectionChange event; the status may be null, and put failures
     * are only logged.
     */
    public void sendNetworkStatusChange(Boolean status) {
        JSONObject object = new JSONObject();
        try {
            object.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyJSObservers("connectionChange", object.toString());
    }

    /**
     * The numeric id needs no escaping; only the data text is escaped before it goes into the
     * JavaScript literal.
     */
    private void notifyResponseCallback(String data, int callbackId) {
        final String tempData = data;
        final int tempId = callbackId;

        ((Activity) readerMediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data = StringEscapeUtils.escapeJavaScript(tempData);
                webView.loadUrl("javascript:handleResponseFromNative('" + tempId + "', '" + data + "');");
            }
        });
    }

    /**
     * Central outbound path. data is escaped for a single-quoted literal (it's becomes it\'s), but
     * eventName is inserted as given, and every caller here passes a fixed name. The view
     * component must be an Activity or the cast throws.
     */
    public void notifyJSObservers(final String eventName, final String data) {
        Log.d("notifyJSObservers", "inside of notifytoJs.....eventName=" + eventName + " ...data==" + data);
        ((Activity) readerMediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String properData = StringEscapeUtils.escapeJavaScript(data);
                webView.loadUrl("javascript:notifyJSObservers('" + eventName + "', '" + properData + "');");
            }
        });
    }

    /**
     * The cast makes a mediator that does not implement ReaderMediator fail with
     * ClassCastException at registration instead of at first use.
     */
    public void addMediator(IMediator mediator) {
        this.readerMediator = (ReaderMediator) mediator;
    }

    /**
     * Required before any annotation action code arrives; the same cast rule applies with
     * AnnotationsMediator.
     */
    public void addAnnotationsMediator(IMediator annMediator) {
        this.annotationsMediator = (AnnotationsMediator) annMediator;
    }


    /**
     * Clears only the static slot, so the next createInstance builds a new bridge; this object's
     * fields are left as they are.
     */
    public void destroy() {
        instance = null;
    }
}
