/*
 * Connects a page in a WebView with native code in both directions. The page calls the
 * JavaScript-interface methods, which read numeric codes from JSON arguments and then either
 * answer from cached data or forward work to a WebviewBridge. Native code answers by loading
 * javascript: URLs that call page functions, always posted through the activity's runOnUiThread,
 * because interface methods run off the UI thread while the WebView must be driven from it. init
 * must run first to set the static activity and the single instance, and setWebviewBridge must run
 * before any path that uses the bridge.
 */
package com.tordenex.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tordenex.common.AppConstants;
import com.tordenex.webview.WebviewBridge;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    /**
     * Static and set only by init when no instance exists; every reply path posts through it, so
     * replies sent before init throw NullPointerException.
     */
    private static Activity activity;
    private static JsBridge instance;
    private WebView webView;
    private String cachedData;
    private WebviewBridge webviewBridge;

    public static JsBridge getInstance() {
        return instance;
    }

    public void setWebviewBridge(WebviewBridge webviewBridge) {
        this.webviewBridge = webviewBridge;
    }

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    public void setData(String data){
        this.cachedData = data;
    }


    /**
     * Empty args give an empty object, so actionType reads as 0 and nothing happens; args that are
     * not a JSON object throw JSONException to the caller. Only actionType 1004 is handled, and it
     * forwards stringParams and callbackId to the WebviewBridge.
     */
    @JavascriptInterface
    public void performAction(String args) throws JSONException{
        JSONObject jsonArgs=new JSONObject();
        if(!args.equals("")) {jsonArgs = new JSONObject(args);}
        int actionType = jsonArgs.optInt("actionType");
        int callBackId = jsonArgs.optInt("callbackId");
        String stringParams = jsonArgs.optString("stringParams");
        if(actionType == 1004){
            webviewBridge.sendRequest(stringParams,callBackId);
        }
    }

    /**
     * Replies through handleGetDataCallBack with the caller's id; an unknown dataType still gets a
     * reply, holding an empty string. Example: {"dataType":101,"id":"a"} while online builds
     * {"status":true}, which reaches the page as handleGetDataCallBack('a', '{\"status\":true}').
     */
    @JavascriptInterface
    public void getData(String args) throws JSONException{
        JSONObject jsonArgs=new JSONObject();
        if(!args.equals("")) {jsonArgs = new JSONObject(args);}
        int dataType = jsonArgs.optInt("dataType");
        String id = jsonArgs.optString("id");
        String resultStr = "";
        switch (dataType){
            case 100:{
                resultStr = cachedData;
                break;
            }
            case 101:{
                Boolean status = webviewBridge.isOnline();
                JSONObject result = new JSONObject();
                result.put("status",status);
                resultStr = result.toString();
                break;
            }
            case 102:{
                resultStr = "ReaderMobile";
                break;
            }
        }
        sendDataCallback(id,resultStr);
    }


    public static void init(WebView webView, Activity activity) {
        if (instance == null) {
            instance = new JsBridge(webView);
            JsBridge.activity = activity;
        }
    }

    /**
     * Both values are JavaScript-escaped so that quotes or backslashes in them cannot end the
     * single-quoted literals of the generated call.
     */
    public void sendDataCallback(final String id,final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String jsResponse = StringEscapeUtils.escapeJavaScript(value);
                String jsId = StringEscapeUtils.escapeJavaScript(id);
                webView.loadUrl("javascript:handleGetDataCallBack('" + jsId +  "', '"+ jsResponse + "');");
            }
        });
    }


    @JavascriptInterface
    public void showLog(String log) {
        Log.d("JSLogs", log);
    }


    /**
     * Reached from the page through exec command 7003; it finishes the activity stored by init.
     */
    @JavascriptInterface
    private void closeWebview() {
        activity.finish();
    }

    /**
     * Sends the event connectionChange with {"status":true} or {"status":false}; a null isOnline
     * removes the key and sends {}.
     */
    public void notifyConnectionChange(Boolean isOnline) {
        final String connectionChangeEvent = "connectionChange";
        JSONObject data = new JSONObject();
        try {
            data.put("status",isOnline);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyObservers(connectionChangeEvent,data.toString());
    }


    /**
     * A payload counts as JSON only if it parses as a JSON object, so arrays and plain text take
     * the Base64 branch and handleResponseFromNative receives either escaped JSON text or Base64.
     * callbackId is an int and needs no escaping.
     */
    public void respondToNative(final String payload, final int callbackId) {
        boolean isJson;
        try {
            JSONObject jsonResult = new JSONObject(payload);
            isJson = true;
        } catch (Exception e) {
            isJson = false;
        }
        // Each response keeps its own flag, so a later response cannot change how this one is sent
        final boolean isJsonPayload = isJson;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String jsonPayload;
                // Non-JSON payloads of the page's requests (action 1004) are sent Base64-encoded
                if (!isJsonPayload) {
                    byte[] bytes = null;
                    try {
                        // UTF-8 is a charset every Java platform must support, so this catch does
                        // not run in practice.
                        bytes = payload.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    jsonPayload = new String(Base64.encodeBase64(bytes));
                } else {
                    jsonPayload = StringEscapeUtils.escapeJavaScript(payload);
                }

                webView.loadUrl("javascript:handleResponseFromNative('" +
                        callbackId + "', '" +
                        jsonPayload + "');");
            }
        });
    }

    /**
     * command picks the action and the string callbackId addresses the reply, while the callbackId
     * inside the decoded JSON goes only to sendRequest for command 7002 (0 when the arguments are
     * empty). Commands 7004, 102 and 7005 return the same values as getData types 101, 102 and
     * 100, but reply through sendTpCommResponse with doVerify true; unknown commands do nothing.
     */
    @JavascriptInterface
    public void exec(final int command, final String callbackId, final String args) throws JSONException {
        JSONObject jsonArgs=new JSONObject();
        int nativeCallbackId = 0;
        // Arguments arrive Base64-encoded
        String decodedArgs = decodeBase64(args);
        if(!decodedArgs.equals("")) {jsonArgs = new JSONObject(decodedArgs);
            nativeCallbackId = jsonArgs.optInt("callbackId"); }
        switch (command) {
            case 7001:
                verifyVersion(jsonArgs,callbackId);
                break;
            case 7002:
                webviewBridge.sendRequest(jsonArgs.toString(), nativeCallbackId);
                break;
            case 7003:
                closeWebview();
                break;
            case 7004:
                Boolean status = webviewBridge.isOnline();
                JSONObject result = new JSONObject();
                result.put("status",status);
                sendTpCommResponse(callbackId,result.toString(),true);
                break;
            case 102:
                sendTpCommResponse(callbackId,"ReaderMobile",true);
                break;
            case 7005:
                sendTpCommResponse(callbackId,cachedData,true);
                break;
            case 7006:
                sendTpCommResponse(callbackId,webviewBridge.getUserInfoJson(),true);
                break;
        }
    }

    /**
     * Echoes the whole request JSON back, with doVerify true only when its version equals
     * AppConstants.SUPPORTED_VERSION; a request without a version key gets no reply at all.
     */
    private void verifyVersion(JSONObject response,String id){
        try {
            if(response.has("version")){
                String version = response.getString("version");
                if(version.equals(AppConstants.SUPPORTED_VERSION)){
                    sendTpCommResponse(id,response.toString(),true);
                }else {
                    sendTpCommResponse(id,response.toString(),false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the UTF-8 bytes, Base64-encodes them and then JavaScript-escapes the result so it fits
     * in a quoted literal. Example: "hi" gives bytes 0x68 0x69 and Base64 "aGk=".
     */
    private String encodeForJs(String response){
        byte[] bytes = null;
        try {
            bytes = response.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return StringEscapeUtils.escapeJavaScript(new String(Base64.encodeBase64(bytes)));
    }

    /**
     * Decodes into text using the platform default charset; if anything throws, for instance on a
     * null input, the exception is printed and null is returned. Example: "e30=" decodes to "{}".
     */
    private String decodeBase64(String base64Data){
        String decodedString=null;
        try {
            byte[] bytes = base64Data.getBytes("UTF-8");
            decodedString = new String(Base64.decodeBase64(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedString;
    }

    /**
     * data is encoded on the calling thread before posting; the page receives the escaped id, the
     * Base64 data and doVerify as the string 'true' or 'false'.
     */
    private void sendTpCommResponse(final String id,String data,final boolean doVerify){
        final String rootData = encodeForJs(data);
        final String jsId = StringEscapeUtils.escapeJavaScript(id);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:handleResponseFromTPCommImpl('" +
                        jsId + "', '" +
                        rootData + "', '" +
                        doVerify+ "');");
            }
        });
    }

    public void notifyObservers(final String event,final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String jsonPayload = StringEscapeUtils.escapeJavaScript(data);
                webView.loadUrl("javascript:notifyJSObservers('" +
                        event + "', '" +
                        jsonPayload + "');");
            }
        });
    }

    /**
     * Clears only the shared instance; the static activity stays until the next init, which builds
     * a new bridge and replaces it.
     */
    public void reset(){
        instance = null;
    }
}
