/*
 * Contract the JavaScript bridge uses for networking, connectivity and user data.
 */
package com.tordenex.webview;

public interface WebviewBridge {
	void sendRequest(String data, int requestId);
	Boolean isOnline();
	String getUserInfoJson();
}
