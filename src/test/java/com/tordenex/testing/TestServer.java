package com.tordenex.testing;

import android.app.Activity;

import apiserver.ApiServer;

import com.taldatra.dialog.LoadingDialog;
import com.tordenex.common.SessionManager;
import com.tordenex.main.api.ApiUrls;

/** The stand-in server on the port of the app's serviceUrl setting, started once and reset for each test. */
public final class TestServer {

	private static ApiServer server;

	private TestServer() {
	}

	/** Resets the server, points the app at its setting and gives LoadingDialog the activity, as the start does. */
	public static ApiServer start(Activity activity) throws Exception {
		ApiUrls.init(activity);
		if (server == null) {
			server = ApiServer.start(android.net.Uri.parse(ApiUrls.getDefaultServiceUrl()).getPort(), "stubs/apiserver/data.json");
		}
		server.reset();
		SessionManager.getInstance().setAccessToken(null);
		LoadingDialog.init(activity);
		return server;
	}
}
