package com.valtevo.me.client_modules.android.social_location.ils.images;

import android.graphics.Bitmap;

/**
 * PictureLoader calls this off the UI thread, and passes null when decoding failed.
 */
public interface IPictureModifier {

	/**
	 * Interface to implement picture modifications, e.g. convert bitmap to rounded bitmap.
	 * @param original Original bitmap
	 * @return Bitmap with applied modifications
	 */
	public Bitmap applyModifications ( Bitmap original );
}
