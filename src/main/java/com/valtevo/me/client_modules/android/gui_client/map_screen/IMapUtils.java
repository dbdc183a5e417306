package com.valtevo.me.client_modules.android.gui_client.map_screen;

/**
 * Utility methods for building map links and static map image URLs.
 */
public interface IMapUtils {
	
	/**
	 * Determines the number of digits to round to. 
	 */
	public static final int DIGITS_OF_GPS_ACCURACY = 12;

	/**
	 * Builds the static map image URL for a given lat/lon position.
	 * @param lat
	 * @param lon
	 * @param width
	 * @param height
	 */
	abstract String buildStaticMapsImageUrl(double lat, double lon, int width, int height);
	
	/**
	 * Counterpart to buildStaticMapsImageUrl: returns a link string for the position, with name
	 * passed alongside the coordinates.
	 */
	String buildMapLink(double lat, double lon, String name);
	

}
