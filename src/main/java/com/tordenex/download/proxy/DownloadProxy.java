/*
 * Runs one background Transfer thread per book, keyed by book id in transfers. Each thread streams
 * the package into a ".part" file beside its ISBN path and renames it when it completes. Progress
 * and the final status are posted to the main thread and applied to the Book only if the transfer
 * was not stopped. A pause keeps the partial file, so a later downloadBook resumes it with an HTTP
 * Range request, while a cancel or removeDownloadQueue discards it. Books with the same ISBN share
 * one package and one part file.
 */
package com.tordenex.download.proxy;

import android.os.Handler;
import android.os.Looper;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.common.BookStorage;
import com.tordenex.main.DataManager;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.core.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Downloads books' packages from the service into BookStorage.getPackagePath(isbn) and keeps the
 * book's download status and progress (0 not downloaded, 2 queued or paused, 3 downloading, 1 done),
 * which the book reports to its observers as downloadStatusChanged.
 */
public class DownloadProxy extends Proxy implements IProxy {

	private final HashMap<String, Transfer> transfers = new HashMap<String, Transfer>();
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	public DownloadProxy(String name) {
		super(name);
	}

	private Book findBook(String bookId) {
		BookshelfProxy library = (BookshelfProxy) ServiceLocator.getInstance().retrieveProxy("LIBRARY_PROXY");
		return library == null ? null : library.getBookById(bookId);
	}

	/** Starts downloading the book's package, or carries on from where a pause left it. */
	public void downloadBook(Book book) {
		// Only the check and the put run under the lock; a book that is not downloadable or
		// already has a transfer is ignored.
		Transfer transfer = new Transfer(book);
		synchronized (transfers) {
			if (!book.isDownloadable() || transfers.containsKey(book.getId())) {
				return;
			}
			transfers.put(book.getId(), transfer);
		}
		// The row is recorded and the book marked queued (2) before the thread starts, so
		// observers see 2 before any progress at 3.
		DataManager.getInstance().insertDownload(book.getId(), book.getIsbn());
		book.setDownloadStatus(2);
		transfer.start();
	}

	public void setDownloadable(String bookId, boolean downloadable) {
		Book book = findBook(bookId);
		if (book != null) {
			book.setDownloadable(downloadable);
		}
	}

	/** Stops the book's download and forgets it. */
	public void removeDownloadQueue(String bookId) {
		// Removing before stopping means the thread's final check finds no entry, so it deletes
		// the part file.
		Transfer transfer = transfers.remove(bookId);
		if (transfer != null) {
			transfer.stop(true);
		}
		DataManager.getInstance().deleteDownload(bookId);
	}

	/** Stops the downloads of that ISBN, keeping what has arrived. */
	public void pauseDownload(String isbn) {
		// Loops over a copy because entries are removed during the loop; stop(false) keeps the
		// part file for a resume.
		for (Transfer transfer : new ArrayList<Transfer>(transfers.values())) {
			if (transfer.book.getIsbn().equals(isbn)) {
				transfers.remove(transfer.book.getId());
				transfer.stop(false);
				// Status 2 is what resumeDownload looks for.
				transfer.book.setDownloadStatus(2);
			}
		}
	}

	/** Carries on with the paused downloads of that ISBN. */
	public void resumeDownload(String isbn) {
		BookshelfProxy library = (BookshelfProxy) ServiceLocator.getInstance().retrieveProxy("LIBRARY_PROXY");
		for (Book book : library.getBooks()) {
			// Only books left at 2 are restarted; downloadBook skips any that already have a
			// transfer.
			if (book.getIsbn().equals(isbn) && book.getDownloadStatus() == 2) {
				downloadBook(book);
			}
		}
	}

	/** true fetches the book's package again; false stops its download. */
	public void setDownloadFlag(String bookId, boolean flag) {
		Book book = findBook(bookId);
		if (book == null) {
			return;
		}
		if (flag) {
			downloadBook(book);
		} else {
			removeDownloadQueue(bookId);
		}
	}

	/** The package no longer holds the book's spines: it is dropped, to be downloaded again. */
	public boolean applySpineChanges(Book book) {
		File file = new File(BookStorage.getInstance().getPackagePath(book.getIsbn()));
		// Returns false when there is no complete package, for example one that was never
		// downloaded or is still a ".part" file.
		if (!file.exists()) {
			return false;
		}
		file.delete();
		DataManager.getInstance().updateDownloadStatus(0, book.getId());
		book.setDownloadStatus(0);
		return true;
	}

