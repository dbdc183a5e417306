/*
 * Keeps decoded bitmaps in memory keyed by URL, capped at forty entries. A put that finds the map
 * full first drops ten entries and then stores the new one, so the map never holds more than
 * forty.
 */
package com.valtevo.me.client_modules.android.social_location.ils.images;

import android.graphics.Bitmap;

import com.valtevo.me.client_modules.android.tools.AqLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DumpBitmapCache implements IPictureCache {

	private Map<String, Bitmap> bitmapCache;
	private static final int MAX_SIZE = 40;
	private static final int CLEANUP_COUNT = 10;

	public DumpBitmapCache () {
		bitmapCache = new HashMap<String, Bitmap>();
	}

	@Override
	public boolean isCached(String url) {
		// A key mapped to null counts as not cached.
		return bitmapCache.containsKey(url) && bitmapCache.get(url) != null;
	}

	@Override
	public Bitmap get(String url) {
		return bitmapCache.get(url);
	}

	@Override
	public void put(String url, Bitmap toCache) {
		if ( bitmapCache.size() >= MAX_SIZE ) {
			removeSomeItems();
		}
		bitmapCache.put(url, toCache);
	}

	private void removeSomeItems () {
		int oldSize = bitmapCache.size();
		Set<String> keys = bitmapCache.keySet();
		int count = 0;
		ArrayList<String> subSet = new ArrayList<String>();
		// The ten keys dropped are whichever the HashMap iteration yields first, not the oldest or
		// least used. They are copied to a list before removal because removing from the map while
		// iterating its key set would throw ConcurrentModificationException.
		for ( String aKey : keys ) {
			subSet.add(aKey);
			count++;
			if (count >= CLEANUP_COUNT) {
				break;
			}
		}

		for ( String aKey : subSet ) {
			bitmapCache.remove(aKey);
		}

		AqLog.d(this, "Cleaning up cache, old size: " + oldSize + ", new size: " + bitmapCache.size());
	}

}
