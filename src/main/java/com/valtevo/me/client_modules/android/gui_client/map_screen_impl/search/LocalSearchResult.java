/*
 * Copies a geocoder Address into a TitledAddress, titled by the feature name and placed at its
 * latitude and longitude with altitude 0.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl.search;

import android.location.Address;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddress;
import com.valtevo.trax.shared.shape.Coord;

/**
 * A place found by LocalSearch: its name as title, its address and position.
 */
public class LocalSearchResult extends TitledAddress {

	public LocalSearchResult(Address place) {
		super(place.getFeatureName());
		// Only the first address line is kept; Address returns null when it has none.
		setAddressLine(place.getAddressLine(0));
		setCityName(place.getLocality());
		setZipCode(place.getPostalCode());
		setAdminArea(place.getAdminArea());
		setCountryCode(place.getCountryCode());
		setCountryString(place.getCountryName());
		setPosition(new Coord(place.getLatitude(), place.getLongitude(), 0f));
	}
}
