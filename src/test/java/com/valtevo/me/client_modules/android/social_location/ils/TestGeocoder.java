/*
 * A Robolectric shadow that stands in for the platform Geocoder in tests that list it under
 * @Config(shadows = ...). Tests fill the static reverse list and the byName and places maps before
 * starting the app, and each shadowed lookup answers from them. The @Resetter empties all three
 * between tests, so answers seeded for one test never reach the next.
 */
package com.valtevo.me.client_modules.android.social_location.ils;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Gives the platform geocoder's answers in tests: reverse lookups and both by-name lookups. */
@Implements(Geocoder.class)
public class TestGeocoder {
	/** Answer of every reverse lookup. */
	public static List<Address> reverse = new ArrayList<Address>();
	/** Answers of the plain by-name lookup, by query. */
	public static Map<String, List<Address>> byName = new HashMap<String, List<Address>>();
	/** Answers of the by-name lookup within a box, by query. */
	public static Map<String, List<Address>> places = new HashMap<String, List<Address>>();

	/**
	 * Postal code, country code and country name are fixed, so between tests only the feature
	 * name, first address line, locality and coordinates vary; feature may be null, as
	 * SavedPlacesJobTest and MapScreenTest pass it.
	 */
	public static Address address(String feature, String line, String city, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setFeatureName(feature);
		a.setAddressLine(0, line);
		a.setLocality(city);
		a.setPostalCode("80331");
		a.setCountryCode("DE");
		a.setCountryName("Germany");
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	/**
	 * Assigns fresh collections rather than clearing them, so the entries added in one test's
	 * setUp are gone before the next test seeds its own.
	 */
	@Resetter
	public static void reset() {
		reverse = new ArrayList<Address>();
		byName = new HashMap<String, List<Address>>();
		places = new HashMap<String, List<Address>>();
	}

	/**
	 * Reports a geocoder as present, so code that checks availability goes on to call the lookups
	 * below.
	 */
	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int max) {
		// Every reverse lookup gets a copy of the same list whatever the coordinates and max, so a
		// caller changing its result leaves the shared answer intact.
		return new ArrayList<Address>(reverse);
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		return first(byName.get(name), max);
	}

	/**
	 * Trims to the first max entries, e.g. three stored answers with max 1 give one; an unknown
	 * query finds null and yields an empty list, never null.
	 */
	private static List<Address> first(List<Address> found, int max) {
		return found == null ? new ArrayList<Address>() : new ArrayList<Address>(found.subList(0, Math.min(max, found.size())));
	}

	/**
	 * The box corners are ignored: the answer depends only on the query string, looked up in
	 * places.
	 */
	@Implementation
	protected List<Address> getFromLocationName(String name, int max, double lowLat, double lowLon, double upLat, double upLon) {
		return first(places.get(name), max);
	}
}
