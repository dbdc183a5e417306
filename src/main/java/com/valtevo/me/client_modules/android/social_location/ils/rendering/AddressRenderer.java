/*
 * Draws an address as text onto a Canvas, using two static Paints for a headline and for detail
 * lines that the first constructed instance sets up from dimension resources and list colors.
 * Callers bind an address with setAddress and then call draw, which does nothing while no address
 * is bound. A titled address gets up to three lines (title, street, city) indented by 10
 * density-dependent pixels, plus a right-aligned, vertically centered icon for the icon variant.
 * Any other address gets only its address line at x.
 */
package com.valtevo.me.client_modules.android.social_location.ils.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddressWithIcon;

/**
 * Class that renders the text of an address, either a plain address or a titled
 * address (with an optional icon).
 */
public class AddressRenderer {
	
	private static Paint headLinePaint;
	
	private static Paint detailsPaint;
	
	protected IAddress address;
	
	public AddressRenderer(Context c) {
		// The paints are static and shared by every renderer, so only the first constructor call
		// reads text sizes and colors, and contexts passed later are ignored.
		if (headLinePaint == null) {
			headLinePaint = new Paint();
	  		headLinePaint.setAntiAlias(true);
	  		headLinePaint.setTextSize(c.getResources().
					getDimension(ResourceTranslator.getDimensionsId("result_list_headline_text_size")));
	  		headLinePaint.setColor(IlsConstants.Colors.listscreen_Headline);
	  		
	  		detailsPaint = new Paint();
	  		detailsPaint.setAntiAlias(true);
	  		detailsPaint.setTextSize(c.getResources().
					getDimension(ResourceTranslator.getDimensionsId("result_list_snippet_text_size")));
	  		detailsPaint.setColor(IlsConstants.Colors.listscreen_Snippet);
		}
	}
	
	/**
	 * Draws the address on Canvas.
	 * 
	 * @param isMoving when true, text is drawn without anti-aliasing
	 */
	public void draw(Canvas canvas, int x, int y, int w, int h, boolean isMoving) {
		if (address != null) {
			// Titled addresses are checked first, because any other IAddress falls through to
			// one-line drawing.
			if (address instanceof ITitledAddress) {
				drawLocalSearchResult(canvas, x, y, w, h, isMoving);
			} else {
				drawAddress(canvas, x, y, w, h, isMoving);
			}
		}
	}

	private void drawAddress(Canvas canvas, int x, int y, int w, int h, boolean isMoving) {
		// Anti-aliasing is set on the shared paints at each draw, so the last caller's moving flag
		// stays in effect for all renderers.
		headLinePaint.setAntiAlias(!isMoving);
		detailsPaint.setAntiAlias(!isMoving);
		
		int textX = x;

		Paint paint = headLinePaint;
		// Paint ascent is negative, so subtracting it puts the text's top 5 pixels below y; for
		// example, y=100 with ascent -12 gives baseline 117.
		canvas.drawText(address.getAddressLine(), textX, y + 5 - paint.ascent(), paint);
	}

	private void drawLocalSearchResult(Canvas canvas, int x, int y, int w, int h, boolean isMoving) {
		ITitledAddress sr = (ITitledAddress) address;
		
		headLinePaint.setAntiAlias(!isMoving);
		detailsPaint.setAntiAlias(!isMoving);
		
		int textX = x + GuiSettings.getDDP(10);
		
		Paint paint;
		if (sr.getTitle() != null) {
			paint = headLinePaint;
			canvas.drawText(sr.getTitle(), textX, y + 5 - paint.ascent(), paint);
		}
		
		// If getDDP(3) returns 3, then with y=0, a headline size of 16 and a detail ascent of -10,
		// the street baseline is 3+0+16+10+7=36.
		int streetTextY = (int) (GuiSettings.getDDP(3) + y + headLinePaint.getTextSize() - detailsPaint.ascent() + 7);
		
		paint = detailsPaint;
		if (sr.getAddressLine() != null) {
			canvas.drawText(address.getAddressLine(), textX, streetTextY, paint);
		}
		
		// The city line is placed one detail text size plus 3 DDP below the street baseline, even
		// when the street line was not drawn.
		int cityTextY = (int) (streetTextY + detailsPaint.getTextSize() + GuiSettings.getDDP(3));
		
		paint = detailsPaint;
		if (sr.getCityName() != null) {
			canvas.drawText(address.getCityName(), textX, cityTextY, paint);
		}
		
		// The icon of this variant must be a BitmapDrawable for the cast below to succeed.
		if (sr instanceof TitledAddressWithIcon) {
			// address with icon: draw the icon right-aligned, vertically centered
			Bitmap addrIcon = ((BitmapDrawable) ((TitledAddressWithIcon) sr).getIcon()).getBitmap();
			// The icon's right edge ends 10 DDP inside x+w, and its top is y plus half the spare
			// height; for example, h=60 with a 40-pixel icon gives y+10.
			canvas.drawBitmap(addrIcon, x+w-addrIcon.getWidth()-GuiSettings.getDDP(10), y+(h-addrIcon.getHeight())/2, null);
		}
	}
	
	/**
	 * Sets address this renderer is bound to.
	 */
	public void setAddress(IAddress address) {
		this.address = address;
	}
	
	public IAddress getAddress() {
		return address;
	}

	public void cleanUp() {
		
	}
}
