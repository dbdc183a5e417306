/*
 * Stand-in for the Google Maps v1 add-on, which can't be had here: moves the centre and zoom of a
 * MapView. Moves happen at once, without animation.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		double size = MapView.worldSize(mapView.getZoomLevel());
		mapView.setCenterWorld(MapView.toWorldX(point.getLongitudeE6()) * size, MapView.toWorldY(point.getLatitudeE6()) * size);
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Takes the highest zoom level at which the spans fit into the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (spanPixels(lonSpanE6, zoom) > mapView.viewWidth()
				|| spanPixels(latSpanE6, zoom) > mapView.viewHeight())) {
			zoom--;
		}
		mapView.setZoom(zoom);
	}

	private static double spanPixels(int spanE6, int zoom) {
		return spanE6 / 360e6 * MapView.worldSize(zoom);
	}

	/** Zooms in one level keeping the map point under pixel (x, y) there. */
	public boolean zoomInFixing(int x, int y) {
		if (mapView.getZoomLevel() >= MapView.MAX_ZOOM) return false;
		double dx = x - mapView.viewWidth() / 2.0;
		double dy = y - mapView.viewHeight() / 2.0;
		double fixedX = mapView.centerX() + dx, fixedY = mapView.centerY() + dy;
		mapView.setZoom(mapView.getZoomLevel() + 1);
		mapView.setCenterWorld(fixedX * 2 - dx, fixedY * 2 - dy);
		return true;
	}

	public void scrollBy(int x, int y) {
		mapView.setCenterWorld(mapView.centerX() + x, mapView.centerY() + y);
	}
}
