/*
 * Exercises the library and download proxies of a logged-in user against the fake server. Results
 * are awaited as named notifications through a Recorder, as changes on Book observers, or as rows
 * on the shelf list. The server's data is changed first where a test needs a different reply, for
 * example on sync. Some tests also read the stored data back through DataManager.
 */
package com.tordenex.main.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.uk.dynamicreader.R;

import com.taldatra.model.NamedValue;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.common.BookStorage;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The shelf's jobs through the LIBRARY_PROXY and DOWNLOAD_PROXY that the start registered, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfProxyTest {

	private AppParts app;
	private TestSupport.Recorder recorder;

	@Before
	public void setUp() throws Exception {
		app = AppParts.loggedIn("ann@example.org", "reader1");
		// Notifications are matched by these exact names, spellings included.
		recorder = new TestSupport.Recorder("UPDATED_BOOKSHELF", "INITIALIZE_EXCEPTION_HANLDER", "populateSharedPrefernce",
				"bookshelfSearchActionPerformed", "TOC_DATA_FETCHED");
	}

	@SuppressWarnings("unchecked")
	static List<String> titles(JSONObject libraryJson, String list) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (Book book : (ArrayList<Book>) libraryJson.get(list)) {
			// A book with id 0 is the library list's placeholder entry, shown as placeholder so
			// the list can be compared as text.
			titles.add(book.getId().equals("0") ? "placeholder" : book.getTitle());
		}
		return titles;
	}

	private List<String> shelf() {
		return AppParts.rows(app.shelf.findViewById(R.id.shelf_list));
	}

	@Test
	public void syncAddsNewBooksUpdatesChangedOnesAndDropsRevokedOnes() throws Exception {
		// Changes the server side before the sync: drops 101, adds 103, gives 102 version 2.2.0
		// and turns on the expiry check.
		JSONArray shelf = app.server.user("7").getJSONArray("books");
		shelf.remove(0);
		shelf.put("103");
		app.server.book("102").put("version", "2.2.0");
		app.library().setCheckExpiry(true);

		app.shelf.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
		TestSupport.idleUntil(() -> shelf().equals(Arrays.asList("Birds of the Marsh", "Stone and Mortar")), "the synced shelf");
		assertEquals("2.2.0", app.library().getBookById("102").getVersion());
		// The book whose version changed is kept and gets updateStatus 2 along with the new
		// version.
		assertEquals(2, app.library().getBookById("102").getUpdateStatus());
	}

	@Test
	public void plansListTheirBooksAndAnUnknownPlanIsAnError() throws Exception {
		app.library().fetchPlanBooks(new JSONObject().put("planId", "plan1"));
		// The plan's book list arrives under the populateSharedPrefernce notification.
		JSONObject plan = (JSONObject) recorder.await("populateSharedPrefernce").getBody();
		assertEquals("101", plan.getJSONArray("listOfBooks").getString(0));

		app.library().fetchPlanBooks(new JSONObject().put("planId", "nope"));
		// An unknown plan is reported through the exception handler notification with 404 as its
		// body.
		assertEquals(404, recorder.await("INITIALIZE_EXCEPTION_HANLDER").getBody());
		// The body after the POST: marker is not valid JSON, and the call still returns the plan.
		assertTrue(app.library().callApi(app.server.getBaseUrl() + "ajax/plans/plan1POST:%7Bnot json").contains("listOfBooks"));
	}

	@Test
	public void searchNarrowsTheListsAndClearingRestoresThem() throws Exception {
		app.library().searchBooks("marsh");
		// The lower-case term matches Birds of the Marsh, and the placeholder is kept at the end.
		assertEquals("[Birds of the Marsh, placeholder]",
				titles((JSONObject) recorder.await("bookshelfSearchActionPerformed").getBody(), "library").toString());
		app.library().clearSearch();
		JSONObject all = (JSONObject) recorder.await("bookshelfSearchActionPerformed").getBody();
		assertEquals(3, titles(all, "library").size());
		// The sort reorders the lists inside the object from clearSearch, so all is read again
		// afterwards: descending puts Birds before A Short Course in Tides.
		app.library().sortBooksByTitle("descending");
		assertEquals("Birds of the Marsh", titles(all, "library").get(0));

		// Removing 102 sends UPDATED_BOOKSHELF with the shorter list and updates the shelf view
		// too.
		app.library().removeBook("102", false, false);
		JSONObject left = (JSONObject) recorder.await("UPDATED_BOOKSHELF").getBody();
		assertEquals("[A Short Course in Tides, placeholder]", titles(left, "library").toString());
		assertNull(app.library().getBookById("102"));
		assertEquals("[A Short Course in Tides]", shelf().toString());
	}

	@Test
	public void theCoverIsSavedInTheBooksFolder() throws Exception {
		Book book = app.library().getBookById("101");
		final List<String> changes = new ArrayList<String>();
		// Collects each notification title the book sends.
		book.addObserver((o, value) -> changes.add(((NamedValue) value).title));
		app.library().loadCoverImage("101");
		TestSupport.idleUntil(() -> changes.contains("coverImageDownloaded"), "the cover");
		// The cover must be a non-empty file at the book's cover path, and the book must point to
		// that path.
		assertTrue(new File(BookStorage.getInstance().getCoverPath("101")).length() > 0);
		assertEquals(BookStorage.getInstance().getCoverPath("101"), book.getCoverImagePath());
	}

	@Test
	public void aPausedDownloadResumesWhereItStoppedAndTheBookOpens() throws Exception {
		final Book book = app.library().getBookById("101");
		app.downloads().downloadBook(book);
		// Pausing right after the start leaves the book at download status 2.
		app.downloads().pauseDownload(book.getIsbn());
		assertEquals(2, book.getDownloadStatus());
		byte[] whole;
		// Writes the first half of the real package into the .part file, so the resume starts from
		// an existing partial file.
		try (InputStream in = new URL(book.getDownloadUrl()).openStream()) {
			whole = in.readAllBytes();
		}
		File part = new File(BookStorage.getInstance().getPackagePath(book.getIsbn()) + ".part");
		part.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(part)) {
			out.write(whole, 0, whole.length / 2);
		}
		app.downloads().resumeDownload(book.getIsbn());
		// Waits for status 1; the package must then be at 100 percent, fetched from the server's
		// package path.
		TestSupport.idleUntil(() -> book.getDownloadStatus() == 1, "the download");
		assertEquals(Integer.valueOf(100), book.getDownloadProgress());
		assertTrue(app.server.requests.contains("GET /packages/101.zip"));

		com.tordenex.reader.ReaderActivity reader = app.read("A Short Course in Tides");
		assertFalse(reader.isFinishing());
		// The open reader's settings must read the unpacked page text from the package.
		assertTrue(((com.tordenex.reader.ReaderView) app.facade().retrieveMediator("ReaderViewMediator")).getSettings().readEntry("OPS/s2.xhtml").contains("Twice a day"));
	}

	@Test
	public void aBookOutsideThePackageGetsItsTocFromTheServer() throws Exception {
		// The contents are requested for 102, and the selection then moves to 101 before the reply
		// is awaited; the entries still land on 102.
		app.library().selectBook("102");
		app.library().loadTableOfContents(true, true);
		app.library().selectBook("101");
		recorder.await("TOC_DATA_FETCHED");
		assertEquals(2, app.library().getBookById("102").getTocEntries().size());
		assertEquals(0, app.library().getBookById("101").getTocEntries().size());

		Book flat = new Book();
		// A book with only src_url and a package path gets its contents URL beside the package
		// file: content/9/package.opf gives content/9/TOCData.json.
		flat.loadFromJson(new JSONObject().put("id", "9").put("src_url", app.server.getBaseUrl() + "content/9/package.opf")
				.put("package_doc_path", "package.opf"), false);
		assertEquals(app.server.getBaseUrl() + "content/9/TOCData.json", app.library().buildTocUrl(flat));
	}

	@Test
	public void syncedBookmarksAndAnnotationsAreStored() throws Exception {
		Book book = app.library().getBookById("101");
		app.library().selectBook("101");
		// A sync reply with one bookmark and one note, which syncBookData must store for book 101.
		JSONObject reply = new JSONObject().put("lastSyncTime", "1700000000")
				.put("bookmarks", new JSONArray().put(new JSONObject().put("id", "bm1").put("type", "bookmark").put("title", "Start")))
				.put("annotations", new JSONArray().put(new JSONObject().put("id", "n1").put("type", "note").put("bookId", "101")
						.put("groups", "[]").put("spineId", "s1").put("startRange", 1).put("endRange", 5)))
				.put("deletedAnnotations", new JSONArray());
		app.library().syncBookData(reply, book);
		assertEquals("bm1", app.dm().getBookmarks("101").getJSONArray("bookmarksData").getJSONObject(0).getString("id"));
		TestSupport.Events events = new TestSupport.Events();
		app.dm().addObserver(events);
		app.dm().fetchAnnotations("101");
		assertEquals("n1", ((JSONArray) events.await("ANNOTATION_DATA_FETCHED").value).getJSONObject(0).getString("id"));
	}

	@Test
	public void aContentUpdateFetchesTheChangedSpinesAndDropsThePackage() throws Exception {
		final Book book = app.library().getBookById("101");
		app.download(app.overview("A Short Course in Tides"));
		final List<Integer> statuses = new ArrayList<Integer>();
		// Records the status at each change of the book; a 0 among them shows the package was
		// dropped.
		book.addObserver((o, value) -> statuses.add(book.getDownloadStatus()));
		app.server.book("101").put("changedSpines", new JSONArray().put("s2"));
		// Sets updateRequiredType to 1 on the book before the refresh below.
		book.loadFromJson(new JSONObject().put("updateRequiredType", 1), false);

		app.library().refreshBookDetail("101");
		TestSupport.idleUntil(() -> book.getChangedSpines() != null, "the changes");
		assertEquals("s2", book.getChangedSpines().getString(0));
		assertTrue(statuses.contains(0));
	}

	@Test
	public void theReadingLocationIsStoredAndSentAsAnalytics() throws Exception {
		app.library().selectBook("101");
		String location = new JSONObject().put("spineId", "s2").put("timestamp", "1700000001").toString();
		// Passing true sends the location as analytics straight away.
		app.library().saveReadingLocation("101", location, true, new HashMap<String, String>());
		TestSupport.idleUntil(() -> app.server.analytics.contains(location), "the analytics");

		app.shelf.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
		// The next sync uploads the stored location, which the server keeps under the book id.
		TestSupport.idleUntil(() -> app.server.user("7").optJSONObject("locations") != null
				&& app.server.user("7").getJSONObject("locations").has("101"), "the synced location");
		assertEquals(location, app.server.user("7").getJSONObject("locations").getJSONObject("101").toString());
		assertNotNull(app.library().getBookById("101").getTimestampJson());
	}
}
