/*
 * Loads font files from the app's assets and caches them in a static map by asset path, so each
 * font is built at most once per process.
 */
package com.dornevel.moneyrush.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class TypefaceStorage {
	
	private static final String TAG = TypefaceStorage.class.toString();

	private static HashMap<String, Typeface> typefaceHashMap = new HashMap<>();
	
	public static Typeface getCustomTypeface(Context context, String name) {
		
		// A null name skips both the map and the asset lookup.
		if (name == null) {
			return null;
		}
		
		if (!typefaceHashMap.containsKey(name)) {
			Typeface tf = null;
			try {
				tf = Typeface.createFromAsset(context.getAssets(), name);
			} catch (Exception ex) {
				Log.e(TAG, "Could not get typeface: " + ex.getMessage());
			}

			// A font that fails to load is not cached, so the next call tries again; meanwhile get
			// returns null.
			if (tf != null) {
				typefaceHashMap.put(name, tf);
			}
		}
		return typefaceHashMap.get(name);
	}
	
}
