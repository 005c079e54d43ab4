/*
 * Wraps one Volley ImageLoader over a shared 64-entry LruCache. The overridden get first decodes a
 * local file into the cache under the same key the loader itself will look up. super.get then
 * finds that bitmap and never sends a request for a path on disk. Network addresses pass straight
 * through to Volley, and getCacheKey lets other code find or replace a path's entry at its natural
 * size.
 */
package com.taldatra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;

/**
 * One Volley image loader with a memory cache. Local file paths are decoded from disk into the
 * cache, so the loader serves them like downloaded images.
 */
public class ImageLoaderHelper {

	/**
	 * sizeOf is not overridden, so the cache counts entries: 64 bitmaps are kept whatever their
	 * size.
	 */
	public static final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(64);
	private static ImageLoaderHelper instance;
	private final ImageLoader imageLoader;

	private ImageLoaderHelper(Context context) {
		imageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String key) {
				return imageCache.get(key);
			}

			@Override
			public void putBitmap(String key, Bitmap bitmap) {
				imageCache.put(key, bitmap);
			}
		}) {
			@Override
			public ImageContainer get(String url, ImageListener listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
				// The key is built the way Volley builds its own cache key. For width 0, height 0,
				// a scale type with ordinal 7 and "/a.png" it is "#W0#H0#S7/a.png".
				String key = "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
				if (url != null && new File(url).isFile() && imageCache.get(key) == null) {
					// The file is decoded at full size whatever the requested bounds. A file that
					// is not an image decodes to null and is left to Volley.
					Bitmap bitmap = BitmapFactory.decodeFile(url);
					if (bitmap != null) {
						imageCache.put(key, bitmap);
					}
				}
				return super.get(url, listener, maxWidth, maxHeight, scaleType);
			}
		};
	}

	public static ImageLoaderHelper getInstance(Context context) {
		if (instance == null) {
			// Holding the application context keeps the request queue from holding on to an
			// activity.
			instance = new ImageLoaderHelper(context.getApplicationContext());
		}
		return instance;
	}

	/** Null until getInstance(Context) has run. */
	public static ImageLoaderHelper getInstance() {
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/** The cache key under which the loader looks up a path requested at its natural size. */
	public static String getCacheKey(String path) {
		// Volley's two-argument get asks for 0 by 0 with CENTER_INSIDE, so this key matches
		// entries made that way.
		return "#W0#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + path;
	}

	public void clearCache() {
		imageCache.evictAll();
	}

	/** Shows the default image while loading, the bitmap when it arrives and the error image on failure. */
	public ImageLoader.ImageListener getImageListener(final ImageView view, final int defaultImage, final int errorImage, String bookId) {
		return ImageLoader.getImageListener(view, defaultImage, errorImage);
	}
}
