/*
 * Caches each Typeface by asset path after its first load, so later requests for the same font
 * file reuse that object instead of reading the asset again.
 */
package com.tordenex.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the app's font files, loaded once each.
 */
public class FontUtils {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface getTypeface(Context context, String assetPath) {
		Typeface typeface = cache.get(assetPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			cache.put(assetPath, typeface);
		}
		return typeface;
	}
}
