/*
 * Adapts the map library's Overlay callbacks to an ABasicOverlay, passing the GoogleMapViewWrapper
 * in place of the library's MapView so overlay code sees only IMapView. The shadow flag and the
 * event results pass through unchanged, so a true from the overlay consumes the touch or trackball
 * event.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;

/**
 * Hands the map's draw, touch and trackball calls to an ABasicOverlay.
 */
public class GoogleOverlayHost extends Overlay {
	private final GoogleMapViewWrapper wrapper;
	private final ABasicOverlay overlay;

	public GoogleOverlayHost(GoogleMapViewWrapper wrapper, ABasicOverlay overlay) {
		this.wrapper = wrapper;
		this.overlay = overlay;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		overlay.draw(canvas, wrapper, shadow);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return overlay.onTouchEvent(event, wrapper);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		return overlay.onTrackballEvent(event, wrapper);
	}
}
