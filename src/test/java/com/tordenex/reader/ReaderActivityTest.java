package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import co.uk.dynamicreader.R;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppConfig2;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.SmartPhoneUserReaderInstructionOverlay;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.controller.ReaderViewMediator;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.server.LocalContentServer;
import com.tordenex.testing.ReaderTestBase;
import com.tordenex.testing.TestSupport;
import com.tordenex.webview.WebviewActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest extends ReaderTestBase {

	@Before
	public void setUp() throws Exception {
		openReader("s2");
	}

	private String answer(int dataType) throws Exception {
		page.getData("{\"dataType\":" + dataType + ",\"id\":\"q\"}");
		return web.getLastLoadedUrl();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void opensTheBookAndServesItsPagesFromThePackage() throws Exception {
		assertTrue(!reader.isFinishing());
		String base = LocalContentServer.getInstance().getBaseUrl();
		assertEquals(base + "/android_asset/web/reader.html", web.getLastLoadedUrl());
		assertNotNull(page);
		WebResourceResponse spine = web.getWebViewClient().shouldInterceptRequest((WebView) reader.findViewById(R.id.webView),
				base + "/OPS/s2.xhtml");
		assertTrue(read(spine.getData()).contains("Twice a day the sea rises"));
		WebResourceResponse pageFile = web.getWebViewClient().shouldInterceptRequest((WebView) reader.findViewById(R.id.webView),
				base + "/android_asset/web/reader.html");
		assertTrue(read(pageFile.getData()).contains("readerInterface"));

		assertTrue(answer(7).contains("s2"));
		assertTrue(answer(13).replace("\\/", "/").contains(base + "/OPS/"));
		assertTrue(answer(2).contains("A Short Course in Tides"));
		assertTrue(answer(22).contains("A Short Course in Tides"));
		page.updateData("{\"actionType\":122,\"dataType\":33,\"stringParams\":\"{\\\"id\\\":\\\"s2\\\"}\"}");
		assertEquals("s2", AppConfig2.currentSpineItemId);
		assertTrue(answer(19).contains("High Water"));
	}

	@Test
	public void swipesTurnPagesAndThePageCanCloseTheBook() throws Exception {
		ReaderView presenter = (ReaderView) app.facade.j("ReaderViewMediator");
		presenter.nextPage();
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:notifyJSObservers('swipeLeft'"));
		presenter.previousPage();
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:notifyJSObservers('swipeRight'"));
		reader.findViewById(R.id.hyperlink_back).performClick();
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:notifyJSObservers('navigateBackHistory'"));

		page.updateProperties("{\"dataType\":6,\"stringParams\":\"fixed\"}");
		assertTrue(com.tordenex.main.AppConfig2.isFixedLayout);
		web.getWebViewClient().shouldInterceptRequest((WebView) reader.findViewById(R.id.webView),
				LocalContentServer.getInstance().getBaseUrl() + "/OPS/s1.xhtml");
		reader.onBackPressed();
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:notifyJSObservers('backPressed'"));
		page.performAction("{\"actionType\":134}");
		assertTrue(reader.isFinishing());
	}

	@Test
	public void theMenuOpensContentsSearchHelpAndTheWebView() throws Exception {
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_toc));
		Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(ActivityOverview.class.getName(), toc.getComponent().getClassName());
		shadowOf(reader).receiveResult(toc, 1, new Intent().putExtra("data", "{\"href\":\"s3.xhtml\",\"frmTocClick\":true}"));
		assertTrue(web.getLastLoadedUrl().contains("navigateToTopic"));
		assertTrue(web.getLastLoadedUrl().contains("s3.xhtml"));

		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = reader.getComponentName();
		shadowOf((android.app.ActivityManager) reader.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_search));
		Intent search = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		SearchActivity searching = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		((android.widget.EditText) searching.findViewById(R.id.search_query)).setText("bares the sand");
		searching.findViewById(R.id.search_go).performClick();
		android.widget.ListView results = (android.widget.ListView) searching.findViewById(R.id.search_results);
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(null, 0, 0);
		assertEquals(SearchActivity.RESULT_SEARCH, shadowOf(searching).getResultCode());
		shadowOf(reader).receiveResult(search, SearchActivity.RESULT_SEARCH, shadowOf(searching).getResultIntent());
		assertTrue(web.getLastLoadedUrl().contains("s3"));

		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_help));
		String help = shadowOf(reader).getNextStartedActivity().getComponent().getClassName();
		assertTrue(help.equals(UserInstructionOverlay.class.getName()) || help.equals(SmartPhoneUserReaderInstructionOverlay.class.getName()));

		reader.openWebLink(new JSONObject().put("url", "example.org/tides"));
		Intent link = shadowOf(reader).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("http://example.org/tides", link.getStringExtra("url"));
	}

	@Test
	public void readAloudSettingsBookmarkAndSaveSync() throws Exception {
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_tts));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.ttsPlayer).getVisibility());
		reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
		assertTrue(web.getLastLoadedUrl().contains("ttsaudioplay"));
		reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
		assertTrue(web.getLastLoadedUrl().contains("ttsaudiopause"));
		reader.findViewById(R.id.imgBtnTTSinfo).performClick();
		assertEquals(reader.getString(R.string.READER_TTS_INFO_ALERT_MSG),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf((android.net.ConnectivityManager) reader.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		reader.findViewById(R.id.imgBtnTTSPlayPause).performClick();
		assertEquals(reader.getString(R.string.READER_TTS_NO_INTERNET_MSG), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		reader.findViewById(R.id.imgBtnTTSCancel).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.ttsPlayer).getVisibility());

		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_setting));
		assertTrue(web.getLastLoadedUrl().contains("applySettings"));
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_bookmark));
		assertTrue(web.getLastLoadedUrl().contains("renderBookmark"));
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_glossary));
		assertTrue(web.getLastLoadedUrl().contains("showGlossary"));

		app.library.saveAnnotation(new JSONObject().put("id", "bm7").put("type", "bookmark").put("title", "Tides").toString(),
				false, "101", false);
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_sync));
		TestSupport.idleUntil(() -> app.server.user("7").has("annotations"), "the save and sync");
		assertTrue(app.server.user("7").getJSONObject("annotations").getJSONObject("101").getJSONObject("bookmarks").has("bm7"));
	}
}
