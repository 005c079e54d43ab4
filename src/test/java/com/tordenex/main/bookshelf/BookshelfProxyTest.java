package com.tordenex.main.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldatra.model.NamedValue;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.common.BookStorage;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.a.a.a.b.e_2;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookshelfProxyTest {

	private AppParts app;

	@Before
	public void setUp() throws Exception {
		app = new AppParts("fetchBookshelfData", "BOOKSHELF_DATA_FETCHED", "UPDATED_BOOKSHELF", "INITIALIZE_EXCEPTION_HANLDER",
				"populateSharedPrefernce", "bookshelfSearchActionPerformed", "checkNetworkStatusForBookshelfUpdate", "TOC_DATA_FETCHED")
				.login("ann@example.org", "reader1");
	}

	@SuppressWarnings("unchecked")
	static List<String> titles(JSONObject libraryJson, String list) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (Book book : (ArrayList<Book>) libraryJson.get(list)) {
			titles.add(book.getId().equals("0") ? "placeholder" : book.getTitle());
		}
		return titles;
	}

	@Test
	public void theShelfComesFromTheServerFirstThenFromTheDatabase() throws Exception {
		JSONObject shelf = app.loadShelf();
		assertEquals("[A Short Course in Tides, Birds of the Marsh, placeholder]", titles(shelf, "library").toString());
		int requests = app.server.requests.size();

		BookshelfProxy restarted = new BookshelfProxy("LIBRARY_PROXY");
		restarted.configure(false, new String[0]);
		app.facade.a(restarted);
		restarted.loadBookshelf();
		JSONObject again = (JSONObject) app.recorder.await("BOOKSHELF_DATA_FETCHED").b();
		assertEquals(2, titles(again, "library").size() - 1);
		assertEquals(requests, app.server.requests.size());
	}

	@Test
	public void syncAddsNewBooksUpdatesChangedOnesAndDropsRevokedOnes() throws Exception {
		app.loadShelf();
		JSONArray shelf = app.server.user("7").getJSONArray("books");
		shelf.remove(0);
		shelf.put("103");
		app.server.book("102").put("version", "2.2.0");
		app.library.setCheckExpiry(true);

		app.library.onRefreshComplete(true, true);
		JSONObject updated = (JSONObject) app.recorder.await("UPDATED_BOOKSHELF").b();
		assertEquals("[Birds of the Marsh, Stone and Mortar, placeholder]", titles(updated, "library").toString());
		assertEquals("2.2.0", app.library.getBookById("102").getVersion());
		assertEquals(2, app.library.getBookById("102").getUpdateStatus());
	}

	@Test
	public void plansListTheirBooksAndAnUnknownPlanIsAnError() throws Exception {
		app.loadShelf();
		app.library.fetchPlanBooks(new JSONObject().put("planId", "plan1"));
		JSONObject plan = (JSONObject) app.recorder.await("populateSharedPrefernce").b();
		assertEquals("101", plan.getJSONArray("listOfBooks").getString(0));

		app.library.fetchPlanBooks(new JSONObject().put("planId", "nope"));
		assertEquals(404, app.recorder.await("INITIALIZE_EXCEPTION_HANLDER").b());
	}

	@Test
	public void searchNarrowsTheListsAndClearingRestoresThem() throws Exception {
		app.loadShelf();
		app.library.searchBooks("marsh");
		assertEquals("[Birds of the Marsh, placeholder]",
				titles((JSONObject) app.recorder.await("bookshelfSearchActionPerformed").b(), "library").toString());
		app.library.clearSearch();
		JSONObject all = (JSONObject) app.recorder.await("bookshelfSearchActionPerformed").b();
		assertEquals(3, titles(all, "library").size());
		app.library.sortBooksByTitle("descending");
		assertEquals("Birds of the Marsh", titles(all, "library").get(0));

		app.library.removeBook("102", false, false);
		JSONObject left = (JSONObject) app.recorder.await("UPDATED_BOOKSHELF").b();
		assertEquals("[A Short Course in Tides, placeholder]", titles(left, "library").toString());
		assertNull(app.library.getBookById("102"));
	}

	@Test
	public void anAccessCodeAddsItsBookAndAWrongOneIsRefused() throws Exception {
		app.loadShelf();
		app.recorder.received.clear();
		app.library.submitCode("STONE-103", false, null);
		app.recorder.await("checkNetworkStatusForBookshelfUpdate");
		assertTrue(app.server.user("7").getJSONArray("books").toString().contains("103"));

		app.library.submitCode("NOT-A-CODE", true, null);
		assertEquals("This access code is not valid.", app.recorder.await("INITIALIZE_EXCEPTION_HANLDER").c());
	}

	@Test
	public void theCoverIsSavedInTheBooksFolder() throws Exception {
		app.loadShelf();
		Book book = app.library.getBookById("101");
		final List<String> changes = new ArrayList<String>();
		book.addObserver((o, value) -> changes.add(((NamedValue) value).title));
		app.library.loadCoverImage("101");
		TestSupport.idleUntil(() -> changes.contains("coverImageDownloaded"), "the cover");
		assertTrue(new File(BookStorage.getInstance().getCoverPath("101")).length() > 0);
		assertEquals(BookStorage.getInstance().getCoverPath("101"), book.getCoverImagePath());
	}

	@Test
	public void aPackageDownloadsWithProgressPausesResumesAndCancels() throws Exception {
		app.loadShelf();
		final Book book = app.library.getBookById("101");
		final List<Integer> statuses = new ArrayList<Integer>();
		book.addObserver((o, value) -> statuses.add((Integer) ((NamedValue) value).value));
		app.downloads.downloadBook(book);
		app.downloads.pauseDownload(book.getIsbn());
		assertEquals(2, book.getDownloadStatus());
		app.downloads.resumeDownload(book.getIsbn());
		TestSupport.idleUntil(() -> book.getDownloadStatus() == 1, "the download");
		assertTrue(statuses.contains(3));
		assertEquals(100, book.getDownloadProgress());
		File file = new File(BookStorage.getInstance().getPackagePath(book.getIsbn()));
		assertTrue(file.isFile());

		app.library.selectBook("101");
		assertEquals(3, book.getTocEntries().size());
		assertEquals(1, book.getQuizEntries().size());
		assertEquals("Tide tables", new JSONObject(book.getEnrichments().get(0).getJson()).getString("title"));

		Book other = app.library.getBookById("102");
		app.downloads.downloadBook(other);
		app.downloads.cancelBookDownloads(other);
		assertEquals(0, other.getDownloadStatus());
		assertFalse(new File(BookStorage.getInstance().getPackagePath(other.getIsbn())).exists());
	}

	@Test
	public void aBookOutsideThePackageGetsItsTocFromTheServer() throws Exception {
		app.loadShelf();
		app.library.selectBook("102");
		app.library.loadTableOfContents(true, true);
		app.recorder.await("TOC_DATA_FETCHED");
		assertEquals(2, app.library.getCurrentBook().getTocEntries().size());
	}

	@Test
	public void syncedBookmarksAndAnnotationsAreStored() throws Exception {
		app.loadShelf();
		Book book = app.library.getBookById("101");
		app.library.selectBook("101");
		JSONObject reply = new JSONObject().put("lastSyncTime", "1700000000")
				.put("bookmarks", new JSONArray().put(new JSONObject().put("id", "bm1").put("type", "bookmark").put("title", "Start")))
				.put("annotations", new JSONArray().put(new JSONObject().put("id", "n1").put("type", "note").put("bookId", "101")
						.put("groups", "[]").put("spineId", "s1").put("startRange", 1).put("endRange", 5)))
				.put("deletedAnnotations", new JSONArray());
		app.library.syncBookData(reply, book);
		assertEquals("bm1", app.dm.getBookmarks("101").getJSONArray("bookmarksData").getJSONObject(0).getString("id"));
		TestSupport.Events events = new TestSupport.Events();
		app.dm.addObserver(events);
		app.dm.fetchAnnotations("101");
		assertEquals("n1", ((JSONArray) events.await("ANNOTATION_DATA_FETCHED").value).getJSONObject(0).getString("id"));

		app.library.saveAnnotation(new JSONObject().put("id", "bm2").put("type", "bookmark").toString(), false, "101", false);
		app.library.removeBookmark("bm1");
		assertEquals(1, app.library.getAnnotationLists().get(0).length());
	}

	@Test
	public void aContentUpdateFetchesTheChangedSpinesAndDropsThePackage() throws Exception {
		app.loadShelf();
		final Book book = app.library.getBookById("101");
		app.downloads.downloadBook(book);
		TestSupport.idleUntil(() -> book.getDownloadStatus() == 1, "the download");
		app.server.book("101").put("changedSpines", new JSONArray().put("s2"));
		book.loadFromJson(new JSONObject().put("updateRequiredType", 1), false);

		app.library.refreshBookDetail("101");
		TestSupport.idleUntil(() -> app.server.requests.contains("GET /api/books/101/data"), "the book data");
		TestSupport.idleUntil(() -> book.getChangedSpines() != null || book.getDownloadStatus() != 1, "the changes");
		assertEquals("s2", book.getChangedSpines().getString(0));
	}

	@Test
	public void theReadingLocationIsStoredAndSentAsAnalytics() throws Exception {
		app.loadShelf();
		app.library.selectBook("101");
		String location = new JSONObject().put("spineId", "s2").put("timestamp", "1700000001").toString();
		app.library.saveReadingLocation("101", location, true, new HashMap<String, String>());
		TestSupport.idleUntil(() -> app.server.analytics.contains(location), "the analytics");

		app.library.onRefreshComplete(true, false);
		app.recorder.await("UPDATED_BOOKSHELF");
		assertEquals(location, new JSONObject(app.server.user("7").getJSONObject("locations").getJSONObject("101").toString()).toString());
		assertNotNull(app.library.getBookById("101").getTimestampJson());
	}
}
