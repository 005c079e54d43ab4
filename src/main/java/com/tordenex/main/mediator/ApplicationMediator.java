/*
 * Acts as the overview screen's presenter through the activity passed to setActivity, which close
 * sets back to null. Book events look the book up in the library proxy and then drive the download
 * proxy; DOWNLOADED also records the version and, for a secured book, copies enrichment zips out
 * of its package. Assets open in WebviewActivity. A registration asset waits for the access
 * status, and the access code dialog feeds onCodeEntered. Two notifications close the overview or
 * show an error on it, but only while an activity is set.
 */
package com.tordenex.main.mediator;

import android.app.Activity;
import android.content.Intent;

import com.taldatra.dialog.CustomAlertDialog;
import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.ReaderSettings;
import com.tordenex.bookshelf.listeners.AccessCodeListener;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.common.AppConstants;
import com.tordenex.common.BookStorage;
import com.tordenex.download.proxy.DownloadProxy;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.bookshelf.AssetData;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.overview.OverviewPresenter;
import com.tordenex.reader.paths.ReaderPaths;
import com.tordenex.webview.WebviewActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-wide mediator, registered as "ApplicationMediator". It presents the overview screen: its
 * events download, update or cancel the current book, open its assets and redeem access codes.
 */
public class ApplicationMediator extends Mediator implements OverviewPresenter, AccessCodeListener {

	/**
	 * Event codes for sendEvent(int, String). The string is a book id for all of them except
	 * VALIDATE_REGISTRATION, whose string is an asset's JSON.
	 */
	public static final int READ_OR_DOWNLOAD = 100;
	public static final int CANCEL_DOWNLOAD = 101;
	public static final int VALIDATE_REGISTRATION = 103;
	public static final int DOWNLOADED = 104;

	private Activity activity;

	public ApplicationMediator() {
		// Built without a view component; getViewComponent returns the activity set later.
		super("ApplicationMediator", null);
	}

	public OverviewPresenter getOverviewPresenter() {
		return this;
	}

