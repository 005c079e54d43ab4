package com.tordenex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import co.uk.dynamicreader.R;

import com.tordenex.bridge.JsBridge;
import com.tordenex.common.AppConstants;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

	private AppParts app;

	@Before
	public void setUp() throws Exception {
		TestSupport.clearStatic(JsBridge.class, "instance");
		app = new AppParts("fetchBookshelfData", "BOOKSHELF_DATA_FETCHED").login("ann@example.org", "reader1");
		app.loadShelf();
		app.library.selectBook("101");
	}

	private WebviewActivity open(Intent intent) {
		return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
	}

	private Intent intent(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("url", url).putExtra("title", "Page");
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.browser));
	}

	@Test
	public void eachModeLoadsItsAddress() {
		String page = app.server.getBaseUrl() + "pages/tides.html";
		assertEquals(page, web(open(intent(page))).getLastLoadedUrl());
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + app.server.getBaseUrl() + "files/notes.pdf",
				web(open(intent(app.server.getBaseUrl() + "files/notes.pdf"))).getLastLoadedUrl());
		ShadowWebView referred = web(open(intent(page).putExtra("mediaproxy_enble_url", true)));
		assertEquals("http://reader-media.example/", referred.getLastAdditionalHttpHeaders().get(AppConstants.REFERER_HEADER));
		assertEquals(page + "?ticket=1", web(open(intent(page).putExtra("launchRaiseTicketHTML", true).putExtra("data", "?ticket=1")))
				.getLastLoadedUrl());
	}

	private static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	@Test
	public void thePagesBridgeAnswersItsCommands() throws Exception {
		WebviewActivity activity = open(intent(app.server.getBaseUrl() + "pages/tides.html").putExtra("hdlData", "{\"page\":1}"));
		ShadowWebView web = web(activity);
		JsBridge bridge = (JsBridge) web.getJavascriptInterface("webViewInterface");

		bridge.getData("{\"dataType\":100,\"id\":\"d1\"}");
		TestSupport.idleUntil(() -> true, "");
		assertEquals("javascript:handleGetDataCallBack('d1', '{\\\"page\\\":1}');", web.getLastLoadedUrl());
		bridge.getData("{\"dataType\":102,\"id\":\"d2\"}");
		assertEquals("javascript:handleGetDataCallBack('d2', 'ReaderMobile');", web.getLastLoadedUrl());

		bridge.exec(7006, "c1", Base64.getEncoder().encodeToString("{}".getBytes(StandardCharsets.UTF_8)));
		String reply = web.getLastLoadedUrl();
		assertTrue(reply, reply.startsWith("javascript:handleResponseFromTPCommImpl('c1', '"));
		JSONObject user = new JSONObject(decode(reply.split("'")[3]));
		assertEquals("Ann", user.getString("firstName"));
		assertEquals("101", user.getString("bookId"));

		bridge.exec(7001, "c2", Base64.getEncoder().encodeToString("{\"version\":\"9.9\"}".getBytes(StandardCharsets.UTF_8)));
		assertTrue(web.getLastLoadedUrl().endsWith("'false');"));

		String request = new JSONObject().put("method", "get").put("url", app.server.getBaseUrl() + "api/plans/plan1").toString();
		bridge.performAction(new JSONObject().put("actionType", 1004).put("callbackId", 5).put("stringParams", request).toString());
		TestSupport.idleUntil(() -> web.getLastLoadedUrl().startsWith("javascript:handleResponseFromNative"), "the reply");
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("listOfBooks"));

		bridge.exec(7003, "c3", "");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theImageChooserAsksForAnImageAndDismissCloses() {
		WebviewActivity activity = open(intent(app.server.getBaseUrl() + "pages/tides.html"));
		final Uri[][] chosen = new Uri[1][];
		WebChromeClient chrome = web(activity).getWebChromeClient();
		chrome.onShowFileChooser((WebView) activity.findViewById(R.id.browser), new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				chosen[0] = value;
			}
		}, new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] { "image/*" }; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
		});
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("image/*", request.getType());
		assertTrue(activity.filePathCallback != null);

		activity.findViewById(R.id.btn_dismiss).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSecuredEnrichmentIsServedFromItsProtectedZip() throws Exception {
		com.tordenex.common.BookStorage.getInstance().initialize(RuntimeEnvironment.getApplication());
		java.io.File folder = new java.io.File(com.tordenex.common.BookStorage.getInstance().getDirectory(), "9780000000101/assets");
		folder.mkdirs();
		java.io.File zip = new java.io.File(folder, "e1.zip");
		net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
		parameters.setFileNameInZip("e1/index.html");
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.ZIP_STANDARD);
		net.lingala.zip4j.ZipFile file = new net.lingala.zip4j.ZipFile(zip, "secret-1".toCharArray());
		file.addStream(new java.io.ByteArrayInputStream("<p>Tide table</p>".getBytes(StandardCharsets.UTF_8)), parameters);
		com.tordenex.reader.paths.ReaderPaths.setBasePath("http://127.0.0.1:1");
		byte[] key = "secret-1".getBytes(StandardCharsets.UTF_8);
		byte[] content = AppConstants.ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < key.length; i++) {
			key[i] ^= content[i % content.length];
		}
		WebviewActivity activity = open(intent("http://127.0.0.1:1" + folder.getAbsolutePath() + "/e1/index.html")
				.putExtra("isEnrichmentSecured", true).putExtra("isbn", "9780000000101")
				.putExtra("encryptionKey", Base64.getEncoder().encodeToString(key)));
		ShadowWebView shadow = web(activity);
		assertEquals("http://127.0.0.1:1/e1/index.html", shadow.getLastLoadedUrl());
		android.webkit.WebResourceResponse page = shadow.getWebViewClient()
				.shouldInterceptRequest((WebView) activity.findViewById(R.id.browser), shadow.getLastLoadedUrl());
		assertEquals("<p>Tide table</p>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
	}
}