	/** Fetches again the package of a book that was downloaded and has lost it. */
	public void refreshDownloads(Book book) {
		// Only a book marked done (1) whose file is gone is fetched again, and its status is reset
		// to 0 first.
		if (book.getDownloadStatus() == 1 && !new File(BookStorage.getInstance().getPackagePath(book.getIsbn())).exists()) {
			book.setDownloadStatus(0);
			downloadBook(book);
		}
	}

	/** Stops the book's download and drops what has arrived. */
	public void cancelBookDownloads(Book book) {
		Transfer transfer = transfers.remove(book.getId());
		if (transfer != null) {
			transfer.stop(true);
		}
		// Deletes the part file here too, since without a running transfer no thread reaches its
		// own discard step.
		new File(BookStorage.getInstance().getPackagePath(book.getIsbn()) + ".part").delete();
		DataManager.getInstance().updateDownloadStatus(0, book.getId());
		book.setDownloadProgress(0);
		book.setDownloadStatus(0);
	}

	/** Forgets the downloads of the user who logged out. */
	public void reset() {
		// Stops without discarding; each thread then sees stopped and posts no final status.
		for (Transfer transfer : transfers.values()) {
			transfer.stop(false);
		}
		transfers.clear();
	}

	/**
	 * Each Transfer runs once. Its monitor guards stopped together with each file write, so once
	 * stop returns no further bytes are written.
	 */
	private class Transfer extends Thread {
		final Book book;
		private volatile boolean stopped = false;
		private volatile boolean discard = false;

		Transfer(Book book) {
			this.book = book;
		}

		/**
		 * Synchronized so stop waits for a write in progress, and any later write sees stopped.
		 */
		synchronized void stop(boolean discardPart) {
			discard = discardPart;
			stopped = true;
		}

		@Override
		public void run() {
			File target = new File(BookStorage.getInstance().getPackagePath(book.getIsbn()));
			File part = new File(target.getPath() + ".part");
			target.getParentFile().mkdirs();
			boolean done = false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(book.getDownloadUrl()).openConnection();
				// Resumes from the part file's length: with 1000 bytes held it asks for
				// "bytes=1000-".
				long have = part.length();
				connection.setRequestProperty("Range", "bytes=" + have + "-");
				int code = connection.getResponseCode();
				// A 200 means the server sent the whole file, so counting restarts at 0 and the
				// part file is overwritten, since append is used only when have > 0.
				if (code == 200) {
					have = 0;
				} else if (code != 206) {
					throw new java.io.IOException("HTTP " + code);
				}
				// 1000 bytes held plus 9000 still to come gives a total of 10000.
				long total = have + connection.getContentLength();
				InputStream in = connection.getInputStream();
				FileOutputStream out = null;
				synchronized (this) {
					// Once stopped, a transfer no longer touches the file, which a resumed transfer may be writing.
					if (!stopped) {
						out = new FileOutputStream(part, have > 0);
					}
				}
				byte[] buffer = new byte[4096];
				int lastProgress = -1;
				// The loop never runs when out is null, that is, when stop came before the file
				// was opened.
				for (int n; out != null && (n = in.read(buffer)) > 0;) {
					synchronized (this) {
						if (stopped) {
							break;
						}
						out.write(buffer, 0, n);
					}
					have += n;
					// 5000 of 10000 gives 50; a post is made only when the whole percent changes.
					int progress = total > 0 ? (int) (have * 100 / total) : 0;
					if (progress != lastProgress) {
						lastProgress = progress;
						post(3, progress);
					}
				}
				if (out != null) {
					out.close();
				}
				in.close();
				// Done only if the transfer was not stopped and the part file was renamed to the
				// package path.
				done = !stopped && part.renameTo(target);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Locks transfers like the check in downloadBook, so a transfer newly registered for
			// the book keeps the part file.
			synchronized (transfers) {
				// A cancelled transfer drops what arrived, unless a new transfer of the book has begun with the file.
				if (discard && !transfers.containsKey(book.getId())) {
					part.delete();
				}
			}
			final boolean finished = done;
			// A stopped transfer posts nothing, since the code that stopped it has already set the
			// status.
			if (!stopped) {
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because stop may come between posting
						// and running.
						if (stopped) {
							return;
						}
						// Removing the entry lets the book be downloaded again; a failed transfer
						// resets the book to 0.
						transfers.remove(book.getId());
						if (finished) {
							DataManager.getInstance().updateDownloadStatus(1, book.getId());
							book.setDownloadProgress(100);
						}
						book.setDownloadStatus(finished ? 1 : 0);
					}
				});
			}
		}

		private void post(final int status, final int progress) {
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					if (!stopped) {
						book.setDownloadProgress(progress);
						// The status is set only when it changes, so the switch to 3 is applied
						// once rather than with every progress step.
						if (book.getDownloadStatus() != status) {
							book.setDownloadStatus(status);
						}
					}
				}
			});
		}
	}
}
