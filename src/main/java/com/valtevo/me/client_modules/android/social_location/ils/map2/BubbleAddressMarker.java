/*
 * Draws an address marker on the map: an icon at the anchor and, once shown, an info bubble above
 * it with a title, an address line and a city. All instances share the drawables and paints, which
 * are loaded once by the first constructor call. showBubble and hideBubble start a fade whose
 * current value, lastAlpha, drawYourself reads each frame. The bubble's text and size are laid out
 * lazily in rebuildBubble whenever bubbleDirty is set. While the bubble can be seen, isPaintedIn
 * tests the bubble's area instead of the icon's.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.overlays.DefaultMapMarker;
import com.valtevo.me.client_modules.android.gui_client.widgets.Interpolators;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.trax.shared.shape.Coord;

public class BubbleAddressMarker extends DefaultMapMarker {
    
    /**
     * Starts in density-independent units and is converted to pixels in place by the first
     * constructor call, which is why the conversion must run only once.
     */
    private static int BUBBLE_PADDING = 15;

    private static int TITLE_PADDING = 3;

    // in nanoseconds
    private static long ANIMATION_TIME = 250000000;

    private static Point offsetSmall = new Point((int) (-17 * GuiSettings.SIZE_MULTIPLICATOR),
                                                 (int) (-32 * GuiSettings.SIZE_MULTIPLICATOR));
    private static Point offsetBig = new Point((int) (-23 * GuiSettings.SIZE_MULTIPLICATOR),
                                               (int) (-42 * GuiSettings.SIZE_MULTIPLICATOR));

    private static Drawable iconSmall;
    private static Drawable iconBig;
    private static Drawable bubbleBackLeft;
    private static Drawable bubbleBackRight;
    private static Drawable bubblePin;

    /**
     * The value given here is replaced on first construction by the pin's height minus its shadow
     * width: the part of the bubble's height taken by the pin below the background.
     */
    private static int     pinPartOffset  = GuiSettings.getDDP(15);
    private static float   MAX_ALPHA      = 0.7f;
    /**
     * Shown as the address line while no address is set.
     */
    private static String  findingAddressString = null;

    /**
     * These paints are shared by every marker, and drawBubble overwrites their alpha each time it
     * draws.
     */
    private static Paint bubbleTitlePaint;
    private static Paint bubbleAddressPaint;

    /**
     * Current bubble opacity from 0 to 1, saved each frame so a new fade starts from where the
     * last one stopped.
     */
    private float     lastAlpha         = 0;

    /**
     * Set whenever the address or coordinate changes, so that width, height and text are
     * recomputed before the next draw or hit test.
     */
    private boolean bubbleDirty       = true;
    private int     bubbleWidth       = 100;
    private int     bubbleHeight      = 100;
    private int     tmpAppearOffset   = 0;

    private ITitledAddress address;

    private TickerTextView bubbleTitle;
    private TickerTextView bubbleAddress;
    private TickerTextView bubbleCity;

    private Drawable customIconSmall;
    private Point customOffsetSmall;
    private Drawable customIconBig;
    private Point customOffsetBig;

    private Interpolators.Interpolator alphaInterpolator;
    
    private boolean pausePainting;

    public BubbleAddressMarker(Context context){
        this(context, null, 0);
    }
    
    /**
     * A null address leaves coord untouched, and the bubble shows the finding-address text. The
     * appear animation starts timeFromCreation nanoseconds later, so markers built together drop
     * in one after another.
     */
    public BubbleAddressMarker(Context context, ITitledAddress address, long timeFromCreation){
        super(context);
        setAppearAnimationDelay((int) timeFromCreation);

        this.address = address;
        if (address != null){
            coord = address.getPosition();
        }
        
        // Guards the one-time static setup; iconSmall is the flag, so the in-place pixel
        // conversion of the paddings is not applied twice.
        if (iconSmall == null){
            BUBBLE_PADDING  = GuiSettings.getDDP(BUBBLE_PADDING);
            TITLE_PADDING   = GuiSettings.getDDP(TITLE_PADDING);
            
            iconSmall = context.getApplicationContext().getResources()
                               .getDrawable(ResourceTranslator.getDrawableId("sl_map_marker_small"));
            iconBig = context.getApplicationContext().getResources()
                             .getDrawable(ResourceTranslator.getDrawableId("sl_map_marker_big"));

            bubbleBackLeft = context.getApplicationContext().getResources()
                                    .getDrawable(ResourceTranslator.getDrawableId("sl_map_bubble_l"));
            bubbleBackRight = context.getApplicationContext().getResources()
                                     .getDrawable(ResourceTranslator.getDrawableId("sl_map_bubble_r"));
            bubblePin = context.getApplicationContext().getResources()
                               .getDrawable(ResourceTranslator.getDrawableId("sl_map_bubble_pin"));

            pinPartOffset = bubblePin.getIntrinsicHeight() - IlsConstants.Layout.SHADOW_WIDTH_LIGHT;

            bubbleTitlePaint = new Paint();
            bubbleTitlePaint.setAntiAlias(true);
            bubbleTitlePaint.setColor(Color.WHITE);
            bubbleTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            
            bubbleTitlePaint.setTextSize(GuiSettings.getDDP(21));
    
            bubbleAddressPaint = new Paint(bubbleTitlePaint);
            bubbleAddressPaint.setTypeface(Typeface.DEFAULT);
            
            bubbleAddressPaint.setTextSize(GuiSettings.getDDP(18));
            
            findingAddressString = context.getString(ResourceTranslator.getStringId("finding_address"));
        }
        
        // Local value that shadows the field; it only bounds the text views, while the bubbleWidth
        // field is computed later from the text actually used.
        float bubbleWidth = GuiSettings.getDDP(220);

        bubbleTitle = new TickerTextView("");
        bubbleTitle.setPaint(bubbleTitlePaint);
        // The title may lay out up to 1.3 times the visible width and may tick, and drawBubble
        // keeps asking for repaints while it does.
        bubbleTitle.setMaxWidth(1.3f * bubbleWidth);
        bubbleTitle.setVisibleWidth(bubbleWidth);
        bubbleTitle.setMaxLines(1);
        bubbleTitle.allowTicking(true);
        
        bubbleAddress = new TickerTextView("");
        bubbleAddress.setPaint(bubbleAddressPaint);
        bubbleAddress.setMaxWidth(bubbleWidth);
        bubbleAddress.setVisibleWidth(bubbleWidth);
        bubbleAddress.allowTicking(false);
        bubbleAddress.setMaxLines(2);

        bubbleCity = new TickerTextView("");
        bubbleCity.setPaint(bubbleAddressPaint);
        bubbleCity.setMaxWidth(bubbleWidth);
        bubbleCity.setVisibleWidth(bubbleWidth);
        bubbleCity.allowTicking(false);
        bubbleCity.setMaxLines(1);
    }

    /**
     * Fades the bubble to full opacity over ANIMATION_TIME, starting from lastAlpha so that
     * reversing a running hide is smooth.
     */
    public void showBubble() {
        long now = System.nanoTime();
        alphaInterpolator = new Interpolators.HyperbelInterpolator(lastAlpha, 1,
                                                          now, now + ANIMATION_TIME);
    }

    /**
     * For example, hiding at lastAlpha 0.6 animates from 0.6 down to 0 over 250 ms.
     */
    public void hideBubble() {
        long now = System.nanoTime();
        alphaInterpolator = new Interpolators.HyperbelInterpolator(lastAlpha, 0,
                                                          now, now + ANIMATION_TIME);
    }

    public void setCustomIcons(Drawable smallIcon, Point smallOffset, Drawable bigIcon, Point bigOffset) {
        customIconSmall = smallIcon;
        customOffsetSmall = smallOffset;
        customIconBig = bigIcon;
        customOffsetBig = bigOffset;
    }

    /**
     * Drops the custom icons and offsets so the defaults are used again, then lets the base class
     * clean up.
     */
    @Override
    public void cleanUp() {
        customIconSmall = null;
        customOffsetSmall = null;
        customIconBig = null;
        customOffsetBig = null;

        super.cleanUp();
    }

    @Override
    public boolean drawYourself(Canvas canvas, Point anchor) {
        boolean needRepaint = false;
        
        // While paused, nothing is drawn and no repaint is requested.
        if (!pausePainting){

            Drawable icon = selected ? (customIconBig == null ? iconBig : customIconBig) : (customIconSmall == null ? iconSmall : customIconSmall);
            Point offset = selected ? (customOffsetBig == null ? offsetBig : customOffsetBig) : (customOffsetSmall == null ? offsetSmall : customOffsetSmall);
    
            if (alphaInterpolator != null) {
                long now = System.nanoTime();
                // A repaint is requested only until the fade reaches its end time.
                needRepaint = now < alphaInterpolator.getEndX();
                lastAlpha = (float) alphaInterpolator.getValue(System.nanoTime());
            }
    
            // The drop-in offset from the base class's appear animation moves the icon vertically
            // until that animation ends.
            tmpAppearOffset = 0;
            boolean isClipped = false;
            if (appearInterpolator != null) {
                long now = System.nanoTime();
                tmpAppearOffset = (int) appearInterpolator.getValue(now);
                // After its end time the interpolator is cleared, so later frames skip the offset
                // and the clip, but this frame still asks for one more repaint.
                if (now > appearInterpolator.getEndX()) {
                    appearInterpolator = null;
                }
                needRepaint = true;
                // Clipping to the rows above the anchor keeps the dropping icon from being drawn
                // below its anchor point.
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(0, 0, 100000, anchor.y);
                isClipped = true;
            }
    
            int x = anchor.x + offset.x;
            int y = anchor.y + offset.y + tmpAppearOffset;
            icon.setBounds(x, y, x + icon.getIntrinsicWidth(), y + icon.getIntrinsicHeight());
            // The icon fades out as the bubble fades in: at lastAlpha 0.5 the icon gets alpha 127.
            icon.setAlpha(Utilities.clamp((int) ((1 - lastAlpha) * 255), 0, 255));
            icon.draw(canvas);
            needRepaint |= drawBubble(canvas, anchor, icon, offset);
            if (isClipped) {
                canvas.restore();
            }
        }

        return needRepaint;
    }

    /**
     * Draws the bubble centred on anchor.x with its bottom at anchor.y, as two background halves
     * over a pin, then the text lines stacked downwards. It returns true while the title is still
     * ticking. Once any show or hide has run, it lays out and draws the bubble every frame, even
     * when lastAlpha has faded to 0.
     */
    private boolean drawBubble(Canvas canvas, Point anchor, Drawable icon, Point offset) {
        boolean needRepaint = false;

        if (alphaInterpolator != null) {
            if (bubbleDirty) {
                rebuildBubble();
            }

            int x = anchor.x - bubbleWidth / 2;
            int y = anchor.y - bubbleHeight;

            // The background stops pinPartOffset above the bottom, and the pin fills that gap down
            // to the anchor.
            int tmpY = y + bubbleHeight - pinPartOffset;
            bubbleBackLeft.setBounds(x, y, x + bubbleWidth / 2, tmpY);
            int tmpX = x + bubbleWidth / 2;
            bubbleBackRight.setBounds(tmpX, y, tmpX + bubbleWidth / 2, tmpY);

            // The background is capped at 70 percent opacity: at lastAlpha 0.5 it gets alpha 89,
            // while the pin gets 127.
            int alpha = (int) (255 * lastAlpha * MAX_ALPHA);
            bubbleBackLeft.setAlpha(alpha);
            bubbleBackRight.setAlpha(alpha);
            bubbleBackLeft.draw(canvas);
            bubbleBackRight.draw(canvas);

            alpha = (int) (255 * lastAlpha);
            tmpX = anchor.x - bubblePin.getIntrinsicWidth() / 2;
            bubblePin.setBounds(tmpX,
                    anchor.y - bubblePin.getIntrinsicHeight(), tmpX + bubblePin.getIntrinsicWidth(),
                    anchor.y
            );
            bubblePin.setAlpha(alpha);
            bubblePin.draw(canvas);

            // The text is drawn 1.3 times more opaque than the pin, capped at 255: a pin alpha of
            // 127 gives the text 165.
            alpha = Utilities.clamp((int) (alpha * 1.3f), 0, 255);
            bubbleTitlePaint.setAlpha(alpha);
            bubbleAddressPaint.setAlpha(alpha);

            x += BUBBLE_PADDING;
            y += BUBBLE_PADDING;
            
            // Empty lines have height 0 and are skipped, so they take up no space; only a drawn
            // title adds TITLE_PADDING below itself.
            int currentHeight = getTextHeight(bubbleTitle);
            if (currentHeight > 0){
                bubbleTitle.paint(canvas, bubbleTitlePaint, x, y, false);
                needRepaint |= bubbleTitle.tickers();
                y += TITLE_PADDING + currentHeight;
            }
            
            currentHeight = getTextHeight(bubbleAddress);
            if (currentHeight > 0){
                bubbleAddress.paint(canvas, bubbleAddressPaint, x, y, false);
                y += currentHeight;
            }

            currentHeight = getTextHeight(bubbleCity);
            if (currentHeight > 0){
                bubbleCity.paint(canvas, bubbleAddressPaint, x, y, false);
                y += currentHeight;
            }
        }
        return needRepaint;
    }

    /**
     * Fills the three text views and computes the bubble size from them. With no address set, only
     * the finding-address text is shown. The width is twice the padding plus the widest used line.
     * The height is twice the padding plus pinPartOffset plus each non-empty line's height. For
     * example, with padding 15, pin part 20, a title 21 high, two address lines of 18 and one city
     * line of 18, the height is 30 + 20 + 3 + 21 + 36 + 18 = 128.
     */
    private void rebuildBubble() {
        String titleText = "";
        String addressText = findingAddressString;
        String cityText = "";
        IAddress address = this.address;
        if (address != null) {
            if (address instanceof ITitledAddress) {
                titleText = ((ITitledAddress) address).getTitle();
            }
            addressText = address.getAddressLine();
            cityText = address.getCityName();
        }

        bubbleTitle.setText(titleText);
        bubbleAddress.setText(addressText);
        bubbleCity.setText(cityText);

        bubbleWidth  = (int) (BUBBLE_PADDING * 2 + Math.max(bubbleCity.getUsedWidth(), Math.max(bubbleTitle.getUsedWidth(), bubbleAddress.getUsedWidth())));
        
        bubbleHeight = BUBBLE_PADDING * 2 + pinPartOffset;
        
        int textHeight = getTextHeight(bubbleTitle);
        bubbleHeight += textHeight > 0 ? TITLE_PADDING + textHeight : 0;
        bubbleHeight += getTextHeight(bubbleAddress);
        bubbleHeight += getTextHeight(bubbleCity);
        
        bubbleDirty = false;
    }

    /**
     * The height is the number of laid-out lines times the paint's text size, or 0 for null or
     * empty text.
     */
    private int getTextHeight(TickerTextView textView){
        return (textView.getText() != null && textView.getText().length() > 0) ? (int) (textView.computeRealLineCount() * textView.getPaint().getTextSize()) : 0;
    }

    @Override
    public boolean isPaintedIn(int nuAnchorPixelsX, int nuAnchorPixelsY, Rect nuClipping) {
        // A marker without a coordinate is never treated as painted.
        if (coord == null) {
            return false;
        } else if (alphaInterpolator == null || (lastAlpha == 0 && alphaInterpolator.getEndY() == 0)) {
            return super.isPaintedIn(nuAnchorPixelsX, nuAnchorPixelsY, nuClipping);
        } else {
            if (bubbleDirty) {
                rebuildBubble();
            }
            // Otherwise the same box that drawBubble fills, centred horizontally on the anchor and
            // ending at it, is tested against the clipping rectangle.
            int tmpX = bubbleWidth / 2;
            return nuClipping.intersects(nuAnchorPixelsX - tmpX,
                                         nuAnchorPixelsY - bubbleHeight, nuAnchorPixelsX + tmpX,
                                         nuAnchorPixelsY);
        }
    }

    public void setCoord(Coord nuCoord) {
        // Stores a new Coord built from the argument rather than the caller's instance.
        coord = new Coord(nuCoord);
        bubbleDirty = true;
    }

    public void setAddress(ITitledAddress address) {
        this.address = address;
        bubbleDirty = true;
    }
    
    /**
     * Uses the same choice as drawYourself: a custom icon when one is set, otherwise the shared
     * big or small one, depending on selection.
     */
    public Drawable getCurrentIcon(){
        return selected ? (customIconBig == null ? iconBig : customIconBig) : (customIconSmall != null ? customIconSmall : iconSmall);
    }

    public Point getCurrentIconOffset(){
        return selected ? (customOffsetBig == null ? offsetBig : customOffsetBig) : (customOffsetSmall == null ? offsetSmall : customOffsetSmall);
    }
    
    public void pausePainting(boolean pausePainting){
        this.pausePainting = pausePainting;
    }

    public ITitledAddress getAddress() {
        return address;
    }

}
