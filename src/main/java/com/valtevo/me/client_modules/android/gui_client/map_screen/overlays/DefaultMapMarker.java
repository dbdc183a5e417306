/*
 * Draws a marker as a pin bitmap over a colored disk, small when unselected and large when
 * selected, or as an "off" pin centered on the map rim. Bitmaps and paint are static and loaded by
 * the first constructor, so every instance shares them. A newly created marker plays a half-second
 * appear animation, and its draw call keeps returning true until that ends. Hit area and tap
 * distance are offset to match the pin, which rises above its anchor point.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.widgets.Interpolators;

/**
 * Map marker drawn as a pin bitmap with a colored disk.
 */
public class DefaultMapMarker extends AMapMarker {

    /**
     * Static and loaded once, so all markers draw the same bitmaps.
     */
    protected static Bitmap markerBig, markerBigOff;

    protected static Bitmap markerSmall;

    /**
     * One paint for all markers; setCarouselColor and drawOnRim set its color right before
     * drawing, so the last color set wins.
     */
    protected static Paint markerCenterPaint;

    private static int MARKER_SMALL_OFFSET_X = (int) (-13*GuiSettings.SIZE_MULTIPLICATOR);

    private static int MARKER_SMALL_OFFSET_Y = (int) (-32*GuiSettings.SIZE_MULTIPLICATOR);

    private static int MARKER_SMALL_FILLING_OFFSET_X = 0;
    public static int MARKER_SMALL_FILLING_OFFSET_Y = (int) (-20*GuiSettings.SIZE_MULTIPLICATOR);

    private static int MARKER_BIG_OFFSET_X = (int) (-17*GuiSettings.SIZE_MULTIPLICATOR);

    private static int MARKER_BIG_OFFSET_Y = (int) (-47*GuiSettings.SIZE_MULTIPLICATOR);

    private static int MARKER_BIG_FILLING_OFFSET_X = 0;

    private static int MARKER_BIG_FILLING_OFFSET_Y = (int) (-30*GuiSettings.SIZE_MULTIPLICATOR);

    public static float SMALL_MARKER_COLORDISK_SIZE = 8 * GuiSettings.SIZE_MULTIPLICATOR;
    private static float BIG_MARKER_COLORDISK_SIZE = 14 * GuiSettings.SIZE_MULTIPLICATOR;
    private static final float BIG_OFFMARKER_COLORDISK_SIZE = 14 * GuiSettings.SIZE_MULTIPLICATOR;
    private static final float RIM_CLICK_SIZE = GuiSettings.getDDP(35);

    protected Interpolators.Interpolator appearInterpolator;

    private Object tag;


