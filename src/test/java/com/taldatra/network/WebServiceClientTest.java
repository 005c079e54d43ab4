package com.taldatra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tordenex.common.SessionManager;
import com.tordenex.main.api.ApiUrls;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {

	private HttpServer server;
	/**
	 * Filled in arrival order, so tests read it by index; an absent header is recorded as the text
	 * null.
	 */
	private final List<String> seen = new ArrayList<String>();
	private String apiUrl;
	private String otherUrl;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Catches every path except /empty, which has its own longer-prefix context below, and
		// always answers 200 with the same small JSON object.
		server.createContext("/", exchange -> {
			// The body is read fully before replying, so it can be recorded and the exchange is
			// not answered mid-upload.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			seen.add(exchange.getRequestMethod() + " platform=" + exchange.getRequestHeaders().getFirst("platform")
					+ " version=" + exchange.getRequestHeaders().getFirst("app-version")
					+ " token=" + exchange.getRequestHeaders().getFirst("accessToken") + " body=" + body);
			byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.createContext("/empty", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of -1 sends the 204 with no body at all, which the client must turn into an
			// empty string.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		ApiUrls.setServiceUrl("http://127.0.0.1:" + port + "/");
		apiUrl = ApiUrls.baseUrl + "/user/login/";
		// Same server, but named localhost, so the client sees a non-API host; seen.get(1) shows
		// that platform and version are left off it.
		otherUrl = "http://localhost:" + port + "/page";
		// Every request below should carry this token whether or not its URL is on the API host.
		SessionManager.getInstance().setAccessToken("tok-9");
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The token lives in a shared singleton, so it is cleared to keep it out of the next test.
		SessionManager.getInstance().setAccessToken(null);
	}

	@Test
	public void platformAndVersionGoOnlyToTheApiHostAndTheTokenToAll() {
		WebServiceClient client = new WebServiceClient();
		assertEquals("{\"ok\":true}", client.post(apiUrl, "{\"a\":1}", null));
		assertEquals("{\"ok\":true}", client.get(otherUrl));
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("accessToken", "caller");
		// The caller also supplies an accessToken here, yet the recorded line still shows tok-9,
		// so the session token wins while one is set.
		client.getWithHeaders(apiUrl, headers);
		assertEquals("POST platform=ar version=1.0.188.2 token=tok-9 body={\"a\":1}", seen.get(0));
		assertEquals("GET platform=null version=null token=tok-9 body=", seen.get(1));
		assertTrue(seen.get(2), seen.get(2).contains("token=tok-9"));

		// With no session token, the caller's own accessToken header is the one that reaches the
		// server.
		SessionManager.getInstance().setAccessToken(null);
		client.deleteWithBody(apiUrl, "{}", null, headers);
		assertEquals("DELETE platform=ar version=1.0.188.2 token=caller body={}", seen.get(3));
	}

	@Test
	public void aReplyWithNoBodyGivesAnEmptyString() {
		String empty = "http://127.0.0.1:" + server.getAddress().getPort() + "/empty";
		WebServiceClient client = new WebServiceClient();
		// The 204 reply has no body, and each of these methods must hand back an empty string
		// rather than null.
		assertEquals("", client.post(empty, "{}", null));
		assertEquals("", client.postWithHeaders(empty, "{}", null, null));
		assertEquals("", client.put(empty, "{}", null));
		assertEquals("", client.delete(empty, null));
		assertEquals("", client.deleteWithBody(empty, "{}", null, null));
	}

	@Test
	public void failuresGiveEachMethodsDocumentedResult() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket straight away leaves a port with no listener, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String dead = "http://127.0.0.1:" + closedPort + "/x";
		WebServiceClient client = new WebServiceClient();
		// Each method fails in its own way on the same dead URL: post gives an empty string, the
		// timeout variants give a session-timeout JSON, and get gives null.
		assertEquals("", client.post(dead, "{}", null));
		assertEquals("{\"error\":\"session timeout\"}", client.postWithHeaders(dead, "{}", null, null, 2));
		assertEquals("{\"error\":\"session timeout\"}", client.getWithTimeout(dead, null));
		assertNull(client.get(dead));
		// The live server answers apiUrl with JSON, and fetchScreenshot still returns null for
		// that reply.
		assertNull(client.fetchScreenshot(apiUrl));
	}
}
