/*
 * Base class for map overlays. It draws the shown user position with an accuracy disk, edge arrows
 * for off-screen positions and a scale bar, and it turns touch input into taps, double-tap zooms,
 * pans and a long-press drag of the position marker. Each frame, draw() recycles the previous
 * frame's arrow hit boxes and advances any snap animation held in myPoint. It then projects
 * myPoint and realPoint to pixels and layers the disk, the marker, the subclass content and the
 * scale. handleTouchEvent() drives a four-state machine whose timed steps run on a Handler created
 * in the constructor. While manual positioning is on, myPoint is the shown (possibly dragged)
 * position and realPoint is the last reported one.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.CLICK_TOLERANCE;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.LONG_CLICK_VIBRATION_MILLIS;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.MAP_DRAGDROP_YOFFSET;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.MAP_LONG_CLICK_TIME;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.MAP_MAX_HIT_DISTANCE;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.MAP_MAX_RIM_SCROLL_SPEED;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.MAP_SCROLL_RIM_WIDTH;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.MAP_SNAP_BACK_MAX_DISTANCE;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.SIZE_MULTIPLICATOR;
import static com.valtevo.me.client_modules.android.gui_client.GuiSettings.SNAP_TIME;
import static com.valtevo.me.client_modules.android.gui_client.ResourceTranslator.getDrawableId;
import static com.valtevo.me.client_modules.android.gui_client.ResourceTranslator.getWidgetId;
import static com.valtevo.me.client_modules.android.social_location.ils.IlsConstants.Layout.SHADOW_WIDTH_LIGHT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.AndroidLocalizationHandler;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.widgets.Interpolators.HyperbelInterpolator;
import com.valtevo.me.client_modules.android.gui_client.widgets.Interpolators.Interpolator;
import com.valtevo.me.client_modules.android.social_location.ils.IlsApp;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants.Colors;
import com.valtevo.me.client_modules.android.social_location.ils.IlsModuleManager;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;

/**
 * Base map overlay drawing the user's position with its accuracy circle, off-screen arrows and a scale bar, and handling taps
 * and dragging of the user position.
 */
public abstract class ABasicOverlay {
	/**
	 * Hit box of one edge arrow drawn this frame. rect is in screen pixels and coord is the
	 * location the arrow points to. Tapping inside rect animates the map to coord.
	 */
	public static class RimClickObject {
		public Rect rect = new Rect();
		public Coord coord = new Coord();
	}

	/**
	 * Distances in the same pixel units as MotionEvent coordinates. A touch that moves less than
	 * TAP_DELTA between down and up counts as a tap. A tap within DOUBLE_TAP_DELTA of the previous
	 * tap counts as a double tap.
	 */
	private static final float TAP_DELTA = 12.0f;
	private static final float DOUBLE_TAP_DELTA = 15.0f;

	/**
	 * A location counts as visible only if it is at least this many pixels left of the right clip
	 * edge and this many pixels below the top. Otherwise an edge arrow is drawn in its place.
	 */
	private static final int ARROW_MARGIN = 15;
	private Drawable myPosDrawable;
	private Drawable myPosManualDrawable;
	private Drawable myPosArrowDrawable;
	private Drawable bearingDrawable;
	private Drawable realPosDrawable;
	private Drawable realPosArrowDrawable;
	private Drawable bottomFade;

	private Interpolator latInterpolator;
	private Interpolator lonInterpolator;

	/**
	 * Minimum scale bar length in pixels. drawScale doubles the represented distance until the bar
	 * is at least this long.
	 */
	private int MIN_SCALE_WIDTH = (int) (80f * SIZE_MULTIPLICATOR);
	protected int scaleTopPadding = SHADOW_WIDTH_LIGHT + 2;
	protected int scaleLeftPadding = 2;
	protected Paint scalePaint;
	protected PointF paintPoint;
	private Point myPosDrawableHotSpot;
	private Point myPosManualDrawableHotSpot;
	private Point realPosDrawableHotSpot;
	protected Coord myPoint = new Coord();
	protected Point dragPaintPoint = new Point();
	protected Coord realPoint = new Coord();
	protected Coord tmpCoord = new Coord();
	protected Paint demoPaint;
	protected boolean isManualPositioned;
	/**
	 * Radius source for the accuracy disk. It keeps 400 until the first updateUserPosition call
	 * replaces it.
	 */
	private float myAccuracy = 400;
	protected Paint diskPaint;
	protected Paint rimPaint;
	/**
	 * Arrows drawn in the current frame, rebuilt on every draw. Taps are tested against these, so
	 * they always match what was last painted.
	 */
	protected ArrayList<RimClickObject> activeRimObjects = new ArrayList<RimClickObject>();
	/**
	 * Recycled RimClickObjects. draw() moves every active object here, and getNewRimObject takes
	 * from here before allocating, so arrows cause no allocation per frame once the pool holds
	 * enough objects.
	 */
	private ArrayList<RimClickObject> rimObjectPool = new ArrayList<RimClickObject>(5);
	protected IMapView mapView;
	protected PointF screenCenter;
	/**
	 * Scratch values shared by getRimLocation and drawLocation. vMultiplier scales delta so that
	 * the center-to-target ray ends on the screen edge it crosses.
	 */
	protected PointF delta;
	protected float vMultiplier;

	/**
	 * Wall-clock milliseconds of the last ACTION_DOWN. longClickCheck compares it with
	 * System.currentTimeMillis().
	 */
	private long downTime = 0;
	private PointF originalDown = new PointF();
	private Vibrator vibrator;

	protected static final byte INTERACTION_STATE_NONE = 0;
	protected static final byte INTERACTION_STATE_DOWN = 1;
	protected static final byte INTERACTION_STATE_PANNING = 2;
	protected static final byte INTERACTION_STATE_DRAGGING = 3;

