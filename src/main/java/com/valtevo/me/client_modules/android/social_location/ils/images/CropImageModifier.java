package com.valtevo.me.client_modules.android.social_location.ils.images;

import android.graphics.Bitmap;

import com.valtevo.me.client_modules.android.tools.Utilities;

/**
 * allowCropping picks one of the two Utilities rescalers. It is fixed at construction, so an
 * instance always applies the same strategy to every image.
 */
public class CropImageModifier implements IPictureModifier {

	private int fillWidth;
	private int fillHeight;
	private boolean allowCropping;

	/**
	 * Rescales the image in a way that it fills the given area
	 * @param fillWidth
	 * @param fillHeight
	 * @param allowCropping true if the image might be cropped, false if the aspect ratio is kept and the image is scaled to fit.
	 */
	public CropImageModifier ( int fillWidth, int fillHeight, boolean allowCropping ) {
		this.fillWidth = fillWidth;
		this.fillHeight = fillHeight;
		this.allowCropping = allowCropping;

	}

	@Override
	public Bitmap applyModifications(Bitmap original) {
		Bitmap result;
		if ( allowCropping ) {
			result = Utilities.getRescaledBitmapToFill(original, fillWidth, fillHeight);
		} else {
			result = Utilities.getRescaledBitmapWithSameAspectRatio( original, fillWidth, fillHeight );
		}
		return result;
	}

}
