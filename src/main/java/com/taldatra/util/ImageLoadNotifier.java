/*
 * Does the same as ImageDownloader.download but for any address and file name, and it always
 * fetches, with no check for an existing file. A new thread copies the image through
 * ImageDownloader.fetch, then the result is posted to the main thread so observers can update
 * views.
 */
package com.taldatra.util;

import android.os.Handler;
import android.os.Looper;

import com.taldatra.model.NamedValue;

import java.io.File;
import java.util.Observable;

/**
 * Downloads images (book covers) into a folder and tells its observers NamedValue(event, path),
 * or NamedValue("failedToLoadFile", url), on the main thread.
 */
public class ImageLoadNotifier extends Observable {

	private static ImageLoadNotifier instance;

	public static ImageLoadNotifier getInstance() {
		if (instance == null) {
			instance = new ImageLoadNotifier();
		}
		return instance;
	}

	public void notifyLoaded(final String url, final String directory, final String fileName, final String event) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(directory, fileName);
				// Failure reports the address, so observers can tell which download failed.
				final NamedValue value = ImageDownloader.fetch(url, file)
						? new NamedValue(event, file.getAbsolutePath()) : new NamedValue("failedToLoadFile", url);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						setChanged();
						notifyObservers(value);
					}
				});
			}
		}).start();
	}
}
