/*
 * Keeps one ApiServer for the whole test run and returns it with its data reloaded from the JSON
 * file and the session token cleared, so each test starts from the same state.
 */
package com.tordenex.testing;

import android.net.Uri;

import apiserver.ApiServer;

import co.uk.dynamicreader.R;

import com.tordenex.common.SessionManager;

import org.robolectric.RuntimeEnvironment;

/** The stand-in server on the port of the app's serviceUrl setting, started once and reset for each test. */
public final class TestServer {

	private static ApiServer server;

	private TestServer() {
	}

	/** Resets the server's data and forgets the session's token. */
	public static ApiServer start() throws Exception {
		// The server is built only on the first call; later calls reuse it on the same port.
		if (server == null) {
			String url = RuntimeEnvironment.getApplication().getString(R.string.serviceUrl);
			server = ApiServer.start(Uri.parse(url).getPort(), "stubs/apiserver/data.json");
		}
		server.reset();
		SessionManager.getInstance().setAccessToken(null);
		return server;
	}
}
