/*
 * Fetches the user's image on a fresh thread per call, then posts the outcome to observers on the
 * main thread, so observers may touch views. download decides whether a fetch is needed and builds
 * the result. fetch does the copy and is also used by ImageLoadNotifier. report sets the changed
 * flag that Observable requires before it will notify.
 */
package com.taldatra.util;

import android.os.Handler;
import android.os.Looper;

import com.taldatra.model.NamedValue;
import com.tordenex.common.BookStorage;
import com.tordenex.main.api.ApiUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

/**
 * Downloads the user's image from the service into a folder and reports NamedValue(event, path)
 * on the main thread, or NamedValue("failedToLoadFile", url).
 */
public class ImageDownloader extends Observable {

	private static ImageDownloader instance;

	public static ImageDownloader getInstance() {
		if (instance == null) {
			instance = new ImageDownloader();
		}
		return instance;
	}

	/** force is "true" to fetch again when the file is already there. */
	public void download(final String userId, final String directory, final String force, final String event) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(directory, BookStorage.USER_IMAGE_FILE);
				String url = ApiUrls.baseUrl + "/user/" + userId + "/image";
				NamedValue result = new NamedValue(event, file.getAbsolutePath());
				// A file already on disk is reported as it is unless force parses as true. Only
				// "true", in any letter case, does that; null or any other text means false.
				if (!file.exists() || Boolean.parseBoolean(force)) {
					if (!fetch(url, file)) {
						// On failure observers get the address instead of the path.
						result = new NamedValue("failedToLoadFile", url);
					}
				}
				report(result);
			}
		}).start();
	}

	/** Saves an image from its address, or from a file on this device, into the file. */
	static boolean fetch(String url, File file) {
		try {
			File local = new File(url);
			// A local source that is the target file itself counts as already done, because
			// opening the output stream would truncate it before it was read.
			if (local.isFile() && local.getCanonicalPath().equals(file.getCanonicalPath())) {
				return true;
			}
			InputStream in;
			if (local.isFile()) {
				in = new java.io.FileInputStream(local);
			} else {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// Any status other than 200, redirects included, is a failure and leaves the
				// target file untouched.
				if (connection.getResponseCode() != 200) {
					return false;
				}
				in = connection.getInputStream();
			}
			// The target folder is created on demand.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A half-written file is removed so a later exists check in download does not take it
			// as complete.
			file.delete();
			return false;
		}
	}

	private void report(final NamedValue value) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setChanged();
				notifyObservers(value);
			}
		});
	}
}
