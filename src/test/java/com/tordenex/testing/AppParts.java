package com.tordenex.testing;

import android.app.Activity;

import apiserver.ApiServer;

import com.tordenex.download.proxy.DownloadProxy;
import com.tordenex.main.DataManager;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.bookshelf.UserModel;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.core.ServiceLocator;

/** The app's storage, facade and proxies, set up as the start does, with a user logged in. */
public class AppParts {

	public final Activity activity;
	public final ApiServer server;
	public final DataManager dm;
	public final ServiceLocator facade;
	public final UserProxy users;
	public final BookshelfProxy library;
	public final DownloadProxy downloads;
	public final TestSupport.Recorder recorder;

	public AppParts(String... interests) throws Exception {
		activity = TestSupport.activity();
		server = TestServer.start(activity);
		dm = TestSupport.freshDataManager();
		facade = TestSupport.freshFacade();
		users = new UserProxy("USER_PROXY");
		facade.a(users);
		library = new BookshelfProxy("LIBRARY_PROXY");
		library.configure(false, new String[0]);
		facade.a(library);
		downloads = new DownloadProxy("DOWNLOAD_PROXY");
		facade.a(downloads);
		facade.a(com.tordenex.groups.MyGroupsActivity.INITIALIZE_MY_GROUPS, new com.tordenex.groups.command.MyGroupsPresenter());
		String[] all = new String[interests.length + 1];
		all[0] = "SUCCESSFUL LOGIN";
		System.arraycopy(interests, 0, all, 1, interests.length);
		recorder = new TestSupport.Recorder(all);
	}

	public AppParts login(String email, String password) {
		UserModel user = new UserModel();
		user.setEmail(email);
		user.setPassword(password);
		users.login(user, false, false);
		recorder.await("SUCCESSFUL LOGIN");
		return this;
	}

	/** Loads the shelf as the start does: from the database, or from the server when it is empty. */
	public org.json.JSONObject loadShelf() {
		recorder.received.clear();
		library.loadBookshelf();
		TestSupport.idleUntil(() -> {
			for (org.a.a.a.b.e_2 n : recorder.received) {
				if (n.a().equals("fetchBookshelfData")) {
					recorder.received.remove(n);
					library.fetchBookshelfFromServer(false);
					return false;
				}
				if (n.a().equals("BOOKSHELF_DATA_FETCHED")) {
					return true;
				}
			}
			return false;
		}, "the shelf");
		return (org.json.JSONObject) recorder.await("BOOKSHELF_DATA_FETCHED").b();
	}

	/** Downloads the book and opens it in the reader at a spine item, as the shelf does. */
	public com.tordenex.reader.ReaderActivity openReader(String bookId, String spineId) {
		final com.tordenex.bookshelf.model.Book book = library.getBookById(bookId);
		downloads.downloadBook(book);
		TestSupport.idleUntil(() -> book.getDownloadStatus() == 1, "the download");
		android.content.Intent intent = new android.content.Intent(activity, com.tordenex.reader.ReaderActivity.class)
				.putExtra("key", bookId).putExtra("href", spineId + ".xhtml").putExtra("idref", spineId);
		return org.robolectric.Robolectric.buildActivity(com.tordenex.reader.ReaderActivity.class, intent).setup().get();
	}
}
