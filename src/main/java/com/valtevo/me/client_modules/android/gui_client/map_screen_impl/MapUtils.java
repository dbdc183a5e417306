/*
 * Builds map URLs as strings: a shareable Google Maps link to a labelled point, and a static map
 * image URL centered on a point with a red marker. Both take latitude and longitude in degrees and
 * write them without locale-specific separators.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapUtils;
import com.valtevo.me.client_modules.android.social_location.ils.IlsApp;
import com.valtevo.me.client_modules.android.social_location.ils.IlsUtilities;
import com.valtevo.me.client_modules.shared.gui.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Implementation specific util functions, like building map links/urls.
 * 
 */
public class MapUtils implements IMapUtils {

	private static final String URL_GOOGLE_MAPS_SPOT_PREFIX = "http://maps.google.com/maps/?q=";

	/**
	 * Produces the form prefix + lat,+lon+(name), with each number string cut to
	 * DIGITS_OF_GPS_ACCURACY characters.
	 */
	public String buildMapLink(double lat, double lon, String optionalName) {
		// Numbers are formatted without locale separators and length-limited to
		// DIGITS_OF_GPS_ACCURACY characters.
		final String latVal = IlsUtilities.limitStringLength("" + Utilities.getDelocalizedNumberString(lat), DIGITS_OF_GPS_ACCURACY);
		final String lonVal = IlsUtilities.limitStringLength("" + Utilities.getDelocalizedNumberString(lon), DIGITS_OF_GPS_ACCURACY);

		String name;
		// A null or empty name falls back to the localized here_colon string. The one-argument
		// URLEncoder.encode turns spaces into '+'.
		if (optionalName == null || optionalName.length() < 1) {
			name = URLEncoder.encode(ResourceTranslator.getString(IlsApp.getAppContext(), "here_colon"));
		}
		else {
			name = URLEncoder.encode(optionalName);
		}

		final StringBuffer resp = new StringBuffer(URL_GOOGLE_MAPS_SPOT_PREFIX);
		resp.append(latVal).append(",+");
		resp.append(lonVal).append("+(");
		resp.append(name).append(")");
		return resp.toString().replaceAll(" ", "+");
	}

	private static final String URL_GOOGLE_MAPS_STATIC_PREFIX = "http://maps.googleapis.com/maps/api/staticmap?";

	private static final int GOOGLE_MAPS_STATIC_ZOOM_LEVEL = 15;

	/**
	 * Uses a fixed zoom of 15 and a size of width by height pixels. The center value is left
	 * unencoded, while the markers value color:red|lat,lon is percent-encoded, so '|' becomes %7C
	 * and ',' becomes %2C. Returns null if UTF-8 is reported unsupported.
	 */
	public String buildStaticMapsImageUrl(double lat, double lon, int width, int height) {

		StringBuilder sb = new StringBuilder(URL_GOOGLE_MAPS_STATIC_PREFIX);

		String posString = coordToString(lat, lon);
		try {
			sb.append("center=").append(posString);
			sb.append("&zoom=").append(GOOGLE_MAPS_STATIC_ZOOM_LEVEL);
			sb.append("&size=").append(getSizeString(width, height));
			sb.append("&markers=").append(URLEncoder.encode("color:red|", "UTF-8"));
			sb.append(URLEncoder.encode(posString, "UTF-8"));
			sb.append("&sensor=true");
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * For example, 320 and 240 give 320x240.
	 */
	private String getSizeString(int width, int height) {
		return width + "x" + height;
	}

	/**
	 * Returns a simple comma-separated representation of a coordinate position
	 */
	private String coordToString(double lat, double lon) {
		// Locale.US keeps the decimal point a dot; %f never writes E notation, e.g. for 1.0E-4.
		return String.format(Locale.US, "%f,%f", lat, lon);
	}
}