    /**
     * Creates a new marker, loading the shared marker bitmaps on first use.
     * @param c context used to load the marker bitmaps
     */
    public DefaultMapMarker(Context c) {
        // The paint doubles as the flag that the shared resources are loaded.
        if (markerCenterPaint == null) {
            markerCenterPaint = new Paint();
            markerSmall = ((BitmapDrawable) c.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_map_marker_channel"))).getBitmap();
            markerBig = ((BitmapDrawable) c.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_map_marker_channel_current"))).getBitmap();
            markerBigOff = ((BitmapDrawable) c.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_map_marker_channel_current_off"))).getBitmap();
        }
        long time = System.nanoTime();
        // The animation runs from the big bitmap's height to 0 over 500,000,000 ns, i.e. 0.5 s
        // from construction. The value is added to y, so the pin starts lower and rises into
        // place.
        appearInterpolator = new Interpolators.OverBumpInterpolator(markerBig.getHeight(), 0.0, time, time + 500000000L);
    }

    public void setAppearAnimationDelay(int delay) {
        if (appearInterpolator != null){
            appearInterpolator.translateX(delay);
        }
    }

    @Override
    public float getSquaredTapDistance(float x, float y) {
        // Measures the tap against a point half the pin height above the anchor; with a size
        // factor of 1 and a small pin, y - (-16) moves the target 16 px up. The halving uses
        // integer division.
        return super.getSquaredTapDistance(x, y - (selected ? MARKER_BIG_OFFSET_Y / 2 : MARKER_SMALL_OFFSET_Y  /2));
    }
    @Override
    public void drawOnRim(Canvas canvas, final Point tmpPoint) {
        markerCenterPaint.setColor(getCarouselColor());
        // Disk and bitmap are both centered on the rim point, unlike drawYourself, which anchors
        // at the pin tip.
        canvas.drawCircle(tmpPoint.x, tmpPoint.y, BIG_OFFMARKER_COLORDISK_SIZE, markerCenterPaint);
        canvas.drawBitmap(markerBigOff, tmpPoint.x - markerBigOff.getWidth()/2 , tmpPoint.y - markerBigOff.getHeight() /2, null);
    }
    @Override
    public boolean drawYourself(Canvas canvas, Point coordPixels) {
        int tmpAppearOffset = 0;
        boolean ret = false;
        boolean restoreClipping = false;
        // While animating, the method returns true so the overlay requests another frame. The
        // interpolator is dropped once time passes its end, and that last frame still returns
        // true.
        if(appearInterpolator != null){
            long time = System.nanoTime();
            tmpAppearOffset = (int) appearInterpolator.getValue(time);
            if(time > appearInterpolator.getEndX()) {
                appearInterpolator = null;
            }
            ret = true;
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // Clips everything below the anchor line, so the rising pin stays hidden until it
            // crosses the anchor.
            canvas.clipRect(0, 0, 100000, coordPixels.y);
            restoreClipping = true;
        }
        if (selected) {
            canvas.drawCircle(coordPixels.x + MARKER_BIG_FILLING_OFFSET_X, coordPixels.y
                    + MARKER_BIG_FILLING_OFFSET_Y + tmpAppearOffset, BIG_MARKER_COLORDISK_SIZE, markerCenterPaint);
            canvas.drawBitmap(markerBig, coordPixels.x + MARKER_BIG_OFFSET_X,
                    coordPixels.y + tmpAppearOffset + MARKER_BIG_OFFSET_Y, null);
        } else {
            canvas.drawCircle(coordPixels.x + MARKER_SMALL_FILLING_OFFSET_X,
                    coordPixels.y + MARKER_SMALL_FILLING_OFFSET_Y + tmpAppearOffset,
                    SMALL_MARKER_COLORDISK_SIZE, markerCenterPaint);
            canvas.drawBitmap(markerSmall, coordPixels.x + MARKER_SMALL_OFFSET_X, coordPixels.y
                    + tmpAppearOffset
                    + MARKER_SMALL_OFFSET_Y, null);
        }
        if(restoreClipping){
            canvas.restore();
        }
        return ret;
    }

    @Override
    public void setCarouselColor(int nuColor) {
        // Sets the shared paint, so the next drawYourself uses this marker's color.
        markerCenterPaint.setColor(nuColor);
        super.setCarouselColor(nuColor);
    }

    @Override
    public boolean isPaintedIn(int nuAnchorPixelsX, int nuAnchorPixelsY, Rect bounds) {
            int xOffset = selected ? MARKER_BIG_OFFSET_X : MARKER_SMALL_OFFSET_X;
            int yOffset = selected ? MARKER_BIG_OFFSET_Y : MARKER_SMALL_OFFSET_Y;
            // Offsets are negative, so the rectangle is symmetric around the anchor; e.g. a small
            // pin at size factor 1 spans (x-13, y-32) to (x+13, y+32), twice the pin's drawn
            // height.
            return bounds.intersects(nuAnchorPixelsX + xOffset, 
					nuAnchorPixelsY + yOffset, 
					nuAnchorPixelsX - xOffset, 
					nuAnchorPixelsY - yOffset);
    }
    public void setTag(Object tag) {
        this.tag = tag;
    }
    public Object getTag() {
        return tag;
    }
    @Override
    public float getRimClickRectSize() {
        return RIM_CLICK_SIZE;
    }
}