	@Override
	public Object getViewComponent() {
		return activity;
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void close() {
		activity = null;
	}

	private BookshelfProxy library() {
		// Proxies are looked up by name on every call rather than cached.
		return (BookshelfProxy) getFacade().retrieveProxy("LIBRARY_PROXY");
	}

	private DownloadProxy downloads() {
		return (DownloadProxy) getFacade().retrieveProxy("DOWNLOAD_PROXY");
	}

	@Override
	public void showRedeemAccess(String bookId, String coverImagePath) {
		library().loadRedeemCover(bookId, coverImagePath);
	}

	@Override
	public void sendEvent(int event, String data) {
		if (event == VALIDATE_REGISTRATION) {
			try {
				// Malformed asset JSON is printed and the event ends without opening anything.
				validateRegistration(new JSONObject(data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		Book book = library().getBookById(data);
		// An id the library proxy does not know ends the event silently.
		if (book == null) {
			return;
		}
		if (event == READ_OR_DOWNLOAD) {
			// Any update status other than -1 first cancels downloads, deletes the package file
			// and resets the book's files, so the download starts from nothing. At -1 the download
			// starts directly.
			if (book.getUpdateStatus() != -1) {
				downloads().cancelBookDownloads(book);
				new File(BookStorage.getInstance().getPackagePath(book.getIsbn())).delete();
				library().resetBookFiles(book.getId());
			}
			downloads().downloadBook(book);
		} else if (event == CANCEL_DOWNLOAD) {
			downloads().cancelBookDownloads(book);
		} else if (event == DOWNLOADED) {
			// The current version becomes oldVersion both in memory and in the database's library
			// record.
			book.setOldVersion(book.getVersion());
			try {
				DataManager.getInstance().updateLibraryField(book.getId(), "oldVersion", new JSONObject().put("oldVersion", book.getVersion()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			library().loadBookFiles(book, "all", true);
			if (book.isEnrichmentSecured()) {
				unpackEnrichments(book);
			}
		}
	}

	/**
	 * A secured book's enrichments on the device (an address such as assets/e2/index.html) come in its package as
	 * zips (assets/e2.zip), which go to the book's folder in the media folder, where the web view opens them.
	 */
	private void unpackEnrichments(Book book) {
		ReaderSettings settings = new ReaderSettings();
		// The package is opened with the book's key after decodeWithKey with the content key;
		// release is called after the loop.
		settings.open(BookStorage.getInstance().getPackagePath(book.getIsbn()),
				ConnectivityHelper.decodeWithKey(book.getEncryptedKey(), AppConstants.CONTENT_KEY));
		for (AssetData asset : book.getEnrichments()) {
			try {
				String[] url = new JSONObject(asset.getJson()).optString("url").split("/");
				// Remote addresses, and addresses with fewer than three parts, are skipped.
				// "assets/e2" splits into two parts, so no zip is copied for it.
				if (!url[0].startsWith("http") && url.length > 2) {
					File zip = new File(BookStorage.getInstance().getDirectory(), book.getIsbn() + "/" + url[0] + "/" + url[1] + ".zip");
					// Creates the book's folder under the storage directory if it is missing.
					// REPLACE_EXISTING lets a new download overwrite the zips copied before.
					zip.getParentFile().mkdirs();
					Files.copy(settings.openStream(url[0] + "/" + url[1] + ".zip"), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (Exception e) {
				// A failure is logged per asset, so one bad enrichment does not stop the others.
				e.printStackTrace();
			}
		}
		settings.release();
	}

	/** A registration-only asset opens once the book's access is active; otherwise access is to be redeemed. */
	private void validateRegistration(JSONObject asset) throws JSONException {
		Book book = library().getCurrentBook();
		// Any access status other than 3 opens the asset. At 3, the dialog is shown, and the code
		// it takes arrives at onCodeEntered.
		if (book.getAccessStatus() != 3) {
			openAsset(asset, book);
		} else {
			new com.tordenex.components.AccessCodeDialog(activity, co.uk.dynamicreader.R.layout.dialog_register_access, this, book.getId());
		}
	}

	@Override
	public void sendEvent(int event, JSONObject obj) {
		try {
			// Needs the "bookId" and "asset" keys; without either, the error is printed and
			// nothing opens. An unknown id gives a null book, which openAsset allows.
			Book book = library().getBookById(obj.getString("bookId"));
			openAsset(obj.getJSONObject("asset"), book);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendBookEvent(int event, String bookId) {
		// Routes through the string overload, so book events follow the same rules.
		sendEvent(event, bookId);
	}

	/**
	 * An enrichment opens its address in the web view, a secured one on the device under the reader's base path (this
	 * device's own when no book is open); a quiz opens the quiz service's page for it.
	 */
	private void openAsset(JSONObject asset, Book book) {
		// Without "url" the quiz page is used: an asset with id "7" opens QUIZ_URL followed by
		// "/7".
		String url = asset.has("url") ? asset.optString("url") : ApiUrls.QUIZ_URL + "/" + asset.optString("id");
		if (book != null && book.isEnrichmentSecured() && !url.startsWith("http")) {
			// Sets a base path when no ReaderPaths instance exists, so the line below has one to
			// read.
			if (ReaderPaths.getInstance() == null) {
				ReaderPaths.setBasePath("http://localhost");
			}
			// A local address becomes base path, storage directory, "/", ISBN, "/", then the
			// address. This is where unpackEnrichments copied the zips.
			url = ReaderPaths.getInstance().getBasePath() + BookStorage.getInstance().getDirectory() + "/" + book.getIsbn() + "/" + url;
		}
		Intent intent = new Intent(activity, WebviewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", asset.optString("title"));
		// The secured flag is false whenever the book is null, and the key and ISBN are added only
		// when there is a book.
		intent.putExtra("isEnrichmentSecured", book != null && book.isEnrichmentSecured());
		if (book != null) {
			intent.putExtra("encryptionKey", book.getEncryptedKey());
			intent.putExtra("isbn", book.getIsbn());
		}
		activity.startActivity(intent);
	}

	@Override
	public void onCodeEntered(String code, boolean redeemable, String sourceTag) {
		// Forwards the code and the source tag to the library proxy's submitCode.
		library().submitCode(code, true, sourceTag);
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "checkNetworkStatusForBookshelfUpdate", "INITIALIZE_EXCEPTION_HANLDER" };
	}

	/** A redeemed code closes the overview; an error is shown on it while it is open. */
	@Override
	public void handleNotification(INotification notification) {
		if (activity == null) {
			return;
		}
		// Only the body "isFromRedeemScreen" closes the overview; any other body on this
		// notification is ignored.
		if (notification.getName().equals("checkNetworkStatusForBookshelfUpdate") && "isFromRedeemScreen".equals(notification.getBody())) {
			activity.finish();
		} else if (notification.getName().equals("INITIALIZE_EXCEPTION_HANLDER")) {
			// The notification's type, which GroupProxy's Reply fills with the service's message,
			// is shown together with the COMMON_ERROR string.
			CustomAlertDialog.getInstance().show(activity, notification.getType(), activity.getString(co.uk.dynamicreader.R.string.COMMON_ERROR));
		}
	}
}
