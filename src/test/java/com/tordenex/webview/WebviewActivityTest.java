/*
 * Robolectric tests of WebviewActivity. They reach it through the app's own screens (an overview's
 * asset rows, the reader's web links, the access-code dialog) or through hand-built intents.
 * ShadowWebView is used to inspect the last loaded URL, its extra headers, the web and chrome
 * clients and the JavaScript interface. The page bridge is driven by calling JsBridge methods
 * directly and reading the javascript: URL that it loads back. Each test starts logged in through
 * AppParts against the shared test server.
 */
package com.tordenex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.bridge.JsBridge;
import com.tordenex.common.AppConstants;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

	private AppParts app;

	@Before
	public void setUp() throws Exception {
		app = AppParts.loggedIn("ann@example.org", "reader1");
	}

	private WebviewActivity open(Intent intent) {
		// This catches a tap that started some other screen, because buildActivity would otherwise
		// build WebviewActivity regardless of the intent's target.
		assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
	}

	private Intent intent(String url) {
		// Every hand-built intent carries the url and title extras; the tests add mode extras on
		// top.
		return new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("url", url).putExtra("title", "Page");
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.browser));
	}

	/** What the page at the address is, as the server answers it. */
	private static String fetch(String url) throws Exception {
		// ShadowWebView only records the URL, so the page body is fetched from the server
		// separately to check what the view would show.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Taps a row of the overview's tabs and opens the web view that it starts. */
	private WebviewActivity tapAsset(ActivityOverview overview, String title) {
		assertTrue(AppParts.tap(overview.findViewById(R.id.pager), title));
		// The overview starts the page itself, so the intent is taken from the overview's shadow.
		return open(shadowOf(overview).getNextStartedActivity());
	}

	private static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	/** What the page's bridge reports of the user and the book (command 7006). */
	private static JSONObject userInfo(WebviewActivity activity) throws Exception {
		JsBridge bridge = (JsBridge) web(activity).getJavascriptInterface("webViewInterface");
		// Arguments go in as Base64 of JSON, and c1 is the callback id that the reply echoes.
		bridge.exec(7006, "c1", Base64.getEncoder().encodeToString("{}".getBytes(StandardCharsets.UTF_8)));
		String reply = web(activity).getLastLoadedUrl();
		assertTrue(reply, reply.startsWith("javascript:handleResponseFromTPCommImpl('c1', '"));
		// The reply looks like javascript:handleResponseFromTPCommImpl('c1', '<base64>').
		// Splitting on quotes gives the prefix, c1, the comma, then the Base64 text, so index 3
		// holds the encoded JSON.
		return new JSONObject(decode(reply.split("'")[3]));
	}

	@Test
	public void theOverviewsEnrichmentsQuizAndSecuredEnrichmentShowTheirPages() throws Exception {
		ActivityOverview overview = app.overview("A Short Course in Tides");
		app.download(overview);

		WebviewActivity enrichment = tapAsset(overview, "Tide tables");
		assertEquals(app.server.getBaseUrl() + "pages/tides.html", web(enrichment).getLastLoadedUrl());
		assertTrue(fetch(web(enrichment).getLastLoadedUrl()).contains("<h1>Tide tables</h1>"));

		WebviewActivity quiz = tapAsset(overview, "Tides quiz");
		assertTrue(fetch(web(quiz).getLastLoadedUrl()).contains("<h1>Tides quiz</h1>"));

		WebviewActivity secured = tapAsset(overview, "Tide animation");
		String url = web(secured).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/e2/index.html"));
		// The secured page's content is checked through the client's shouldInterceptRequest for
		// that URL, since no fetch is made here.
		WebResourceResponse page = web(secured).getWebViewClient().shouldInterceptRequest((WebView) secured.findViewById(R.id.browser), url);
		assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Tide animation</h1>"));
	}

	@Test
	public void thePagesBridgeReportsTheCurrentUserAndBookAndAnswersItsCommands() throws Exception {
		ActivityOverview overview = app.overview("A Short Course in Tides");
		app.download(overview);
		WebviewActivity activity = tapAsset(overview, "Tide tables");
		JSONObject user = userInfo(activity);
		assertEquals("Ann", user.getString("firstName"));
		assertEquals("101", user.getString("bookId"));

		JsBridge bridge = (JsBridge) web(activity).getJavascriptInterface("webViewInterface");
		// With dataType 102, the answer carries the request's id and a fixed value. Empty input
		// gives an empty id and value rather than an error.
		bridge.getData("{\"dataType\":102,\"id\":\"d2\"}");
		assertEquals("javascript:handleGetDataCallBack('d2', 'ReaderMobile');", web(activity).getLastLoadedUrl());
		bridge.getData("");
		assertEquals("javascript:handleGetDataCallBack('', '');", web(activity).getLastLoadedUrl());
		// An empty action must not throw; nothing is asserted about its effect.
		bridge.performAction("");
		bridge.exec(7001, "c2", Base64.getEncoder().encodeToString("{\"version\":\"9.9\"}".getBytes(StandardCharsets.UTF_8)));
		assertTrue(web(activity).getLastLoadedUrl().endsWith("'false');"));
		String request = new JSONObject().put("method", "get").put("url", app.server.getBaseUrl() + "api/plans/plan1").toString();
		// Action 1004 makes the app perform the HTTP request described in stringParams. The reply
		// comes back later as handleResponseFromNative with the callback id, so the test idles
		// until that URL appears.
		bridge.performAction(new JSONObject().put("actionType", 1004).put("callbackId", 5).put("stringParams", request).toString());
		TestSupport.idleUntil(() -> web(activity).getLastLoadedUrl().startsWith("javascript:handleResponseFromNative('5', "), "the reply");
		assertTrue(web(activity).getLastLoadedUrl().contains("listOfBooks"));
		// A throwaway echo server on a free port returns each request's body, so the test sees
		// exactly what the app sent.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		// This request names no method and sends data. The echoed body shows it went out
		// URL-encoded: "tides & moon = sea" becomes q=tides+%26+moon+%3D+sea.
		String form = new JSONObject().put("url", "http://127.0.0.1:" + echo.getAddress().getPort() + "/form")
				.put("data", new JSONObject().put("q", "tides & moon = sea")).toString();
		bridge.performAction(new JSONObject().put("actionType", 1004).put("callbackId", 6).put("stringParams", form).toString());
		TestSupport.idleUntil(() -> web(activity).getLastLoadedUrl().startsWith("javascript:handleResponseFromNative('6', "), "the form's reply");
		echo.stop(0);
		assertEquals("q=tides+%26+moon+%3D+sea", decode(web(activity).getLastLoadedUrl().split("'")[3]));

		// respondToNative is called from another thread, and both replies wait on the main looper.
		// Running one task shows only the first, so the last URL belongs to callback 7 and not 8,
		// with the JSON's quotes escaped inside the JavaScript string.
		Thread worker = new Thread(() -> {
			bridge.respondToNative("{\"id\":1}", 7);
			bridge.respondToNative("plain text", 8);
		});
		worker.start();
		worker.join();
		shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		assertEquals("javascript:handleResponseFromNative('7', '{\\\"id\\\":1}');", web(activity).getLastLoadedUrl());
		bridge.exec(7003, "c3", "");
		assertTrue(activity.isFinishing());

		logOut();
		// User 8's server record gets a one-word name before the second login. The bridge then
		// reports it as the first name, with an empty last name.
		app.server.user("8").put("name", "Ben");
		ReaderActivity reader = app.logIn("ben@example.org", "teacher1").read("Birds of the Marsh");
		// An address without a scheme still opens WebviewActivity, as open checks.
		reader.openWebLink(new JSONObject().put("url", "example.org/herons"));
		JSONObject other = userInfo(open(shadowOf(reader).getNextStartedActivity()));
		assertEquals("Ben", other.getString("firstName"));
		assertEquals("", other.getString("lastName"));
		assertEquals("102", other.getString("bookId"));
	}

	private void logOut() {
		// RoboMenuItem hands onOptionsItemSelected an item that carries only the logout id.
		app.shelf.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_logout));
		TestSupport.idleUntil(() -> app.shelf.findViewById(R.id.login_form).isShown(), "the login form");
	}

	@Test
	public void theAccessCodePagesTitleCanBeRead() throws Exception {
		logOut();
		ActivityOverview overview = app.logIn("ben@example.org", "teacher1").overview("A Short Course in Tides");
		AppParts.click(overview.findViewById(R.id.img_book_cover));
		AppParts.click(ShadowDialog.getLatestDialog().findViewById(R.id.txtGenerateAccessCode));
		// The dialog starts the page through the application, so the intent is taken from the
		// application's shadow.
		WebviewActivity page = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		int title = ((TextView) page.findViewById(R.id.titleWebview)).getCurrentTextColor();
		// The header colour is sampled from the top-left pixel, which assumes the header
		// background is a BitmapDrawable.
		int header = ((BitmapDrawable) page.findViewById(R.id.headerid).getBackground()).getBitmap().getPixel(0, 0);
		// This is the contrast ratio of relative luminances, with the lighter on top. For example,
		// white on black gives (1 + 0.05) / (0 + 0.05) = 21; 4.5 is the usual minimum for normal
		// text.
		double light = Math.max(Color.luminance(title), Color.luminance(header)) + 0.05;
		double dark = Math.min(Color.luminance(title), Color.luminance(header)) + 0.05;
		assertTrue("contrast " + light / dark, light / dark >= 4.5);
	}

	@Test
	public void eachModeLoadsItsAddress() {
		String page = app.server.getBaseUrl() + "pages/tides.html";
		WebviewActivity plain = open(intent(page));
		assertEquals(page, web(plain).getLastLoadedUrl());
		WebView view = (WebView) plain.findViewById(R.id.browser);
		// Returning true means the view does not load an outside link itself. The link goes to an
		// ACTION_VIEW intent and the loaded URL stays the page.
		assertTrue(web(plain).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/elsewhere"));
		Intent outside = shadowOf(plain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://example.org/elsewhere", outside.getDataString());
		assertEquals(page, web(plain).getLastLoadedUrl());
		// A link on the test server's own address loads in the view; the return value is not
		// checked.
		web(plain).getWebViewClient().shouldOverrideUrlLoading(view, app.server.getBaseUrl() + "pages/quiz.html");
		assertEquals(app.server.getBaseUrl() + "pages/quiz.html", web(plain).getLastLoadedUrl());
		// A PDF address is wrapped in the Google Docs viewer URL instead of being loaded directly.
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + app.server.getBaseUrl() + "files/notes.pdf",
				web(open(intent(app.server.getBaseUrl() + "files/notes.pdf"))).getLastLoadedUrl());
		// The mediaproxy_enble_url extra makes the load carry the referer header.
		ShadowWebView referred = web(open(intent(page).putExtra("mediaproxy_enble_url", true)));
		assertEquals("http://reader-media.example/", referred.getLastAdditionalHttpHeaders().get(AppConstants.REFERER_HEADER));
		// The launchRaiseTicketHTML extra appends the data extra to the url.
		assertEquals(page + "?ticket=1", web(open(intent(page).putExtra("launchRaiseTicketHTML", true).putExtra("data", "?ticket=1")))
				.getLastLoadedUrl());
		// A page titled with COMMON_HELP gets a chrome client that has a default video poster.
		WebviewActivity help = open(intent(page).putExtra("title", RuntimeEnvironment.getApplication().getString(R.string.COMMON_HELP)));
		assertTrue(web(help).getWebChromeClient().getDefaultVideoPoster() != null);
	}

	@Test
	public void theImageChooserAsksForAnImageAndDismissCloses() {
		WebviewActivity activity = open(intent(app.server.getBaseUrl() + "pages/tides.html"));
		WebChromeClient chrome = web(activity).getWebChromeClient();
		// The callback does nothing; the test only checks that the activity keeps it and asks for
		// an image.
		chrome.onShowFileChooser((WebView) activity.findViewById(R.id.browser), new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
			}
		}, new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] { "image/*" }; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
		});
		// The chooser is started for a result, so its intent is found among the activities started
		// for a result.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("image/*", request.getType());
		assertTrue(activity.filePathCallback != null);

		activity.findViewById(R.id.btn_dismiss).performClick();
		assertTrue(activity.isFinishing());
	}
}
