/*
 * Stand-in for the Google Maps v1 add-on, which can't be had here: a map without tiles. It keeps a
 * centre and a zoom level, converts points and pixels with the Web Mercator projection, draws a
 * plain background in the colour of its mode and then its overlays, and hands touch and trackball
 * events to its overlays; a drag that no overlay takes pans the map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int TILE_SIZE = 256;

	public enum ReticleDrawMode {
		DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	/** The centre in world pixels of the current zoom level. */
	private double centerX;
	private double centerY;
	private int zoom = 15;
	private boolean satellite;
	private boolean traffic;
	private float lastX;
	private float lastY;

	/**
	 * The apiKey is ignored here, whereas the real MapView needs a valid key before it loads map
	 * tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		centerX = centerY = worldSize(zoom) / 2;
	}

	static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	/** @return the world x in [0, 1) */
	static double toWorldX(int lonE6) {
		return (lonE6 / 1e6 + 180) / 360;
	}

	/** @return the world y in [0, 1) */
	static double toWorldY(int latE6) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latE6 / 1e6))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	void setCenterWorld(double worldX, double worldY) {
		double size = worldSize(zoom);
		centerX = ((worldX % size) + size) % size;
		centerY = Math.max(0, Math.min(size, worldY));
		postInvalidate();
	}

	double centerX() {
		return centerX;
	}

	double centerY() {
		return centerY;
	}

	void setZoom(int nuZoom) {
		nuZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, nuZoom));
		double factor = Math.pow(2, nuZoom - zoom);
		zoom = nuZoom;
		centerX *= factor;
		centerY *= factor;
		postInvalidate();
	}

	public int getZoomLevel() {
		return zoom;
	}

	int viewWidth() {
		return getWidth() > 0 ? getWidth() : 480;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : 800;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				double size = worldSize(zoom);
				double dx = toWorldX(in.getLongitudeE6()) * size - centerX;
				// The shorter way round the date line.
				if (dx > size / 2) dx -= size;
				if (dx < -size / 2) dx += size;
				out.x = (int) Math.round(viewWidth() / 2.0 + dx);
				out.y = (int) Math.round(viewHeight() / 2.0 + toWorldY(in.getLatitudeE6()) * size - centerY);
				return out;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double size = worldSize(zoom);
				double wx = (centerX + x - viewWidth() / 2.0) / size;
				double wy = (centerY + y - viewHeight() / 2.0) / size;
				double lon = wx * 360 - 180;
				lon = ((lon + 180) % 360 + 360) % 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
				return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
			}
		};
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setTraffic(boolean on) {
		traffic = on;
		postInvalidate();
	}

	public boolean isTraffic() {
		return traffic;
	}

	/**
	 * Empty body here, so street view is never shown; the real MapView turns on its street view
	 * layer.
	 */
	public void setStreetView(boolean on) {
	}

	/**
	 * Empty body here; the real MapView adds its own zoom controls when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public void setReticleDrawMode(ReticleDrawMode mode) {
	}

	/**
	 * Children are never placed here, while the real MapView lays them out at the map points of
	 * their MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : traffic ? Color.rgb(250, 235, 215) : Color.rgb(235, 232, 225));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) return true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			controller.scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTrackballEvent(event, this)) return true;
		}
		return super.onTrackballEvent(event);
	}
}
