/*
 * Serves the app's IGeoCoder through the platform Geocoder and wraps each result in an
 * AndroidAddress. Reverse lookups ask for at most three matches and prefer one that has a
 * locality. Forward lookups send a free-text query, or one built from a template address, and
 * return up to MAX_RESULTS candidates. isAvailable only checks by reflection whether the maps
 * library class can be loaded.
 */
package com.valtevo.me.client_modules.android.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IGeoCoder;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class will provide access to Android's GeoCoding Apis to be integrated
 * into the app's GeoCode API
 */
public class AndroidGeoCoder implements IGeoCoder {

	private static final int MAX_RESULTS = 15;
	/**
	 * Returned for every coordinate that loadAddressToCoord rejects: the same instance each time,
	 * holding an empty default-locale Address at a default Coord.
	 */
	private AndroidAddress notFoundAddress;
	private Geocoder geocoder;

	public AndroidGeoCoder(final Context context) {
		this.notFoundAddress = new AndroidAddress(new Coord(), new Address(Locale
				.getDefault()));
		this.geocoder = new Geocoder(context);
	}

	@Override
	public IAddress loadAddressToCoord(final Coord coord) throws IOException {
		// A zero on either axis counts as no position, and the Geocoder is not called.
		if (coord.getX() != 0 && coord.getY() != 0) {

			Address ret = null;
			List<Address> response;
			response = geocoder.getFromLocation(coord.getLat(), coord.getLon(),
					3);
			// Takes the first result that has a locality. If none has one, ret is left on the last
			// result, so [A, B] both without a locality yields B. An empty list leaves ret null,
			// and an empty Address is wrapped instead.
			Iterator<Address> i = response.iterator();
			while (i.hasNext()) {
				ret = i.next();
				if (ret.getLocality() != null) {
					Log.d("Ils", "[AndroidAddressFetcher] fetched a new position :) :+ "
							+ ret.getLocality());
					break;
				}
			}
			return new AndroidAddress(coord, ret == null ? new Address(Locale
					.getDefault()) : ret);
		} else {
			Log
					.d("Ils", "[AndroidGeoCoder] no valid position, fetching aborted.");
		}
		return notFoundAddress;
	}

	@Override
	public IAddress[] loadCoordCandidatesToFreeQuery(final String queryString)
			throws IOException {

		return loadCoordCandidatesToFreeQuery(queryString, MAX_RESULTS);
	}

	private IAddress[] loadCoordCandidatesToFreeQuery(final String queryString,
			final int resultCount)
			throws IOException {
		List<Address> results = geocoder.getFromLocationName(queryString,
				resultCount);
		// Each candidate takes its Coord from its own latitude and longitude. An empty result list
		// gives an empty array.
		AndroidAddress[] ret = new AndroidAddress[results.size()];
		Iterator<Address> it = results.iterator();
		for (int i = 0; i < ret.length && it.hasNext(); i++) {
			Address currentAdd = it.next();
			ret[i] = new AndroidAddress(currentAdd);
		}
		return ret;
	}

	@Override
	public IAddress loadCoordToAddress(final IAddress templateAddress)
			throws IOException {

		IAddress[] candidates = loadCoordCandidatesToAddress(templateAddress, 1);
		// Asks for a single candidate and returns null when the Geocoder finds none.
		return candidates != null && candidates.length > 0 ? candidates[0] : null;
	}

	@Override
	public IAddress[] loadCoordCandidatesToAddress(
			final IAddress templateAddress) throws IOException {
		return loadCoordCandidatesToAddress(templateAddress, MAX_RESULTS);
	}

	public IAddress[] loadCoordCandidatesToAddress(
			final IAddress templateAddress,
			final int resultCount) throws IOException {
		// Builds a comma-separated query from zip code, city and address line, in that order,
		// skipping null or empty parts. For example, "10115", null, "Main St 1" gives "10115,Main
		// St 1".
		StringBuilder queryString = new StringBuilder();
		append(queryString, templateAddress.getZipCode());
		append(queryString, templateAddress.getCityName());
		append(queryString, templateAddress.getAddressLine());

		return loadCoordCandidatesToFreeQuery(queryString.toString(), resultCount);
	}

	private void append(final StringBuilder queryString, final String tmp) {
		if (!nullOrEmpty(tmp)) {
			if (queryString.length() > 0) {
				queryString.append(',');
			}
			queryString.append(tmp);
		}
	}

	private boolean nullOrEmpty(final String s) {
		return s == null || s.equals("");
	}

	public static boolean isAvailable(final Context context) {
		boolean android_api_available = false;
		try {
			Class.forName("com.google.android.maps.MapActivity");
			android_api_available = true;
		} catch (ClassNotFoundException e) {
			// maps library not present
		}
		return android_api_available;
	}
}
