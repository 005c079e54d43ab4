/*
 * Exercises DataManager's local database, created by the app start before anyone logs in. Fetch
 * methods report through observer notifications, each awaited by name, while getters return
 * directly. The tests save, fetch, update and delete shelf books, memberships, bookmarks,
 * annotations, downloads, enrichments and analytics. The last test builds a version-5 database by
 * hand and checks that opening it upgrades the schema without losing rows.
 */
package com.tordenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.taldatra.model.NamedValue;
import com.tordenex.common.BookStorage;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	private DataManager dm;
	private TestSupport.Events events;

	/** The database that the start created, before anyone logs in. */
	@Before
	public void setUp() throws Exception {
		// Only started, not logged in, so the database is empty apart from what each test adds.
		dm = AppParts.start().dm();
		events = new TestSupport.Events();
		// Fetch results arrive as notifications rather than return values, so each fetch below is
		// paired with an await on its event name.
		dm.addObserver(events);
	}

	/**
	 * A book in the shape the shelf save takes, with one active library subscription.
	 */
	static JSONObject book(String id, String title, String isbn) throws Exception {
		JSONObject subscription = new JSONObject().put("type", "library").put("id", "s" + id).put("status", "active")
				.put("expiry", "Sat Nov 09 2115 23:59:00.000 IST");
		return new JSONObject().put("id", id).put("title", title).put("isbn", isbn).put("author", "A. Writer")
				.put("version", "1.0.0").put("subscriptions", new JSONArray().put(subscription));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bookshelfIsSavedAndFetchedBackEvenPastABadBook() throws Exception {
		// The middle record has no version, author or subscriptions; the save must still store the
		// books around it.
		JSONArray books = new JSONArray().put(book("101", "First", "isbn-1"))
				.put(new JSONObject().put("id", "102").put("title", "No version"))
				.put(book("103", "Third", "isbn-3"));
		dm.saveBookshelf(books, false, null);
		// The save also sends BOOKSHELF_DATA_FETCHED; it is consumed here so the next await gets
		// the fetch's own result.
		events.await("BOOKSHELF_DATA_FETCHED");

		dm.fetchBookshelf(false);
		ArrayList<JSONObject> rows = (ArrayList<JSONObject>) events.await("BOOKSHELF_DATA_FETCHED").value;
		ArrayList<String> titles = new ArrayList<String>();
		for (JSONObject row : rows) {
			titles.add(row.getString("title"));
		}
		// Checked with contains, since only the two well-formed titles are required here.
		assertTrue(titles.toString(), titles.contains("First") && titles.contains("Third"));

		dm.deleteBook("101", false);
		dm.fetchBookshelf(false);
		rows = (ArrayList<JSONObject>) events.await("BOOKSHELF_DATA_FETCHED").value;
		// One row left after removing 101 shows that the versionless record was never stored.
		assertEquals(1, rows.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBooksDetailAndAnUpdateKeepWhatIsStored() throws Exception {
		dm.saveBookshelf(new JSONArray().put(book("101", "First", "isbn-1")), false, null);
		events.await("BOOKSHELF_DATA_FETCHED");
		// Set separately so the update below can show that it keeps fields it does not carry.
		dm.setLibraryField("101", "bookReadStatus", new JSONObject().put("bookReadStatus", 1));
		dm.fetchBookshelf(false);
		events.await("BOOKSHELF_DATA_FETCHED");

		// In update mode the new title replaces the old one, and bookReadStatus 1 survives.
		dm.upsertBook(book("101", "First, revised", "isbn-1"), "update", null);
		dm.fetchBookshelf(false);
		JSONObject row = ((ArrayList<JSONObject>) events.await("BOOKSHELF_DATA_FETCHED").value).get(0);
		assertEquals("First, revised", row.getString("title"));
		assertEquals(1, row.getInt("bookReadStatus"));
		JSONObject location = new JSONObject().put("spineId", "s2");
		// The stored detail comes back as the location object's JSON text, so it is compared with
		// toString.
		dm.updateBookDetail(new JSONObject().put("lastReadLocation", location), "101");
		dm.fetchBookshelf(false);
		row = ((ArrayList<JSONObject>) events.await("BOOKSHELF_DATA_FETCHED").value).get(0);
		assertEquals(location.toString(), row.getString("lastReadLocation"));
	}

	@Test
	public void membershipsKeepTheirDrmFlag() throws Exception {
		dm.upsertMembership(new JSONObject().put("type", "library").put("name", "Library").put("userId", "7")
				.put("expiry", "-1").put("status", "active").put("drmMobileEnabled", true).put("maxBooksAllowed", 5), "insert");
		dm.fetchMemberships("7");
		// The notification's value is a JSON array as a string, not a JSONArray.
		JSONObject membership = new JSONArray((String) events.await("MEMBERSHIP_INFO_FETCHED").value).getJSONObject(0);
		assertTrue(membership.getBoolean("drmMobileEnabled"));
		assertEquals(5, membership.getInt("maxBooksAllowed"));
	}

	@Test
	public void bookmarksAreSavedThenReplaced() throws Exception {
		dm.saveBookmarks(new JSONArray().put(new JSONObject().put("id", "b1").put("title", "One")), "101", true);
		// The second save replaces the first for book 101, and its last argument sets isDirty,
		// here false.
		dm.saveBookmarks(new JSONArray().put(new JSONObject().put("id", "b2").put("title", "Two")), "101", false);
		JSONObject stored = dm.getBookmarks("101");
		assertEquals("b2", stored.getJSONArray("bookmarksData").getJSONObject(0).getString("id"));
		assertFalse(stored.getBoolean("isDirty"));
		// An unknown book gives an empty object rather than null.
		assertEquals(0, dm.getBookmarks("999").length());

		dm.fetchBookmarks("101");
		assertEquals("b2", ((JSONObject) events.await("BOOKMARKS_FETCHED").value).getJSONArray("bookmarksData").getJSONObject(0).getString("id"));
		dm.fetchBookmarks("999");
		assertEquals(0, ((JSONObject) events.await("BOOKMARKS_FETCHED").value).length());
		// Every notification has been consumed, so the fetches sent nothing beyond their one
		// result.
		assertTrue(events.received.isEmpty());
	}

	@Test
	public void annotationsAreStoredFetchedAndDeleted() throws Exception {
		// The note carries groups as the string [] rather than an array.
		JSONObject note = new JSONObject().put("id", "a1").put("type", "note").put("bookId", "101").put("groups", "[]").put("startRange", 4)
				.put("endRange", 9).put("spineId", "s1").put("chapterId", "c1").put("topicId", "t1")
				.put("selectedText", "quoted words").put("noteText", "my note");
		dm.insertAnnotation(note);
		dm.fetchAnnotations("101");
		JSONArray fetched = (JSONArray) events.await("ANNOTATION_DATA_FETCHED").value;
		assertEquals("a1", fetched.getJSONObject(0).getString("id"));

		// Once the only note is gone, the fetch reports ANNOTATION_NO_DATA instead of an empty
		// array.
		dm.deleteAnnotation("a1", true);
		dm.fetchAnnotations("101");
		events.await("ANNOTATION_NO_DATA");

		dm.insertAnnotationUpload(new JSONObject().put("bookId", "101").put("id", "v1").put("status", "0").put("isDirty", true));
		// Clearing the book's data between the two uploads removes v1, so only v2 is still dirty.
		dm.deleteBookData("101");
		dm.insertAnnotationUpload(new JSONObject().put("bookId", "101").put("id", "v2").put("status", "0").put("isDirty", true));
		dm.fetchDirtyAnnotationUploads("101");
		JSONArray uploads = (JSONArray) events.await("BOOK_UPLOAD_ANNOTATIONS_FETCHED").value;
		assertEquals(1, uploads.length());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void downloadsAreListedWithTheirBookAndDeleted() throws Exception {
		dm.saveBookshelf(new JSONArray().put(book("101", "First", "isbn-1")), false, null);
		dm.insertDownload("101", "isbn-1");
		// The download row is joined with the library row, which supplies bookTitle.
		dm.fetchDownloads(false);
		ArrayList<JSONObject> rows = (ArrayList<JSONObject>) events.await("DOWNLOAD_DATA_FETCHED").value;
		assertEquals("isbn-1", rows.get(0).getString("isbn"));
		assertEquals("First", rows.get(0).getString("bookTitle"));
		// Deleting returns the number of rows removed; after that the isbn has no download id and
		// gives 0.
		assertEquals(1, dm.deleteDownload("101"));
		assertEquals(0, dm.getDownloadId("isbn-1"));
	}

	@Test
	public void enrichmentsAreSavedPerIsbnWithTheirBookId() throws Exception {
		// The plain string entry is skipped, and the object is stored under the isbn with the
		// given book id.
		JSONArray enrichments = new JSONArray().put("not an enrichment").put(new JSONObject().put("id", "e1").put("type", "video").put("title", "Clip")
				.put("spineId", "s1").put("appearance", "icon"));
		dm.saveEnrichments(enrichments, "isbn-1", "b-101", false);
		JSONArray stored = dm.getEnrichments("isbn-1");
		assertEquals("Clip", stored.getJSONObject(0).getString("title"));
		assertEquals("b-101", stored.getJSONObject(0).getString("bookId"));
		dm.deleteEnrichments("isbn-1");
		assertEquals(0, dm.countEnrichmentsByIsbn("isbn-1"));
	}

	@Test
	public void analyticsAreQueuedByTypeAndDeleted() throws Exception {
		dm.insertAnalytics("quiz", "{\"score\":3}");
		dm.insertAnalytics("analytics", "{\"page\":1}");
		// The type string keeps quiz rows apart from general analytics, and rows are deleted by
		// their id.
		ArrayList<JSONObject> quiz = dm.fetchQuizAnalytics();
		assertEquals(1, quiz.size());
		dm.deleteAnalytics(quiz.get(0).getInt("id"));
		assertEquals(0, dm.fetchQuizAnalytics().size());
		assertEquals(1, dm.fetchGeneralAnalytics().size());
	}

	@Test
	public void anOldDatabaseIsUpgradedStepByStep() throws Exception {
		// Dropping the singleton makes createInstance open the file below afresh.
		TestSupport.clearStatic(DataManager.class, "instance");
		BookStorage.getInstance().initialize(RuntimeEnvironment.getApplication());
		File file = new File(BookStorage.getInstance().getDirectory(), "OpenPageDatabase.db");
		// Removing the file first means the database starts with only the old tables created here.
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Tables of the version-5 schema; Library lacks columns a current save would write, and
		// there is no membership table.
		old.execSQL("create table Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , "
				+ "author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , "
				+ "packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , "
				+ "groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR, searchDBDownloadStatus INTEGER);");
		old.execSQL("create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , "
				+ "thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , "
				+ "data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , "
				+ "downloadUrl VARCHAR , extraParams VARCHAR );");
		old.execSQL("create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , "
				+ "saveSyncDownloadId INTEGER , searchDownloadId INTEGER );");
		old.execSQL("create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , "
				+ "title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR );");
		// One row per table, so the checks after the upgrade can see that data survived.
		old.execSQL("insert into Library(bookId, bookTitle, isbn, extraParams) values ('101', 'Old', 'isbn-1', '{\"version\":\"1\"}')");
		old.execSQL("insert into Enrichments(id, bookId, title, extraParams) values ('e1', '101', 'Clip', '{}')");
		old.execSQL("insert into Download(bookId, downloadId) values ('101', 5)");
		// Version 5 makes opening run every upgrade step from there up to the current schema.
		old.setVersion(5);
		old.close();

		DataManager.createInstance(TestSupport.activity());
		DataManager upgraded = DataManager.getInstance();
		assertEquals(1, upgraded.countEnrichmentsByIsbn("isbn-1"));
		// The download id 5 is found through book 101's isbn, so the old Library and Download rows
		// are still linked.
		assertEquals(5, upgraded.getDownloadId("isbn-1"));
		// Membership calls only work if the upgrade created that table.
		upgraded.upsertMembership(new JSONObject().put("type", "portal").put("status", "active"), "insert");
		TestSupport.Events upgradeEvents = new TestSupport.Events();
		upgraded.addObserver(upgradeEvents);
		// The portal membership has no userId and is still returned for an empty user id.
		upgraded.fetchMemberships("");
		NamedValue memberships = upgradeEvents.await("MEMBERSHIP_INFO_FETCHED");
		assertTrue(((String) memberships.value).contains("portal"));
	}
}
