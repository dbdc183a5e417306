package com.valtevo.me.client_modules.android.gui_client;

import android.view.KeyEvent;

/**
 * Central location for pixel-defined settings
 */
public class GuiSettings {
	
	public final static byte DEFAULT_POSITIONING_PROFILE = 1;
	
	/**
	 * The arrays are indexed by positioning profile and both must have the same length. Profile 0
	 * uses maximal values for distance and interval. Profile 1 gives 50000 and 5 h, profile 2
	 * gives 500 and 1 min, and profile 3 gives 25 and 5 s.
	 */
	public final static float[] GPS_PROFILES_MIN_DISTANCES = new float[]{Float.MAX_VALUE, 50000f, 500f, 25f};
	public final static long[] GPS_PROFILES_MIN_INTERVALS = new long[]{Long.MAX_VALUE, 5l * 60l * 60l * 1000l, 1l * 60l * 1000l, 5l * 1000l};

	static {
		// This runs before the field initializers below, which then assign the same 1x values
		// again. If a base value changes, both places must change together.
		setSizeMultiplicator(1f);
	}

	/**
	 * Set the scaling factor for all size values. This influences e.g. the
	 * space used for drawing the shadows in the GUI
	 * 
	 * @param multiplicator float to use as multiplicator for all size values
	 */
	public static void setSizeMultiplicator(final float multiplicator) {
		// Every scaled value must be recomputed here, or it keeps its 1x value after scaling. With
		// 1.5, CLICK_TOLERANCE becomes 30 and MAP_DRAGDROP_YOFFSET becomes 52, because the cast
		// truncates 52.5.
		SIZE_MULTIPLICATOR = multiplicator;
		CLICK_TOLERANCE = SIZE_MULTIPLICATOR * 20f;
		MAP_MAX_HIT_DISTANCE = SIZE_MULTIPLICATOR * 50f;
		MAP_SNAP_BACK_MAX_DISTANCE = SIZE_MULTIPLICATOR * 40f;
		MAP_DRAGDROP_YOFFSET = (int) (SIZE_MULTIPLICATOR * 35f);
		MAP_SCROLL_RIM_WIDTH = (int) (SIZE_MULTIPLICATOR * 50);
		MAP_MAX_RIM_SCROLL_SPEED = SIZE_MULTIPLICATOR * 30f;
		MIN_FLING_SPEED = SIZE_MULTIPLICATOR * 50.;
		FADING_EDGE_TRANSIENT_DISTANCE = SIZE_MULTIPLICATOR * 50f;
		SCROLL_RIM_WIDTH = SIZE_MULTIPLICATOR * 60f;
		SCROLL_RIM_MAX_SPEED = (int) (SIZE_MULTIPLICATOR * 20f);
	}

	/**
	 * @param dip int containing a density-independent pixel value
	 * @return int multiplied with the density factor
	 */
	public static int getDDP(final int dip) {
		// Adding 0.5 before the cast rounds non-negative results to the nearest integer. For
		// example, 3 dip at 1.5 gives 4.5 + 0.5 = 5, and 10 dip gives 15.
		return (int) (dip * SIZE_MULTIPLICATOR + 0.5);
	}

	/**
	 * the actual value to use for the size conversion
	 */
	public static float SIZE_MULTIPLICATOR = 1f;

	/**
	 * Maximum distance between Y-TouchMotionDown and Y-TouchMotionUp in pixels
	 * for a click
	 */
	public static float CLICK_TOLERANCE = SIZE_MULTIPLICATOR * 20f;

	/**
	 * the distance between motion and blob that has to be maximal
	 */
	public static float MAP_MAX_HIT_DISTANCE = SIZE_MULTIPLICATOR * 50f;

	/**
	 * The distance that an element will snap back to its original position
	 * after dragging and dropping
	 */
	public static float MAP_SNAP_BACK_MAX_DISTANCE = SIZE_MULTIPLICATOR * 40f;

	/**
	 * visual offset of blobs, so that the finger can be placed on the map
	 * without moving it manually to the side
	 */
	public static int MAP_DRAGDROP_YOFFSET = (int) (SIZE_MULTIPLICATOR * 35f);

	/**
	 * the width of the scroll rim
	 */
	public static int MAP_SCROLL_RIM_WIDTH = (int) (SIZE_MULTIPLICATOR * 50);

	/**
	 * the max number of scrolled pixels in the maps view per redraw
	 */
	public static float MAP_MAX_RIM_SCROLL_SPEED = SIZE_MULTIPLICATOR * 30f;
	
	/**
	 * the minimum speed for a fling gesture to be recognized as such
	 */
	public static double MIN_FLING_SPEED = SIZE_MULTIPLICATOR * 50.;

	/**
	 * The width of the transient region for the fading edge (in pixels),
	 * in which a detached object does not scroll the map.
	 */
	public static float FADING_EDGE_TRANSIENT_DISTANCE = SIZE_MULTIPLICATOR * 50f;

	/**
	 * The width of the scroll rim for scrolling.
	 */
	public static float SCROLL_RIM_WIDTH = SIZE_MULTIPLICATOR * 60f;

	/**
	 * the max number of scrolled pixels per redraw
	 */
	public static int SCROLL_RIM_MAX_SPEED = (int) (SIZE_MULTIPLICATOR * 20f);

	/**
	 * threshold of trackball movement for scrolling
	 */
	public static final float TRACKBALL_SCROLL_THRESHOLD = 0.4f;

	/**
	 * max comment lines to display in previews
	 */
	public static final int COMMENT_PREVIEW_MAX_LINES = 3;

	/**
	 * max number of comments to load initially
	 */
	public static final int MAX_COMMENTS = 3;

	/**
	 * amount of recent searches stored
	 */
	public static final int MAX_RECENT_SEARCH_TERMS = 50;
	
	public static final int MAX_TIME_TO_CLICK = 300;
	public static final int MAX_MOVEMENT_TO_CLICK = 18;
	
	public static final int MAP_LONG_CLICK_TIME = 400;
	public static final int MAIN_DECK_LONG_CLICK_TIME = 350;
	
	public static final int LONG_CLICK_VIBRATION_MILLIS = 50;
	public static final int RESIZE_TOLERANCE = 5;
	
	public static final long FLING_DURATION = 1000000000;
	public static final long CURSOR_TIME = 200000000;
	public static final long SNAP_TIME = 500000000;
	
	public static final int HIDDEN_KEY_CODE = KeyEvent.KEYCODE_VOLUME_DOWN;
}