	/**
	 * Current touch state. It moves from NONE to DOWN on ACTION_DOWN. From DOWN it goes to
	 * PANNING, either on movement past CLICK_TOLERANCE or when a long press misses the user
	 * marker. It goes to DRAGGING on a long press on the user marker, and back to NONE on any
	 * other action.
	 */
	private byte interactionState = INTERACTION_STATE_NONE;
	/**
	 * Milliseconds between edge-scroll steps while dragging.
	 */
	private static final int DRAG_ANIMATION_INTERVAL = 40;
	/**
	 * Latest touch position of any action. dragInvalidator reads it to decide how fast to scroll
	 * near the edges.
	 */
	private PointF lastInteractionPoint = new PointF();
	/**
	 * Position of the previous tap for double-tap detection. It is set to (-100, -100) to stop the
	 * next tap from pairing with it.
	 */
	private PointF lastTapPoint = new PointF();
	protected Point tmpPoint = new Point();
	protected Matrix arrowMatrix = new Matrix();
	protected Matrix bearingMatrix = new Matrix();
	private float currentBearing = 0.0f;
	/**
	 * When false, no direction arrow is drawn, whatever currentBearing holds.
	 */
	private boolean bearingAvailable = false;
	protected Point myPosDrawPoint = new Point();
	protected Point realPosDrawPoint = new Point();
	protected Handler handler;
	protected Rect tmpClipBounds = new Rect();

	/**
	 * When true, drawScale overwrites scaleLeftPadding each frame so the bar is centered
	 * horizontally.
	 */
	protected boolean shallCenterScale = false;

