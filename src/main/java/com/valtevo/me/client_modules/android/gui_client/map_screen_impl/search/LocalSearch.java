/*
 * Geocodes a free-text query inside a box 0.5 degrees on a side, centred on lat and lon, and
 * returns one page of the hits as LocalSearchResult objects. Geocoder failures and rejected
 * arguments give null, while a page with no hits is an empty array.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl.search;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Searches places by name around a point through the platform's geocoder.
 */
public class LocalSearch {

	/** Half the side of the searched box, in degrees. */
	private static final double BOX_HALF_SIDE = 0.25;

	/**
	 * @param count at most this many results
	 * @param start the number of hits to skip
	 * @return the places, or null when the geocoder failed
	 */
	public static LocalSearchResult[] search(Activity activity, float lat, float lon, String query, int count, int start) {
		try {
			// Asks for start + count hits, because the geocoder has no offset; the first start are
			// skipped below.
			List<Address> hits = new Geocoder(activity).getFromLocationName(query, start + count,
					lat - BOX_HALF_SIDE, lon - BOX_HALF_SIDE, lat + BOX_HALF_SIDE, lon + BOX_HALF_SIDE);
			if (hits == null) return null;
			// The page is count long, cut to the hits left after skipping start and never
			// negative. For example, start 10 and count 5 give 2 results from 12 hits and 0 from
			// 8.
			int n = Math.max(0, Math.min(count, hits.size() - start));
			LocalSearchResult[] results = new LocalSearchResult[n];
			for (int i = 0; i < n; i++) {
				results[i] = new LocalSearchResult(hits.get(start + i));
			}
			return results;
		} catch (IOException e) {
			Log.w("Ils", "[LocalSearch] " + e.getMessage());
			return null;
		} catch (IllegalArgumentException e) {
			Log.w("Ils", "[LocalSearch] " + e.getMessage());
			return null;
		}
	}
}
