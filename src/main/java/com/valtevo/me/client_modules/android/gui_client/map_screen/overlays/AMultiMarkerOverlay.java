/*
 * Draws a set of channel markers on a map and tracks which one is current by channel index, not
 * array position. Subclasses build the marker array, which is cached until marked dirty and
 * rebuilt on the next getMapMarkers call. Each draw records for each marker whether it was painted
 * and where, and tap and trackball selection read that state, so hit testing reflects the last
 * frame. A current marker that is off screen is drawn on the rim, and a click rectangle is
 * recorded for it there.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.gui_client.widgets.IInvalidationListener;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Comparator;

public abstract class AMultiMarkerOverlay extends ABasicOverlay implements IInvalidationListener {

	/**
	 * Orders markers by descending latitude, so northern markers come first; equal latitudes
	 * compare as 0.
	 */
	protected static Comparator<IMapMarker> latSorter = new Comparator<IMapMarker>() {
		public int compare(IMapMarker object1, IMapMarker object2) {
			final Coord c1 = object1.getCoord();
			final Coord c2 = object2.getCoord();
			if (c1.getLat() == c2.getLat()) {
				return 0;
			}
			return c1.getLat() > c2.getLat() ? -1 : 1;
		};
	};
	/**
	 * Maximum pixel distance from the view centre at which a trackball event selects a marker,
	 * scaled by the screen size factor.
	 */
	private float MAX_TRACKBALL_SELECT_DISTANCE = 15f * GuiSettings.SIZE_MULTIPLICATOR;
	protected BasicMapScreen mapScreen;
	protected static final int RAINBOW_STEPS = 15;
	/**
	 * Shared by all instances and filled once by the first constructor.
	 */
	protected static int[] rainbow = null;
	protected static final int elseColor = Color.GRAY;
	private static final float RIM_CLICK_ENLARGEMENT_FACTOR = .15f;

	protected Rect markerBigSizeRect = new Rect();
	protected Point tmpPoint = new Point();
	
	public AMultiMarkerOverlay(BasicMapScreen mapScreen, IMapView mapView)  {
		super(mapView);
		this.mapScreen = mapScreen;

		if (rainbow == null) {
			rainbow = new int[RAINBOW_STEPS];
			final float[] hsv = {0f, 1f, 1f};
			for (int i=0; i<rainbow.length; i++) {
				// hues spread over 0..290 degrees
				hsv[0] = i * (290f / (float) rainbow.length);
				rainbow[i] = Color.HSVToColor(hsv);
			}
		}
	}
	
	protected int getColorToMarker(IMapMarker mpe) {
		return mpe.getChannelIndex() < RAINBOW_STEPS ? rainbow[mpe.getChannelIndex()] : elseColor;
	}
	
	/**
	 * Indices outside 0..14 get gray, so any number of channels can be colored.
	 */
	protected int getColorToIndex(int index) {
		return index < RAINBOW_STEPS && index >= 0 ? rainbow[index] : elseColor;
		
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event, IMapView mapView) {

		// The trackball selects relative to the view centre and may return the already selected
		// marker.
		IMapMarker tappedMarker = findClosestMarker(mapView.getWidth() / 2,
		        mapView.getHeight() / 2, MAX_TRACKBALL_SELECT_DISTANCE, true);

		if (tappedMarker != null) {
			changeCurrentMarkerIndex(tappedMarker.getChannelIndex(), false);
		}

		return false;
	}
	@Override
	protected boolean hasContentFooter() {
		return true;
	}
	
	/**
	 * Paints channel markers onto the canvas
	 * @return true if invalidate is required after paint is complete
	 */
	@Override
	protected boolean drawContent(Canvas canvas, IMapView mapView) {
		// May rebuild the marker array if it is dirty, so the drawn set always matches the latest
		// buildMapMarkers result.
		IMapMarker[] mapMarkersCopy = getMapMarkers();
		boolean needsInvalidation = false;
		final int mapMarkers_length = mapMarkersCopy.length;
		
		// Previous drawn position; a marker landing on exactly the same pixel is shifted so
		// stacked markers stay visible.
		int lastY = -1;
		int lastX = -1;
		
		IMapMarker activeMarker = null;
		
		for (int i=0; i < mapMarkers_length; i++) {
			final IMapMarker currentMarker = mapMarkersCopy[i]; 
			
			// The current marker is skipped here and drawn after the loop, so it ends up on top of
			// all others.
			if (currentMarker.getChannelIndex() == currentMarkerIndex) {
				activeMarker = currentMarker;
				activeMarker.setCurrentlyPainted(true);
				activeMarker.setSelected(true);
			} else {
				// tmpPoint is reused for every marker, which is why setLastPaintPoint copies it.
				mapView.coord2Pixels(currentMarker.getCoord(), tmpPoint);
				currentMarker.setCurrentlyPainted(isOnScreen(tmpPoint, currentMarker));
				currentMarker.setSelected(false);
				if (currentMarker.isCurrentlyPainted()) {

					// The color must be set right before drawYourself, since marker
					// implementations may share one paint between instances.
					currentMarker.setCarouselColor(getColorToIndex(currentMarker.getChannelIndex()));
					
					if (tmpPoint.y == lastY && tmpPoint.x == lastX) {
						// Two markers at the same pixel, e.g. both at (100,50): the second is
						// drawn at (102,50).
						tmpPoint.x += 2; //  compare coordinates and add an offset to prevent perfect ontop drawing (when coords are the same)
					}
					
					needsInvalidation |= currentMarker.drawYourself(canvas, tmpPoint);
					currentMarker.setLastPaintPoint(tmpPoint);
				}
				// Updated even for markers not painted, so the overlap check compares against the
				// previous marker in array order.
				lastX = tmpPoint.x;
				lastY = tmpPoint.y;
			}
		}
		
		if (activeMarker != null) {
			mapView.coord2Pixels(activeMarker.getCoord(), tmpPoint);
			activeMarker.setCarouselColor(getColorToIndex(activeMarker.getChannelIndex()));
			if (isOnScreen(tmpPoint, activeMarker)) {
				needsInvalidation |= activeMarker.drawYourself(canvas, tmpPoint);
			} else {
				// Moves tmpPoint in place to the rim position for the off-screen marker.
				getRimLocation(canvas, tmpPoint, tmpPoint);
				RimClickObject nuRimObject = getNewRimObject();
				nuRimObject.coord.set(activeMarker.getCoord());
				final float clickSize = activeMarker.getRimClickRectSize();
				// E.g. clickSize 40: enlargement 6, left = x - 26, right = left + 52, so the click
				// square is 15% larger on each side than the drawn size.
				final float enlargement = clickSize * RIM_CLICK_ENLARGEMENT_FACTOR;
				nuRimObject.rect.left = (int) (tmpPoint.x - enlargement - (clickSize / 2));
				nuRimObject.rect.top = (int) (tmpPoint.y - enlargement - (clickSize / 2));
				nuRimObject.rect.right = (int) (nuRimObject.rect.left + clickSize + 2 * enlargement);
				nuRimObject.rect.bottom = (int) (nuRimObject.rect.top + clickSize + 2 * enlargement);
				activeRimObjects.add(nuRimObject);
				activeMarker.drawOnRim(canvas, tmpPoint);
			}
			// For an on-screen marker this is the anchor pixel, and for an off-screen one it is
			// the rim position; tap tests measure from there.
			activeMarker.setLastPaintPoint(tmpPoint);
		}
		
		return needsInvalidation;
	}
	/**
	 * Clears the dirty flag only after the new array is stored, so the next getMapMarkers returns
	 * the cached array.
	 */
	private IMapMarker[] rebuildMapMarkers() {
		IMapMarker[] ret = buildMapMarkers();
		mapMarkers = ret;
		mapMarkersDirty = false;
		return ret;
	}
	protected void setMapMarkersDirty() {
		mapMarkersDirty = true;
	}
	protected boolean isOnScreen(Point p, IMapMarker optionalOffsetMarker) {
		// With a marker, it asks whether the marker's drawn area intersects the clip bounds, so
		// partly visible markers count. Without one, it checks that the point lies in [0,right) by
		// [0,bottom).
		return optionalOffsetMarker != null ? optionalOffsetMarker.isPaintedIn(p.x, p.y, tmpClipBounds) : (p.x >= 0 && p.x < tmpClipBounds.right && p.y >= 0 && p.y < tmpClipBounds.bottom);
	}
	/**
	 * Returns the map Markers to be painted onto the map.
	 * Override this to implement specific map markers.
	 */
	protected abstract IMapMarker[] buildMapMarkers();
	
	protected IMapMarker[] mapMarkers = null;
	protected int currentMarkerIndex = 0;
	
	protected boolean shouldDisplayStreetView = true;
	private boolean mapMarkersDirty = true;
	
	public IMapMarker[] getMapMarkers() {
		// Rebuilds when marked dirty or after doCleanUp nulled the array.
		return !mapMarkersDirty && mapMarkers != null ? mapMarkers : rebuildMapMarkers();
	}
	@Override
	public void getContentBoundingCoordinates(Coord upperLeft, Coord lowerRight) {
		IMapMarker[] mapMarkersCopy = getMapMarkers();
		final int mapMarkersCopy_length = mapMarkersCopy.length;
		// The box is seeded with myPoint, else the first marker, else a default Coord, and then
		// widened by each marker. Upper left holds the largest latitude and the smallest
		// longitude.
		Coord myPos = myPoint;
		if (myPos == null) {
			if (mapMarkersCopy_length > 0) {
				myPos = new Coord(mapMarkersCopy[0].getCoord());
			} 
			if (myPos == null) {
				myPos = new Coord();
			}
		}
		upperLeft.setLat(myPos.getLat());
		upperLeft.setLon(myPos.getLon());
		lowerRight.setLat(myPos.getLat());
		lowerRight.setLon(myPos.getLon());
		
		for (int i=0; i<mapMarkersCopy_length; i++) {
			final Coord currentMapPos = mapMarkersCopy[i].getCoord();
			// Markers without a coordinate do not affect the box.
			if (currentMapPos != null) {
				if (currentMapPos.getLon() < upperLeft.getLon()) {
					upperLeft.setLon(currentMapPos.getLon());
				} else if (currentMapPos.getLon() > lowerRight.getLon()) {
					lowerRight.setLon(currentMapPos.getLon());
				}
				if (currentMapPos.getLat() > upperLeft.getLat()) {
					upperLeft.setLat(currentMapPos.getLat());
				} else if (currentMapPos.getLat() < lowerRight.getLat()) {
					lowerRight.setLat(currentMapPos.getLat());
				}
			}
		}
	}
	public IMapMarker getCurrentMarker() {
		return getMarkerToIndex(currentMarkerIndex);
	}

	public void changeCurrentMarkerIndex(int nuIndex, boolean focusOnNewMarker) {
		changeCurrentMarkerIndex(nuIndex, focusOnNewMarker, true);
	}
	/**
	 * With doInvalidate false only the index changes, with no repaint and no animation. An index
	 * with no matching marker is still stored, but nothing is animated; neither is the map moved
	 * without focusOnNewMarker.
	 */
	public void changeCurrentMarkerIndex(int nuIndex, boolean focusOnNewMarker, boolean doInvalidate) {
		// The index is stored even when no marker carries that channel index; getCurrentMarker
		// then returns null.
		currentMarkerIndex = nuIndex;
		if (doInvalidate) {
			mapView.postInvalidate();

			final IMapMarker currentMarker = getCurrentMarker();
			if (focusOnNewMarker && currentMarker != null && currentMarker.getCoord() != null) {
				final Coord markerCoord = currentMarker.getCoord();
				final IMapView mapViewCopy = mapView;
				if (mapViewCopy != null) {
					mapViewCopy.animateTo(markerCoord);
				}
			}
		}
	}

	protected void cleanupMapMarkers() {
		if (mapMarkers != null) {
			for (IMapMarker mapMarker : mapMarkers) {
				mapMarker.cleanUp();
			}
		}
	}
	@Override
	public void invalidateContentSynch() {
		setMapMarkersDirty();
		final IMapView mapViewCopy = mapView;
		if (mapViewCopy != null) {
			mapViewCopy.postInvalidate();
		}
	}
	@Override
	public void doCleanUp() {
		cleanupMapMarkers();
		mapScreen = null;
		mapMarkers = null;
	}
	public IMapMarker getMarkerToIndex(int index) {
		// Linear search by channel index; the first match wins if indices repeat, and null is
		// returned if none match.
		IMapMarker[] markersCopy = getMapMarkers();
		IMapMarker marker;
		final int markersCopy_length = markersCopy.length;
		for (int i=0; i<markersCopy_length; i++) {
			if (markersCopy[i].getChannelIndex() == index) {
				marker = markersCopy[i];
				return marker;
			}
		}

		marker = null;
		return marker;
	}
	/**
	 * Handles taps onto the hovering markers
	 */
	@Override
	public boolean handleTap(float x, float y) {

		// Taps ignore the already selected marker, so a tap near it can pick a neighbour, and the
		// map animates to the chosen one.
		IMapMarker tappedMarker = findClosestMarker(x, y, GuiSettings.MAP_MAX_HIT_DISTANCE, false);

		if (tappedMarker != null) {
			changeCurrentMarkerIndex(tappedMarker.getChannelIndex(), true);
		}

		return false;
	}
	protected IMapMarker findClosestMarker(float x, float y, float maxDistance, boolean includeSelected) {
		IMapMarker marker = null;
		IMapMarker[] mapMarkersCopy = getMapMarkers();
		if (mapMarkersCopy != null) {
			float closestDistance = Float.MAX_VALUE;
			int closestIndex = -1;
	 		for (int i = 0; i < mapMarkersCopy.length; i++) {
		          IMapMarker currentMarker = mapMarkersCopy[i];
		          // Only markers painted in the last draw are candidates.
		          if (currentMarker.isCurrentlyPainted() && (includeSelected || currentMarker.getChannelIndex() != currentMarkerIndex)) {
		        	  float currentTapDistance = currentMarker.getSquaredTapDistance(x, y);
		        	  if (currentTapDistance < closestDistance) {
		        		  closestDistance = currentTapDistance;
		        		  closestIndex = i;
		        	  }
		          }
			}
	 		// The square root is taken once on the best squared distance; e.g. 25 gives 5,
	 		// accepted when maxDistance is greater than 5.
	 		if (closestIndex >= 0 && Math.sqrt(closestDistance) < maxDistance) {
	 			marker = mapMarkersCopy[closestIndex];
	 		}
		}
		
		return marker;
	}
	@Override
	public void requestRepaint() {
		if (mapView != null) {
			mapView.postInvalidate();
		}
		
	}
	@Override
	public void enrichMenu(Activity activity, Menu toEnrich) {
		super.enrichMenu(activity, toEnrich);
		
	}

	@Override
	protected boolean elementLongClicked() {
		return false;
	}

	public void onClick(View v) {
	}
	@Override
	public boolean showRouteButton() {
		return true;
	}

	@Override
    public boolean showNavigateToMenuItem() {
        return true;
    }
	@Override
	public Coord getNavigationTarget() {
		final IMapMarker currentMapMarker = getCurrentMarker();
		// Falls back to the base class target when no marker matches the current index.
		return currentMapMarker != null ? currentMapMarker.getCoord() : super.getNavigationTarget();
	}

	@Override
	public void invalidated() {
		requestRepaint();
	}

	public boolean isShouldDisplayStreetView() {
		return shouldDisplayStreetView;
	}

	public void setShouldDisplayStreetView(boolean shouldDisplayStreetView) {
		this.shouldDisplayStreetView = shouldDisplayStreetView;
	}

@Override
  public int getLegendFrameCount() {
    IMapMarker[] mapMarkersCopy = getMapMarkers();
    // One legend frame per marker, so legend indices line up with channel colors through
    // getColorToLegendIndex.
    return mapMarkersCopy == null ? 0 : mapMarkersCopy.length;
  }
@Override
  public void changeIndex(int index, boolean focus) {
    changeCurrentMarkerIndex(index, focus);
  }
public void changeIndex(int index, boolean focus, boolean doInvalidate) {
  changeCurrentMarkerIndex(index, focus, doInvalidate);
}
@Override
  public int getColorToLegendIndex(int i) {
    return getColorToIndex(i);
  }
@Override
  public int getCurrentIndex() {
    return currentMarkerIndex;
  }
}
