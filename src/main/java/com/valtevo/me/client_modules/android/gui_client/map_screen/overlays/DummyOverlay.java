/*
 * An overlay whose callbacks all do nothing. drawContent draws nothing and returns false. Taps and
 * long clicks return false, so they are not consumed, and the route button stays hidden.
 * getContentBoundingCoordinates leaves the given corners untouched, so callers keep whatever
 * values they passed in.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Canvas;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.trax.shared.shape.Coord;

/**
 * The overlay used when no factory is responsible: only the user's position is shown.
 */
public class DummyOverlay extends ABasicOverlay {

	public DummyOverlay(IMapView mapView) {
		super(mapView);
	}

	@Override
	public void requestRepaint() {
	}

	@Override
	public void invalidateContentSynch() {
	}

	@Override
	protected boolean drawContent(Canvas canvas, IMapView mapView) {
		return false;
	}

	@Override
	public void doCleanUp() {
	}

	@Override
	public void getContentBoundingCoordinates(Coord topLeft, Coord bottomRight) {
	}

	@Override
	public boolean showRouteButton() {
		return false;
	}

	@Override
	protected boolean elementLongClicked() {
		return false;
	}

	@Override
	public boolean handleTap(float x, float y) {
		return false;
	}
}
