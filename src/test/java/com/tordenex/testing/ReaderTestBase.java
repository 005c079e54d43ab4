package com.tordenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import co.uk.dynamicreader.R;

import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.controller.ReaderViewMediator;

import org.robolectric.shadows.ShadowWebView;

/** The reader open on book 101 for a logged-in user, with its web view and the page's bridge. */
public abstract class ReaderTestBase {

	protected AppParts app;
	protected ReaderActivity reader;
	protected ShadowWebView web;
	protected ReaderJsBridge page;

	protected void openReader(String spineId) throws Exception {
		app = new AppParts("fetchBookshelfData", "BOOKSHELF_DATA_FETCHED").login("ann@example.org", "reader1");
		app.loadShelf();
		reader = app.openReader("101", spineId);
		web = shadowOf((WebView) reader.findViewById(R.id.webView));
		page = (ReaderJsBridge) web.getJavascriptInterface(ReaderViewMediator.READER_INTERFACE);
	}
}
