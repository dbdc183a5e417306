/*
 * Lets overlays and the map screen work in degrees and screen pixels without touching the concrete
 * map class. Overlays place each Coord with coord2Pixels and map taps back with pixels2Coord. Both
 * take an optional object to fill, so a draw loop can reuse one instance instead of allocating one
 * per marker. The view holds one overlay at a time, set through setOverlay.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.valtevo.trax.shared.shape.Coord;

/**
 * A map widget: converts positions in degrees to screen pixels and back, moves the camera and
 * hosts one overlay.
 */
public interface IMapView {

	View getView();

	Context getContext();

	int getWidth();

	int getHeight();

	/** Centres the map on nuPosition. */
	void animateTo(Coord nuPosition);

	/** Shows the box between the two corners. */
	void animateTo(Coord upperLeft, Coord lowerRight);

	void zoomInFixing(int x, int y);

	void scrollBy(int deltaX, int deltaY);

	/** @param tmpPoint reused when not null */
	Point coord2Pixels(Coord pos, Point tmpPoint);

	/** @param tmpCoord reused when not null */
	Coord pixels2Coord(int x, int y, Coord tmpCoord);

	void postInvalidate();

	void setOverlay(ABasicOverlay overlay);

	/** @return where the map buttons go in the content pane, or null to show none */
	RelativeLayout.LayoutParams getMapButtonsLayout();

	void navigateTo(BasicMapScreen mapScreen, Coord navigationTarget, String navigationTargetName);

	void routeTo(BasicMapScreen mapScreen, Coord navigationTarget, String navigationTargetName);

	void cleanUp();
}
