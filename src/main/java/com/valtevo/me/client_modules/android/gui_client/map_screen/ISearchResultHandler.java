package com.valtevo.me.client_modules.android.gui_client.map_screen;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;

/**
 * Receives geocoder results, possibly over several calls; only the last call has isFinal set to
 * true.
 */
public interface ISearchResultHandler {
	/**
	 * Method that will be triggered when search results are delivered
	 * @param sobj
	 * @param isFinal true, if this is the final call (there will be no more calls to this method in this result queue)
	 */
	public void handleResults(IAddress[] sobj, boolean isFinal);
}
