/*
 * URL-keyed bitmap store; callers check isCached before get, then put after downloading.
 */
package com.valtevo.me.client_modules.android.social_location.ils.images;

import android.graphics.Bitmap;

public interface IPictureCache {
	
	public boolean isCached ( String url );
	
	public Bitmap get ( String url );
	
	public void put ( String url, Bitmap toCache );

}
