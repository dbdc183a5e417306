/*
 * One marker of a multi-marker overlay, holding its position and the state kept for painting:
 * selection, whether it is currently painted, the last pixel point and its channel and carousel
 * color. It draws itself in place or on the rim, and answers hit tests through isPaintedIn and
 * getSquaredTapDistance.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.valtevo.trax.shared.shape.Coord;

/**
 * A marker of an AMultiMarkerOverlay.
 */
public interface IMapMarker {

	Coord getCoord();

	void setChannelIndex(int index);

	int getChannelIndex();

	void setSelected(boolean nuSelected);

	boolean isSelected();

	void setCurrentlyPainted(boolean nuCurrentlyPainted);

	boolean isCurrentlyPainted();

	void setLastPaintPoint(Point nuPoint);

	Point getLastPaintPoint();

	int getCarouselColor();

	void setCarouselColor(int nuColor);

	/** @return true when it needs another paint */
	boolean drawYourself(Canvas canvas, Point coordPixels);

	/** Draws the marker at the screen's rim while its position is off screen. */
	void drawOnRim(Canvas canvas, Point tmpPoint);

	boolean isPaintedIn(int anchorPixelsX, int anchorPixelsY, Rect bounds);

	float getSquaredTapDistance(float x, float y);

	float getRimClickRectSize();

	void cleanUp();
}