	/**
	 * Constructor of this overlay.
	 * 
	 * @param mapView_
	 *            the map view showing this overlay.
	 */
	public ABasicOverlay(IMapView mapView_) {
		mapView = mapView_;
		Context context = mapView.getContext();

		// The Handler binds to the constructing thread's looper. The long-click check and the drag
		// scroller run there.
		handler = new Handler();

		myPosDrawableHotSpot = new Point();
		myPosManualDrawableHotSpot = new Point();
		realPosDrawableHotSpot = new Point();

		// Each hot spot is set after its drawable because it reads the intrinsic height. The hot
		// spot lies 12 scaled pixels from the left at the bottom edge, and that pixel is placed on
		// the coordinate.
		setMyPositionDrawable(context.getResources().getDrawable(getDrawableId("aq_map_marker_1")));
		setMyPositionDrawableHotSpot((int) (SIZE_MULTIPLICATOR * 12f), myPosDrawable.getIntrinsicHeight());

		setMyPositionManualDrawable(context.getResources().getDrawable(getDrawableId("aq_map_marker_manual")));
		setMyPositionManualDrawableHotSpot((int) (SIZE_MULTIPLICATOR * 12f), myPosManualDrawable.getIntrinsicHeight());

		setRealPositionDrawable(context.getResources().getDrawable(getDrawableId("aq_map_marker_real")));
		setRealPositionDrawableHotSpot((int) (SIZE_MULTIPLICATOR * 12f), realPosDrawable.getIntrinsicHeight());

		myPosArrowDrawable = context.getResources().getDrawable(getDrawableId("aq_map_arrow_1"));
		realPosArrowDrawable = context.getResources().getDrawable(getDrawableId("aq_map_arrow_real"));

		bearingDrawable = context.getResources().getDrawable(getDrawableId("aq_direction_arrow"));

		screenCenter = new PointF();
		delta = new PointF();

		diskPaint = new Paint();
		diskPaint.setColor(Colors.map_InaccuracyDisk);
		diskPaint.setAlpha(50);
		diskPaint.setStyle(Paint.Style.FILL);

		rimPaint = new Paint();
		rimPaint.setColor(diskPaint.getColor());
		rimPaint.setAlpha(128);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(3f);

		scalePaint = new Paint();
		scalePaint.setColor(Color.BLACK);
		scalePaint.setAntiAlias(true);

		demoPaint = new Paint();
		demoPaint.setColor(Color.RED);
		demoPaint.setAntiAlias(true);
		demoPaint.setTextSize(IlsConstants.Layout.DETAILSCREEN_CONTENT_TEXT_SIZE);

		paintPoint = new PointF();
		// Both fades go from the light shadow color to the same RGB at zero alpha. The bottom fade
		// is painted by draw() when hasContentFooter() is true. The top one becomes the background
		// of the activity's top_shadow view.
		int sc = Colors.shadowColorLight;

		int[] contentShadowColors = { sc, Color.argb(0, Color.red(sc), Color.green(sc), Color.blue(sc)) };
		bottomFade = new GradientDrawable(Orientation.BOTTOM_TOP, contentShadowColors);

		// This requires the map view's context to be an Activity whose layout holds a FrameLayout
		// with the top_shadow id. Otherwise the cast or the setMinimumHeight call throws during
		// construction.
		FrameLayout topFade = (FrameLayout) ((Activity) mapView.getContext()).findViewById(getWidgetId("top_shadow"));
		topFade.setMinimumHeight(SHADOW_WIDTH_LIGHT);
		topFade.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, contentShadowColors));

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void draw(Canvas canvas, final IMapView mapView, boolean shadow) {

		// add all visible rimClickObjects to reusable pool
		rimObjectPool.addAll(activeRimObjects);
		activeRimObjects.clear();

		// The shadow pass only recycles rim objects. All painting happens in the non-shadow pass.
		if (!shadow) {

			boolean invalidate = false;

			canvas.getClipBounds(tmpClipBounds);

			// Integer division: on a 481-pixel-wide view the center x is 240.
			screenCenter.x = mapView.getWidth() / 2;
			screenCenter.y = mapView.getHeight() / 2;

			// The interpolators are read into locals first so the null check holds for this frame.
			// While the animation runs, it overwrites myPoint, and invalidate keeps frames coming.
			// After the end time passes, both are cleared and myPoint keeps the final value.
			Interpolator latCopy = latInterpolator;
			Interpolator lonCopy = lonInterpolator;
			if (latCopy != null && lonCopy != null) {
				long nanoTime = System.nanoTime();
				myPoint.setLat(latInterpolator.getValue(nanoTime));
				myPoint.setLon(lonInterpolator.getValue(nanoTime));
				if (nanoTime > latCopy.getEndX()) {
					latInterpolator = null;
					lonInterpolator = null;
				}
				invalidate = true;
			}

			// While dragging, myPoint is re-derived from the finger position every frame. When
			// dragInvalidator scrolls the map under a still finger, the marker stays under the
			// finger and its coordinate changes.
			if (interactionState == INTERACTION_STATE_DRAGGING) {
				if (draggingUserPosition()) {
					mapView.pixels2Coord(dragPaintPoint.x, dragPaintPoint.y, myPoint);
				}
			}

			// These pixel positions are cached for the hit tests in the touch handlers, so those
			// tests use the positions from the last frame.
			mapView.coord2Pixels(myPoint, myPosDrawPoint);
			mapView.coord2Pixels(realPoint, realPosDrawPoint);

			// The disk is drawn first, so it lies under the marker and the content. The marker
			// goes above or below the subclass content depending on shouldDrawUserLocationOnTop().
			drawMyCircle(canvas, mapView);

			if (!shouldDrawUserLocationOnTop()) {
				drawMyLocation(canvas);
			}

			invalidate |= drawContent(canvas, mapView);

			if (shouldDrawUserLocationOnTop()) {
				drawMyLocation(canvas);
			}

			invalidate |= drawOnTop(canvas, mapView);

			if (hasContentFooter()) {
				bottomFade.setBounds(0, tmpClipBounds.bottom - SHADOW_WIDTH_LIGHT, tmpClipBounds.right, tmpClipBounds.bottom);
				bottomFade.draw(canvas);
			}

			// This resets the shared paintPoint that drawLocation left at the last arrow position.
			paintPoint.x = 0f;
			paintPoint.y = 0f;

			drawScale(canvas, mapView);

			// A postInvalidate is requested if either the snap animation or a subclass draw asked
			// for another frame.
			if (invalidate) {
				mapView.postInvalidate();
			}
		}
	}

	private void drawMyLocation(Canvas canvas) {
		// A position of exactly (0, 0) is treated as no position, and nothing is drawn.
		if ((myPoint.getLat() != 0d) || (myPoint.getLon() != 0d)) {
			if (bearingAvailable && bearingDrawable != null) {
				bearingMatrix.reset();
				// The translation puts the bitmap's bottom-center on the origin, so the rotation
				// pivots there. The final translation moves that pivot onto the marker point. The
				// cast requires the bearing resource to be a BitmapDrawable.
				bearingMatrix.postTranslate(-bearingDrawable.getIntrinsicWidth() / 2, -bearingDrawable.getIntrinsicHeight());
				bearingMatrix.postRotate(currentBearing);
				bearingMatrix.postTranslate(myPosDrawPoint.x, myPosDrawPoint.y);

				canvas.drawBitmap(((BitmapDrawable) bearingDrawable).getBitmap(), bearingMatrix, null);
			}

			// In manual mode the real position is drawn first, so the manual marker lies on top
			// where they overlap.
			if (isManualPositioned) {
				drawLocation(canvas, mapView, realPoint, realPosDrawable, realPosDrawableHotSpot, realPosArrowDrawable);
				drawLocation(canvas, mapView, myPoint, myPosManualDrawable, myPosManualDrawableHotSpot, myPosArrowDrawable);
			}
			else {
				drawLocation(canvas, mapView, myPoint, myPosDrawable, myPosDrawableHotSpot, myPosArrowDrawable);
			}
		}
	}

	/**
	 * Hooks for subclasses. The defaults draw the marker above the content, draw no footer fade
	 * and let a drag move the user position.
	 */
	protected boolean shouldDrawUserLocationOnTop() {
		return true;
	}

	protected boolean hasContentFooter() {
		return false;
	}

	protected boolean draggingUserPosition() {
		return true;
	}

	public abstract void requestRepaint();

	public abstract void invalidateContentSynch();

	/**
	 * Returns true if the subclass needs another frame. The result is ORed into draw()'s
	 * invalidate flag.
	 */
	protected abstract boolean drawContent(Canvas canvas, IMapView mapView);

	protected boolean drawOnTop(Canvas canvas, IMapView mapView) {
		return false;
	}

	public abstract void doCleanUp();

	public abstract void getContentBoundingCoordinates(Coord topLeft, Coord bottomRight);

	public abstract boolean showRouteButton();

	/**
	 * Will be called if the manual position needs to be set.
	 */
	protected void setManualPositionTo(Coord nuPosition) {
		// The module manager gets the new position at once. The marker then animates from the old
		// shown position over SNAP_TIME nanoseconds. myPoint is set to the target here, and draw()
		// overrides it until the animation ends.
		IlsModuleManager.INSTANCE.feedPosition(nuPosition);
		long nowTime = System.nanoTime();
		latInterpolator = new HyperbelInterpolator(myPoint.getLat(), nuPosition.getLat(), nowTime, nowTime + SNAP_TIME);
		lonInterpolator = new HyperbelInterpolator(myPoint.getLon(), nuPosition.getLon(), nowTime, nowTime + SNAP_TIME);
		myPoint.set(nuPosition);
		// The map is recentered only if the overlay flag is already set. handleSearchResult sets
		// it before calling this method.
		if (isManualPositioned) {
			mapView.animateTo(nuPosition);
		}
	}

	/**
	 * Sets whether the user position is currently set manually.
	 * 
	 * @param nowManualPositioned true if the position is set manually
	 */
	public void setManualPositioned(boolean nowManualPositioned) {
		isManualPositioned = nowManualPositioned;

	}

	/**
	 * Draws the accuracy circle around the user position.
	 * 
	 * @param canvas
	 *            to draw on
	 */
	private void drawMyCircle(Canvas canvas, IMapView mapView) {
		// The disk is skipped while a snap animation runs.
		if (latInterpolator == null) {
			if ((myPoint.getLat() != 0d) || (myPoint.getLon() != 0d)) {
				// myAccuracy is turned into a latitude offset, and the radius is the pixel
				// distance between the two projected latitudes. For example, an accuracy of 400
				// gives 400 × 0.000009 = 0.0036 degrees. If those two points project 50 pixels
				// apart, the radius is 50.
				double latDelta = myAccuracy * 0.000009;
				Coord measurePoint;
				// In manual mode the disk belongs to the reported position, not to the dragged
				// marker.
				if (isManualPositioned) {
					measurePoint = realPoint;
				}
				else {
					measurePoint = myPoint;
				}
				tmpCoord.setLat(measurePoint.getLat() + latDelta);
				tmpCoord.setLon(measurePoint.getLon());
				int tmpY1, tmpY2, circleRadius;
				tmpY1 = mapView.coord2Pixels(measurePoint, tmpPoint).y;
				tmpY2 = mapView.coord2Pixels(tmpCoord, tmpPoint).y;
				circleRadius = Math.abs(tmpY1 - tmpY2);
				Point realPosDrawPoint;
				if (isManualPositioned) {
					realPosDrawPoint = this.realPosDrawPoint;
				}
				else {
					realPosDrawPoint = myPosDrawPoint;
				}
				canvas.drawCircle(realPosDrawPoint.x, realPosDrawPoint.y, circleRadius, diskPaint);
				canvas.drawCircle(realPosDrawPoint.x, realPosDrawPoint.y, circleRadius, rimPaint);
			}
		}

	}

	protected void drawScale(Canvas canvas, IMapView mapView) {
		double latitudeSpan = Math.abs(mapView.pixels2Coord(0, 0, tmpCoord).getLat()
				- mapView.pixels2Coord(0, mapView.getHeight(), tmpCoord).getLat());
		// length units (meters or yards) per degree of latitude
		double latitudeUnits = latitudeSpan * (AndroidLocalizationHandler.useMetricSystem() ? 111132.95277778
				: 121638.566666);
		// The pixels-per-unit value comes from the latitude span of the whole view height, so the
		// scale is vertical. For example, an 800-pixel height spanning 0.01 degrees in metric is
		// about 1111 m, which gives about 0.72 px/m.
		float pixelsPerUnit = (float) (mapView.getHeight() / latitudeUnits);

		int representedUnits = 100;
		float measuredDistance = representedUnits * pixelsPerUnit;

		// The represented distance doubles from 100 units until the bar reaches MIN_SCALE_WIDTH.
		// At 0.72 px/m with an 80-pixel minimum, 100 m gives 72 px, which is too short, so the bar
		// shows 200 m at 144 px.
		while (measuredDistance < MIN_SCALE_WIDTH) {
			representedUnits *= 2;
			measuredDistance = representedUnits * pixelsPerUnit;
		}

		// The bar is centered by subtracting half its length from the canvas's horizontal middle.
		if (shallCenterScale) scaleLeftPadding = canvas.getWidth() / 2 - (int) (measuredDistance / 2f);

		float rightEnd = scaleLeftPadding + measuredDistance;
		canvas.drawLine(scaleLeftPadding, scaleTopPadding, rightEnd, scaleTopPadding, scalePaint);
		canvas.drawLine(scaleLeftPadding, scaleTopPadding, scaleLeftPadding, scaleTopPadding + 4, scalePaint);
		canvas.drawLine(rightEnd, scaleTopPadding, rightEnd, scaleTopPadding + 4, scalePaint);

		// The second argument requests imperial formatting, the same choice that picked the
		// units-per-degree factor above.
		String txt = Utilities.metersToString(representedUnits, !AndroidLocalizationHandler.useMetricSystem());
		float width = scalePaint.measureText(txt);
		// The label is centered under the bar. Subtracting ascent(), which is negative, places the
		// text top 3 pixels below the bar line.
		canvas.drawText(txt, scaleLeftPadding + measuredDistance / 2f - width / 2, scaleTopPadding + 3 - scalePaint.ascent(), scalePaint);
	}

	/**
	 * Finds where the ray from the screen center toward target meets the clip rectangle's edge,
	 * and writes that point to result. For example, on a 480×800 screen with center (240, 400) and
	 * target (-240, 400), delta is (-480, 0). Its steepness 0 is below 800/480, so the left branch
	 * applies: vMultiplier = 240/480 = 0.5 and result = (0, 400).
	 */
	protected void getRimLocation(Canvas canvas, Point target, Point result) {
		delta.x = target.x - screenCenter.x;
		delta.y = target.y - screenCenter.y;
		if (delta.x == 0) {
			delta.x = 1e-13f;// avoid division by zero
		}
		float eventSteepness = Math.abs(delta.y / delta.x);
		float edgeSteepness = Math.abs(tmpClipBounds.height() / (float) tmpClipBounds.width());
		// Comparing the direction's steepness with the screen diagonal tells
		// whether it leaves the screen through a side edge or through the top/bottom edge.
		if (delta.x < 0 && eventSteepness < edgeSteepness) {
			// vMultiplier is the fraction of delta that reaches the edge. The side branches use x
			// distances, and the top and bottom branches use y distances.
			vMultiplier = -(screenCenter.x / delta.x);
			result.x = 0;
			result.y = (int) (screenCenter.y + vMultiplier * delta.y);
		}
		else if (delta.x > 0 && eventSteepness < edgeSteepness) {
			vMultiplier = (tmpClipBounds.width() - screenCenter.x) / delta.x;
			result.x = tmpClipBounds.right;
			result.y = (int) (screenCenter.y + vMultiplier * delta.y);
		}
		else if (delta.y < 0) {
			vMultiplier = -(screenCenter.y / delta.y);
			result.x = (int) (screenCenter.x + vMultiplier * delta.x);
			result.y = 0;
		}
		else {
			// When delta.y is 0 and delta.x is also 0 (replaced by 1e-13), this branch divides by
			// zero. The clamp below still keeps the result within the clip bounds.
			vMultiplier = (canvas.getHeight() - screenCenter.y) / delta.y;
			result.x = (int) (screenCenter.x + vMultiplier * delta.x);
			result.y = tmpClipBounds.height();
		}

		// The clamps keep the point inside the clip rectangle even when the arithmetic overshoots
		// at a corner.
		result.x = com.valtevo.me.client_modules.android.tools.Utilities.clamp(result.x, 0, tmpClipBounds.width());
		result.y = com.valtevo.me.client_modules.android.tools.Utilities.clamp(result.y, 0, tmpClipBounds.height());
	}

	protected void drawLocation(Canvas canvas, IMapView mapView, Coord loc, Drawable onDrawable, Point onHotSpot, Drawable offDrawable) {
		mapView.coord2Pixels(loc, tmpPoint);
		// The visibility test uses the clip bounds of the current frame. The right and top limits
		// are pulled in by ARROW_MARGIN.
		if (tmpPoint.x >= 0 && tmpPoint.x <= tmpClipBounds.width() - ARROW_MARGIN && tmpPoint.y >= ARROW_MARGIN
				&& tmpPoint.y <= tmpClipBounds.height()) {
			// The bounds put the drawable's hot spot pixel exactly on the projected coordinate.
			onDrawable.setBounds(tmpPoint.x - onHotSpot.x, tmpPoint.y - onHotSpot.y, tmpPoint.x - onHotSpot.x + onDrawable.getIntrinsicWidth(),
					tmpPoint.y - onHotSpot.y + onDrawable.getIntrinsicHeight());
			onDrawable.draw(canvas);
		}
		else {
			// Same edge intersection as getRimLocation. This version also offsets the arrow so it
			// lies inside the edge and computes its rotation.
			delta.x = tmpPoint.x - screenCenter.x;
			delta.y = tmpPoint.y - screenCenter.y;
			if (delta.x == 0) {
				delta.x = 1e-13f;// avoid division by zero
			}
			float rotDegrees;
			float eventSteepness = Math.abs(delta.y / delta.x);
			float edgeSteepness = Math.abs(tmpClipBounds.height() / (float) tmpClipBounds.width());
			// Comparing the direction's steepness with the screen diagonal tells
			// whether it leaves the screen through a side edge or through the top/bottom edge.
			if (delta.x < 0 && eventSteepness < edgeSteepness) {
				vMultiplier = -(screenCenter.x / delta.x);
				paintPoint.x = 0;
				paintPoint.y = screenCenter.y + vMultiplier * delta.y - offDrawable.getIntrinsicHeight() / 2;
				// The rotations run clockwise from up. A target straight up gives 0 degrees,
				// straight right gives atan(0) + 90 = 90, straight left gives 0 − 90 = −90, and
				// straight down gives −0 − 180 = −180.
				rotDegrees = (float) Math.toDegrees(Math.atan(delta.y / delta.x)) - 90;
			}
			else if (delta.x > 0 && eventSteepness < edgeSteepness) {
				vMultiplier = (canvas.getWidth() - screenCenter.x) / delta.x;
				paintPoint.x = tmpClipBounds.right - offDrawable.getIntrinsicWidth();
				paintPoint.y = screenCenter.y + vMultiplier * delta.y - offDrawable.getIntrinsicHeight() / 2;
				rotDegrees = (float) Math.toDegrees(Math.atan(delta.y / delta.x)) + 90;
			}
			else if (delta.y < 0) {
				vMultiplier = -(screenCenter.y / delta.y);
				paintPoint.x = screenCenter.x + vMultiplier * delta.x - offDrawable.getIntrinsicWidth() / 2;
				paintPoint.y = 0;
				rotDegrees = -(float) Math.toDegrees(Math.atan(delta.x / delta.y));
			}
			else {
				vMultiplier = (canvas.getHeight() - screenCenter.y) / delta.y;
				paintPoint.x = screenCenter.x + vMultiplier * delta.x - offDrawable.getIntrinsicWidth() / 2;
				paintPoint.y = tmpClipBounds.height() - offDrawable.getIntrinsicHeight();
				rotDegrees = -(float) Math.toDegrees(Math.atan(delta.x / delta.y)) - 180;
			}

			// The arrow is clamped so the whole bitmap stays inside the clip rectangle.
			paintPoint.x = com.valtevo.me.client_modules.android.tools.Utilities.clamp(paintPoint.x, 0f,
					tmpClipBounds.width() - offDrawable.getIntrinsicWidth());
			paintPoint.y = com.valtevo.me.client_modules.android.tools.Utilities.clamp(paintPoint.y, 0f,
					tmpClipBounds.height() - offDrawable.getIntrinsicHeight());

			// Each arrow drawn is recorded as a tap target for this frame, using the same
			// rectangle the bitmap occupies.
			RimClickObject nuRimObject = getNewRimObject();
			nuRimObject.coord.set(loc);
			nuRimObject.rect.left = (int) paintPoint.x;
			nuRimObject.rect.top = (int) paintPoint.y;
			nuRimObject.rect.right = (int) (paintPoint.x + offDrawable.getIntrinsicWidth());
			nuRimObject.rect.bottom = (int) (paintPoint.y + offDrawable.getIntrinsicHeight());
			activeRimObjects.add(nuRimObject);

			arrowMatrix.reset();
			// The bitmap's center is moved to the origin, rotated, and moved back onto the clamped
			// paint position. The cast requires the arrow resource to be a BitmapDrawable.
			arrowMatrix.postTranslate(-offDrawable.getIntrinsicWidth() / 2, -offDrawable.getIntrinsicHeight() / 2);
			arrowMatrix.postRotate(rotDegrees);
			arrowMatrix.postTranslate(paintPoint.x + offDrawable.getIntrinsicWidth() / 2, paintPoint.y + offDrawable.getIntrinsicHeight() / 2);

			canvas.drawBitmap(((BitmapDrawable) offDrawable).getBitmap(), arrowMatrix, null);
		}
	}

	protected RimClickObject getNewRimObject() {
		// Reuses the first pooled object, or allocates one when the pool is empty.
		return rimObjectPool.isEmpty() ? new RimClickObject() : rimObjectPool.remove(0);
	}

	/**
	 * Updates the user position. While manually positioning, the shown position stays at the latest manually set position and only
	 * the real position is updated.
	 * 
	 * @see #isManualPositioned
	 * @see #drawMyLocation(Canvas)
	 * @param nuPosition the new position
	 * @param accuracy the accuracy
	 */
	public void updateUserPosition(Coord nuPosition, float accuracy) {
		myAccuracy = accuracy;

		// While the module manager is manually positioning, the shown position is forced back to
		// its latest fake position. Only realPoint follows the new fix. A null position changes
		// only the accuracy.
		if (IlsModuleManager.INSTANCE.isManuallyPositioning()) {
			Coord latestFakePosition = IlsModuleManager.INSTANCE.getLatestFakePosition();
			myPoint.setLat(latestFakePosition.getLat());
			myPoint.setLon(latestFakePosition.getLon());

			if (nuPosition != null) {
				realPoint.setLat(nuPosition.getLat());
				realPoint.setLon(nuPosition.getLon());
			}
		}
		else {
			if (nuPosition != null) {
				myPoint.setLat(nuPosition.getLat());
				myPoint.setLon(nuPosition.getLon());

				realPoint.setLat(nuPosition.getLat());
				realPoint.setLon(nuPosition.getLon());
			}
		}
	}

	protected byte getInteractionState() {
		return interactionState;
	}

	private void switchInteractionState(byte nuInteractionState) {
		if (nuInteractionState == INTERACTION_STATE_DOWN) {
			// The check is posted 2 ms late. The existing comment on longClickChecker explains the
			// slack.
			handler.postDelayed(longClickChecker, MAP_LONG_CLICK_TIME + 2);
		}
		else if (nuInteractionState == INTERACTION_STATE_DRAGGING) {
			// Clearing the animation stops draw() from overwriting the position being dragged. The
			// posted dragInvalidator then reposts itself for as long as the state stays DRAGGING.
			latInterpolator = null;
			lonInterpolator = null;

			handler.post(dragInvalidator);
		}

		// The hook runs before the field changes, so getInteractionState() still returns the old
		// state inside it.
		onInteractionStateSwitched(interactionState, nuInteractionState);
		interactionState = nuInteractionState;
	}

	protected void onInteractionStateSwitched(byte interactionStateOld, byte interactionStateNew) {
		if (interactionStateNew == INTERACTION_STATE_DRAGGING) {
			// On entering a drag, the module manager gets the current shown position and manual
			// positioning is switched on. The isManualPositioned field is not changed here.
			IlsModuleManager.INSTANCE.feedPosition(myPoint);
			IlsModuleManager.INSTANCE.toggleManualPositioning(true);
		}
	}

	protected void longClickCheck() {
		// Nothing happens unless the touch is still in DOWN, that is, not lifted and not moved
		// past CLICK_TOLERANCE. The own marker has priority, then the real-position marker, then
		// subclass elements. A miss just starts panning.
		if (interactionState == INTERACTION_STATE_DOWN && System.currentTimeMillis() - downTime > MAP_LONG_CLICK_TIME) {
			if (longClickHit(originalDown)) {
				switchInteractionState(INTERACTION_STATE_DRAGGING);
				vibrator.vibrate(LONG_CLICK_VIBRATION_MILLIS);
			}
			else if (realPosLongClicked()) {
				revertToRealPositioning();
				vibrator.vibrate(LONG_CLICK_VIBRATION_MILLIS);
				switchInteractionState(INTERACTION_STATE_PANNING);
			}
			else if (elementLongClicked()) {
				switchInteractionState(INTERACTION_STATE_PANNING);
				vibrator.vibrate(LONG_CLICK_VIBRATION_MILLIS);
			}
			else {
				switchInteractionState(INTERACTION_STATE_PANNING);
			}

		}
	}

	protected void revertToRealPositioning() {
		// myPoint is still the shown position here, so the animation starts where the marker
		// currently is. The map recenters only while the overlay is attached, because cleanUp
		// clears mapView.
		isManualPositioned = false;
		long nowTime = System.nanoTime();
		// The animation runs from the old shown position to the real one over SNAP_TIME ns.
		// myPoint already holds the target, and draw() overrides it until the animation
		// ends.
		latInterpolator = new HyperbelInterpolator(myPoint.getLat(), realPoint.getLat(), nowTime, nowTime + SNAP_TIME);
		lonInterpolator = new HyperbelInterpolator(myPoint.getLon(), realPoint.getLon(), nowTime, nowTime + SNAP_TIME);
		myPoint.set(realPoint);
		IlsModuleManager.INSTANCE.toggleManualPositioning(false);
		if (mapView != null) mapView.animateTo(myPoint);
	}

	protected boolean realPosLongClicked() {
		float x = originalDown.x - realPosDrawPoint.x;
		// Distance is measured to a point half the drawable's height above the draw point, which
		// is roughly the marker's vertical middle rather than its tip.
		float y = originalDown.y - (realPosDrawPoint.y - realPosDrawable.getIntrinsicHeight() / 2);

		float distance = (float) Math.sqrt(x * x + y * y);
		return distance < MAP_MAX_HIT_DISTANCE;

	}

	protected boolean longClickHit(PointF clickPos) {
		float x = clickPos.x - myPosDrawPoint.x;
		float y = clickPos.y - (myPosDrawPoint.y - myPosDrawable.getIntrinsicHeight() / 2);

		float distance = (float) Math.sqrt(x * x + y * y);
		return distance < MAP_MAX_HIT_DISTANCE;
	}

	private void setDragPaintPoint(MotionEvent ev) {
		dragPaintPoint.x = (int) ev.getX();
		// The drag point sits MAP_DRAGDROP_YOFFSET pixels above the finger, so the dragged marker
		// is placed above the touch point.
		dragPaintPoint.y = (int) ev.getY() - MAP_DRAGDROP_YOFFSET;
	}

	/**
	 * Posted 2 ms past MAP_LONG_CLICK_TIME after ACTION_DOWN, while longClickCheck() requires more
	 * than MAP_LONG_CLICK_TIME since downTime; the slack lets the check pass when the callback runs
	 * on time.
	 */
	private Runnable longClickChecker = new Runnable() {
		@Override
		public void run() {
			longClickCheck();
		}
	};

	private Runnable dragInvalidator = new Runnable() {
		@Override
		public void run() {
			// The runnable stops reposting once the state leaves DRAGGING. Scroll speed grows
			// linearly toward the edge. For example, a finger at a quarter of the rim width from
			// the left gives deltaX = −(0.75 × MAP_MAX_RIM_SCROLL_SPEED). Outside the rims the
			// delta is 0.
			if (interactionState == INTERACTION_STATE_DRAGGING) {
				int deltaX = 0;
				int deltaY = 0;
				if (lastInteractionPoint.x < MAP_SCROLL_RIM_WIDTH) {
					deltaX = -(int) ((1 - lastInteractionPoint.x / MAP_SCROLL_RIM_WIDTH) * MAP_MAX_RIM_SCROLL_SPEED);
				}
				else if (lastInteractionPoint.x > mapView.getWidth() - MAP_SCROLL_RIM_WIDTH) {
					float distance = mapView.getWidth() - lastInteractionPoint.x;
					deltaX = (int) ((1 - distance / MAP_SCROLL_RIM_WIDTH) * MAP_MAX_RIM_SCROLL_SPEED);
				}
				if (lastInteractionPoint.y < MAP_SCROLL_RIM_WIDTH) {
					deltaY = -(int) ((1 - lastInteractionPoint.y / MAP_SCROLL_RIM_WIDTH) * MAP_MAX_RIM_SCROLL_SPEED);
				}
				else if (lastInteractionPoint.y > mapView.getHeight() - MAP_SCROLL_RIM_WIDTH) {
					float distance = mapView.getHeight() - lastInteractionPoint.y;
					deltaY = (int) ((1 - distance / MAP_SCROLL_RIM_WIDTH) * MAP_MAX_RIM_SCROLL_SPEED);
				}

				mapView.scrollBy(deltaX, deltaY);
				handler.postDelayed(this, DRAG_ANIMATION_INTERVAL);
			}
		}

	};

	public boolean handleTouchEvent(MotionEvent ev, IMapView mapView) {
		lastInteractionPoint.x = ev.getX();
		lastInteractionPoint.y = ev.getY();

		// Every ACTION_DOWN enters DOWN and schedules a long-click check. originalDown anchors
		// both the movement tolerance and the tap test.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			switchInteractionState(INTERACTION_STATE_DOWN);
			originalDown.x = ev.getX();
			originalDown.y = ev.getY();
			setDragPaintPoint(ev);
			downTime = System.currentTimeMillis();
		}
		else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float xDelta = originalDown.x - ev.getX();
			// The sign of each difference does not matter here, because only the length is used.
			float yDelta = ev.getY() - originalDown.y;
			if (interactionState == INTERACTION_STATE_DOWN && new PointF(xDelta, yDelta).length() > CLICK_TOLERANCE) {
				switchInteractionState(INTERACTION_STATE_PANNING);
			}

			// Only a drag consumes move events. In every other state this method returns false, so
			// the map view can pan.
			if (interactionState == INTERACTION_STATE_DRAGGING) {
				setDragPaintPoint(ev);
				Coord nuMyPoint = mapView.pixels2Coord(dragPaintPoint.x, dragPaintPoint.y, tmpCoord);
				moveDragObject(nuMyPoint);
				return true;
			}
		}
		else {
			// Any action that is not DOWN or MOVE, such as up or cancel, ends the gesture. A small
			// total movement counts as a tap.
			if (PointF.length(ev.getX() - originalDown.x, ev.getY() - originalDown.y) < TAP_DELTA) {
				float doubleTapDistance = PointF.length(ev.getX() - lastTapPoint.x, ev.getY() - lastTapPoint.y);
				// Tap targets are tried in order: the real-position marker, edge arrows from the
				// last frame, subclass content, and finally a double-tap zoom.
				if (tappedOnRealPosition(ev.getX(), ev.getY()) && shouldRevertToRealPosition()) {
					revertToRealPositioning();
				}
				else {
					Coord nuFocusPoint = tappedOnRimClickObject(ev.getX(), ev.getY());
					if (nuFocusPoint != null) {
						mapView.animateTo(nuFocusPoint);
					}
					else {
						boolean handledInOverlay = handleTap(ev.getX(), ev.getY());
						if (!handledInOverlay && doubleTapDistance < DOUBLE_TAP_DELTA) {
							mapView.zoomInFixing((int) ev.getX(), (int) ev.getY());
							// After a zoom, the tap point is moved off screen so a third tap does
							// not pair with the second.
							lastTapPoint.x = -100.0f;
							lastTapPoint.y = -100.0f;
						}
						else {
							lastTapPoint.x = ev.getX();
							lastTapPoint.y = ev.getY();
						}
					}
				}

			}
			else {
				// A gesture that moved too far also breaks any pending double tap.
				lastTapPoint.x = -100f;
				lastTapPoint.y = -100f;
			}

			// draggingDone runs while the state is still DRAGGING, before the reset to NONE stops
			// the scroller.
			if (interactionState == INTERACTION_STATE_DRAGGING) {
				draggingDone(ev);
			}

			switchInteractionState(INTERACTION_STATE_NONE);
		}
		return false;
	}

	protected boolean shouldRevertToRealPosition() {
		return true;
	}

	protected void moveDragObject(Coord nuMyPoint) {
		myPoint.setLat(nuMyPoint.getLat());
		myPoint.setLon(nuMyPoint.getLon());
	}

	protected void draggingDone(MotionEvent ev) {
		float xDistance = myPosDrawPoint.x - realPosDrawPoint.x;
		float yDistance = myPosDrawPoint.y - realPosDrawPoint.y;
		// Dropping the marker within MAP_SNAP_BACK_MAX_DISTANCE pixels of the real marker snaps
		// back to real positioning. Otherwise the dropped position goes to the module manager.
		// Both pixel positions come from the last draw.
		if (Math.sqrt(xDistance * xDistance + yDistance * yDistance) < MAP_SNAP_BACK_MAX_DISTANCE) {
			revertToRealPositioning();
		}
		else {
			IlsModuleManager.INSTANCE.feedPosition(myPoint);
		}
	}

	protected abstract boolean elementLongClicked();

	public abstract boolean handleTap(float x, float y);

	private boolean tappedOnRealPosition(float x, float y) {
		float deltaX = x - realPosDrawPoint.x;
		// The hit test uses the same mid-marker point as realPosLongClicked, with the y difference
		// reversed, which does not change the distance.
		float deltaY = realPosDrawPoint.y - realPosDrawable.getIntrinsicHeight() / 2 - y;
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY) < MAP_MAX_HIT_DISTANCE;
	}

	private Coord tappedOnRimClickObject(float xF, float yF) {
		int x = (int) xF;
		int y = (int) yF;
		// The list is searched from the end, so the arrow drawn last, which lies on top, wins
		// where rectangles overlap.
		for (int i = activeRimObjects.size() - 1; i >= 0; i--) {
			if (activeRimObjects.get(i).rect.contains(x, y)) return activeRimObjects.get(i).coord;
		}
		return null;
	}

	public boolean onTouchEvent(MotionEvent ev, IMapView mapView) {
		return handleTouchEvent(ev, mapView);
	}

	public void cleanUp() {
		// Pending checks would run with the fields cleared below.
		handler.removeCallbacks(longClickChecker);
		handler.removeCallbacks(dragInvalidator);
		// doCleanUp runs last, after the pending callbacks are removed and the base fields are
		// released.
		diskPaint = null;
		myPosDrawable = null;
		myPosArrowDrawable = null;
		vibrator = null;
		mapView = null;
		bottomFade = null;
		doCleanUp();
	}

	public void enrichMenu(Activity screen, Menu toEnrich) {
	}

	public void handleSearchResult(IAddress address) {
		// The overlay flag and the module manager are switched to manual before
		// setManualPositionTo, so the map also recenters on the result.
		setManualPositioned(true);
		IlsModuleManager.INSTANCE.toggleManualPositioning(true);
		setManualPositionTo(new Coord(address.getPosition()));
		toastNewPosition(address);
	}

	private void toastNewPosition(IAddress ad) {
		if (ad == null) return;

		String locName;

		// The name falls back in order: display address, address line (with the city when known),
		// city, country, then zip code. If all are null, no toast is shown.
		if (ad.displayAddress() != null) {
			locName = ad.displayAddress();
		}
		else if (ad.getAddressLine() != null) {
			locName = ad.getAddressLine();
			if (ad.getCityName() != null) {
				locName = locName + ", " + ad.getCityName();
			}
		}
		else {
			if (ad.getCityName() != null) {
				locName = ad.getCityName();
			}
			else if (ad.getCountryString() != null) {
				locName = ad.getCountryString();
			}
			else if (ad.getZipCode() != null) {
				locName = ad.getZipCode();
			}
			else {
				return;
			}
		}
		Toast.makeText(mapView.getContext(), String.format(ResourceTranslator.getString(IlsApp.getAppContext(), "position_set_confirmation"), locName), Toast.LENGTH_LONG).show();
	}

	public boolean alwaysShowSearchBar() {
		return false;
	}

	public Coord getNavigationTarget() {
		// Returns the live myPoint instance, which the overlay keeps changing.
		return myPoint;
	}

	public String getNavigationTargetName() {
		return "";
	}

	public boolean onTrackballEvent(MotionEvent event, IMapView mapView) {
		return false;
	}

	public boolean showNavigateToMenuItem() {
		return false;
	}

	public int getLegendFrameCount() {
		return 0;
	}

	public void changeIndex(int i, boolean b) {
	}

	public int getCurrentIndex() {
		return 0;
	}

	public boolean showGotoMenu() {
		return true;
	}

	public int getColorToLegendIndex(int i) {
		return 0;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public ISearchResultHandler getSearchResultHandler() {
		return null;
	}

	public void doSearch(String lastSearchString) {
	}

	public boolean hasSearchResultFinder() {
		return false;
	}

	protected void setMyPositionDrawable(Drawable myPosDrawable) {
		this.myPosDrawable = myPosDrawable;
	}

	protected void setMyPositionManualDrawable(Drawable myManualPosDrawable) {
		this.myPosManualDrawable = myManualPosDrawable;
	}

	protected void setRealPositionDrawable(Drawable realPosDrawable) {
		this.realPosDrawable = realPosDrawable;
	}

	protected void setRealPositionDrawableHotSpot(int x, int y) {
		setDrawableHotSpot(realPosDrawableHotSpot, x, y);
	}

	protected void setMyPositionManualDrawableHotSpot(int x, int y) {
		setDrawableHotSpot(myPosManualDrawableHotSpot, x, y);
	}

	protected void setMyPositionDrawableHotSpot(int x, int y) {
		setDrawableHotSpot(myPosDrawableHotSpot, x, y);
	}

	/**
	 * Hot spots are mutated in place. The Point instances created in the constructor stay the
	 * same.
	 */
	private void setDrawableHotSpot(Point hotspot, int x, int y) {
		hotspot.x = x;
		hotspot.y = y;
	}

	public boolean shouldShowQuicktip(byte quickTipFirstMap) {
		return true;
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	public Dialog onCreateDialog(int id) {
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void bearingChanged(boolean bearingAvailable_, float bearig) {
		bearingAvailable = bearingAvailable_;
		// The bearing is truncated toward zero to a multiple of 10, so small changes do not
		// trigger repaints. For example, 37.5 becomes 30 and −5 becomes 0. The view is invalidated
		// only when that rounded value changes.
		int aBearig = (int) (bearig / 10.0f);
		float nuBearing = aBearig * 10;
		if (nuBearing != currentBearing) {
			currentBearing = nuBearing;
			mapView.postInvalidate();
		}
	}

	public boolean isBearingAvailable() {
		return bearingAvailable;
	}

}
