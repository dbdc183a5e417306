package com.valtevo.me.client_modules.android.social_location.ils.images;

import android.widget.ImageView;

/**
 * PictureLoader returns at once from both methods. It shows a cached bitmap directly and otherwise
 * downloads in the background.
 */
public interface IPictureLoader {

	/**
	 * Loads an image from the specified URL and displays it in a given imageView
	 * @param url
	 * @param imageView
	 */
	public void loadImage ( String url, ImageView imageView );

	/**
	 * Loades an image from the specified URL and displays it in a given imageView, after redering is completed
	 * pictureModifier is applied to the image.
	 * @param url
	 * @param imageView
	 * @param pictureModifier
	 */
	public void loadImage(String url, ImageView imageView,
			IPictureModifier pictureModifier);

}
