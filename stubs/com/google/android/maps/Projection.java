/*
 * Stand-in for the Google Maps v1 add-on, which can't be had here: converts map points to screen
 * pixels and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
