/*
 * Callback that receives the favorite count after each list update.
 */
package com.valtevo.me.client_modules.android.social_location.ils.favorites;

public interface IFavoritesUpdatedListener {

	public void favListUpdated(int nuAmount);
	
}
