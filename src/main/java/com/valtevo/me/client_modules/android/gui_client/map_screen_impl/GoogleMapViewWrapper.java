/*
 * Adapts the Google Maps MapView to the app's IMapView interface. At each call it converts between
 * the app's Coord, which holds degrees as doubles, and GeoPoint, which holds microdegrees as ints.
 * The constructor sets up the view, and callers then use getView to place it. They move the camera
 * with the two animateTo variants and map between screen pixels and coordinates through the view's
 * current projection. Most instance methods read the single mapView field, which cleanUp sets to
 * null, so cleanUp must be the last call. Navigation goes to an external maps page through an
 * ACTION_VIEW intent built from the latest known location.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.social_location.ils.IlsModuleManager;
import com.valtevo.trax.shared.shape.Coord;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Locale;

public class GoogleMapViewWrapper implements IMapView {

	public static final String MAP_API_KEY = "YOUR_MAPS_API_KEY";

	private MapView mapView;

	/**
	 * Turns on clicks and the built-in zoom controls, and starts in plain map mode with satellite,
	 * traffic and street view off.
	 */
	public GoogleMapViewWrapper(Activity activity) {
		mapView = new MapView(activity, MAP_API_KEY);
		mapView.setClickable(true);
		mapView.displayZoomControls(true);
		mapView.setEnabled(true);
		mapView.setFocusable(true);
		mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_OVER);
		mapView.setSatellite(false);
		mapView.setTraffic(false);
		mapView.setStreetView(false);
		mapView.setBuiltInZoomControls(true);
	}

	public View getView() {
		return mapView;
	}

	/**
	 * Centers on the midpoint of the two corners and zooms so the span covers their distance plus
	 * a 30% margin. For example, latitudes 48.0 and 48.2 give center 48100000 and a latitude span
	 * of 200000 * 1.3 = 260000 microdegrees. Adding two E6 values stays within int range, since
	 * each is at most 180000000 in magnitude.
	 */
	public void animateTo(Coord upperLeft, Coord lowerRight) {
		GeoPoint ulGeoPoint = coord2GeoPoint(upperLeft);
		GeoPoint lrGeoPoint = coord2GeoPoint(lowerRight);

		GeoPoint center = new GeoPoint((ulGeoPoint.getLatitudeE6() + lrGeoPoint.getLatitudeE6()) / 2,
				(ulGeoPoint.getLongitudeE6() + lrGeoPoint.getLongitudeE6()) / 2);
		MapController mapController = mapView.getController();
		mapController.setCenter(center);
		mapController.zoomToSpan((int) (Math.abs(ulGeoPoint.getLatitudeE6() - lrGeoPoint.getLatitudeE6()) * 1.3),
				(int) (Math.abs(ulGeoPoint.getLongitudeE6() - lrGeoPoint.getLongitudeE6()) * 1.3));
	}

	public void postInvalidate() {
		mapView.postInvalidate();
	}

	/**
	 * Drops the view reference, so no method that reads mapView may be called after this.
	 */
	public void cleanUp() {
		mapView = null;
	}

	public int getHeight() {
		return mapView.getHeight();
	}

	public Context getContext() {
		return mapView.getContext();
	}

	public void zoomInFixing(int x, int y) {
		mapView.getController().zoomInFixing(x, y);
	}

	public void animateTo(Coord nuPosition) {
		mapView.getController().animateTo(coord2GeoPoint(nuPosition));
	}

	/**
	 * Scales degrees to microdegrees and truncates toward zero, so 48.1234567 becomes 48123456. A
	 * null Coord maps to GeoPoint(0, 0).
	 */
	public static GeoPoint coord2GeoPoint(Coord toConvert) {
		return toConvert == null ? new GeoPoint(0, 0) : new GeoPoint((int) (toConvert.getLat() * 1E6),
				(int) (toConvert.getLon() * 1E6));
	}

	/**
	 * Fills the given Coord in place and creates one only when it is null. A null GeoPoint leaves
	 * the Coord's values unchanged.
	 */
	public static Coord geoPoint2Coord(GeoPoint toConvert, Coord coord) {
		if (coord == null) {
			coord = new Coord();
		}
		if (toConvert != null) {
			coord.setLat(toConvert.getLatitudeE6() / 1E6);
			coord.setLon(toConvert.getLongitudeE6() / 1E6);
		}
		return coord;
	}

	public int getWidth() {
		return mapView.getWidth();
	}

	/**
	 * Uses the projection at call time, so the result holds only until the map is moved or zoomed.
	 * tmpPoint is reused when given, to avoid allocating.
	 */
	public Point coord2Pixels(Coord pos, Point tmpPoint) {
		if (tmpPoint == null) {
			tmpPoint = new Point();
		}
		mapView.getProjection().toPixels(coord2GeoPoint(pos), tmpPoint);
		return tmpPoint;
	}

	/**
	 * Reverse of coord2Pixels through the current projection, filling tmpCoord in place when one
	 * is passed.
	 */
	public Coord pixels2Coord(int x, int y, Coord tmpCoord) {
		if (tmpCoord == null) {
			tmpCoord = new Coord();
		}
		geoPoint2Coord(mapView.getProjection().fromPixels(x, y), tmpCoord);
		return tmpCoord;
	}

	public void scrollBy(int deltaX, int deltaY) {
		mapView.getController().scrollBy(deltaX, deltaY);
	}

	public boolean showStreetViewButton() {
		return true;
	}

	/**
	 * Replaces the host of the overlay set earlier, which the map screen has cleaned up.
	 */
	public void setOverlay(final ABasicOverlay overlay) {
		// Clearing first keeps exactly one GoogleOverlayHost on the map, so repeated calls don't
		// stack hosts.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(new GoogleOverlayHost(this, overlay));
	}

	/**
	 * Routing and navigation share one path here.
	 */
	public void routeTo(BasicMapScreen basicMapScreen, Coord navigationTarget, String navigationTargetName) {
		navigateTo(basicMapScreen, navigationTarget, navigationTargetName);
	}

	/**
	 * Does nothing when no location is known yet. Locale.US keeps a dot as the decimal separator,
	 * and %f writes six decimals, so 48.1, 11.5 yields saddr=48.100000,11.500000. The target name
	 * is URI-encoded inside the parentheses after daddr, and without a target only the start
	 * address is sent.
	 */
	public void navigateTo(BasicMapScreen mapScreen, Coord navigationTarget, String navigationTargetName) {
		Location myPos = IlsModuleManager.INSTANCE.getLocationProvider().getLatestLocation();
		if (myPos != null) {
			String myPosString = String.format(Locale.US, "saddr=%f,%f", myPos.getLatitude(), myPos.getLongitude());
			final Uri uri = Uri.parse("http://maps.google.com/maps?f=d&" + myPosString
					+ (navigationTarget == null ? "" : "&" + String.format(Locale.US, "daddr=%f,%f(%s)",
							navigationTarget.getLat(), navigationTarget.getLon(), Uri.encode(navigationTargetName))));
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			mapView.getContext().startActivity(intent);
		}
	}

	/**
	 * Anchors the map buttons to the bottom right corner of the parent, sized to their content.
	 */
	public RelativeLayout.LayoutParams getMapButtonsLayout() {
		final RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ret.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ret.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		return ret;
	}

	public void setTraffic(boolean yes) {
		mapView.setTraffic(yes);
	}

	public void setSatellite(boolean yes) {
		mapView.setSatellite(yes);
	}

}
