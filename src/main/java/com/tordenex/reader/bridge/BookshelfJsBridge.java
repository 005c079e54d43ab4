/*
 * Connects a WebView's JavaScript to a bookshelf controller in both directions. Page script calls
 * the @JavascriptInterface methods with a JSON string whose numeric dataType or actionType selects
 * a controller call. getData always answers through handleGetDataCallBack and echoes the request
 * id, even when the code is unknown and the answer is empty. Native code pushes events through
 * notifyObservers. Both outbound paths post to the UI thread of the controller's view component,
 * which must be an Activity, so setMediator must run before the page calls in or any event is
 * sent.
 */
package com.tordenex.reader.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tordenex.bookshelf.controller.BookshelfController;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfJsBridge {
    /**
     * Set after construction by setMediator; every method except the constructor dereferences it.
     */
    private BookshelfController mediator;
    private WebView webView;

    public BookshelfJsBridge(WebView webView) {
        this.webView = webView;
    }

    public void setMediator(BookshelfController mediator) {
        this.mediator = mediator;
    }

    /**
     * Runs on the WebView's interface thread, not the UI thread. An empty string leaves an empty
     * object, so optInt and optString give dataType 0 and id "", and the reply is an empty string
     * under an empty id. Only dataType 32 asks the controller for data.
     */
    @JavascriptInterface
    public void getData(String data) throws JSONException {
        String dataToReturn = "";
        JSONObject jsonObject = new JSONObject();
        if (!data.equals(""))
            jsonObject = new JSONObject(data);

        int actionType = jsonObject.optInt("dataType");
        String id = jsonObject.optString("id");

        if (actionType == 32) {
            dataToReturn = mediator.getJsData();
        }

        sendDataCallback(id, dataToReturn);
    }

    /**
     * Only actionType 134 has an effect, closing the controller's view; an empty argument reads as
     * actionType 0 and does nothing.
     */
    @JavascriptInterface
    public void performAction(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (!data.equals(""))
            jsonObject = new JSONObject(data);

        int actionType = jsonObject.optInt("actionType");

        if (actionType == 134) {
            mediator.closeView();
        }
    }

    /**
     * escapeJavaScript turns quotes and backslashes into JavaScript escapes so the data stays
     * inside the single-quoted literal, e.g. it's becomes it\'s; the event name is inserted as
     * given.
     */
    public void notifyObservers(final String eventName, final String data) {
        Log.d("", "inside of notifytoJs.....eventName=" + eventName + " ...data==" + data);

        ((Activity) mediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String properData = StringEscapeUtils.escapeJavaScript(data);
                webView.loadUrl("javascript:notifyJSObservers('" + eventName + "', '" + properData + "');");
            }
        });
    }

    /**
     * Uses the same UI-thread hop as notifyObservers, but escapes both id and data and calls
     * handleGetDataCallBack so the page can match the reply to its request id.
     */
    public void sendDataCallback(String id, String data) {
        final String tempData = data;
        final String tempId = id;

        ((Activity) mediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data = StringEscapeUtils.escapeJavaScript(tempData);
                String callbackId = StringEscapeUtils.escapeJavaScript(tempId);
                webView.loadUrl("javascript:handleGetDataCallBack('" + callbackId + "', '" + data + "');");
            }
        });
    }

    /**
     * Unlike getData and performAction, bad input is logged, not thrown. A malformed outer string
     * leaves both codes at 0, and a missing or invalid stringParams leaves params as an empty
     * object. Only actionType 104 with dataType 20 does anything, passing params to the
     * controller's analytics log.
     */
    @JavascriptInterface
    public void updateData(String data) {
        JSONObject jsonObject = new JSONObject();
        if (!data.equals("")) {
            try {
                jsonObject = new JSONObject(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int propertyType = jsonObject.optInt("dataType");
        int actionType = jsonObject.optInt("actionType");

        JSONObject params = new JSONObject();
        try {
            String stringParams = jsonObject.optString("stringParams");
            params = new JSONObject(stringParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (actionType == 104) {
            if (propertyType == 20) {
                mediator.logEvent("analytics", params.toString());
            }

        }
    }
}
