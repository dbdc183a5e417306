/*
 * Keeps the state that map markers share: channel index, coordinate, selection, carousel color,
 * whether the marker was painted in the last frame, and where. The overlay writes these values
 * while drawing and reads them again for hit testing, and subclasses supply the drawing and
 * hit-area logic.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Point;

import com.valtevo.me.client_modules.android.gui_client.widgets.Interpolators;
import com.valtevo.trax.shared.shape.Coord;

public  abstract class AMapMarker implements IMapMarker {

	protected boolean selected;
	public Point lastPaintPoint = new Point();
	protected int channelIndex;
	protected Coord coord;
	protected int carouselColor;
	protected Interpolators.Interpolator sizeInterpolator;
	protected boolean currentlyPainted = false;

	
	
	/**
	 * Copies the coordinates rather than keeping the reference, because the overlay passes one
	 * reused Point for every marker it draws.
	 */
	@Override
	public void setLastPaintPoint(Point nuPoint) {
		lastPaintPoint.x = nuPoint.x;
		lastPaintPoint.y = nuPoint.y;
	}
	
	@Override
	public void cleanUp() {
		// basic cleanup
	}
	
	@Override
	public void setChannelIndex(int index) {
		this.channelIndex = index;
	}
	@Override
	public int getChannelIndex() {
		return channelIndex;
	}
	@Override
	public void setCurrentlyPainted(boolean nuCurrentlyPainted) {
		this.currentlyPainted = nuCurrentlyPainted;
	}
	@Override
	public boolean isCurrentlyPainted() {
		return currentlyPainted;
	}
	@Override
	public Coord getCoord() {
		return coord;
	}

	@Override
	public Point getLastPaintPoint() {
		return lastPaintPoint;
	}
	@Override
	public void setSelected(boolean nuSelected) {
		this.selected = nuSelected;
	}
	@Override
	public boolean isSelected() {
		return selected;
	}
	@Override
	public int getCarouselColor() {
		return carouselColor;
	}
	@Override
	public void setCarouselColor(int nuColor) {
		this.carouselColor = nuColor;
	}
	/**
	 * Squared distance, so callers can compare without a square root; e.g. paint point (10,10) and
	 * tap (13,14) give 9 + 16 = 25.
	 */
	@Override
	public float getSquaredTapDistance(float x, float y) {
		float deltaX = getLastPaintPoint().x - x;
		float deltaY = getLastPaintPoint().y - y;
		
		return deltaX*deltaX + deltaY*deltaY;
	}
}
