/*
 * Looks up coordinates for addresses, either from cache only or with a waiter to notify;
 * abortRequest withdraws a waiter.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface IReverseGeocodeCache
{
	public Coord getReverseGeocoding(IAddress request, IReverseGeocodeWaiter waiter);

	public void abortRequest(IReverseGeocodeWaiter reverseGeocodeWaiter);

	public Coord getCachedReverseGeocoding(IAddress request);
}
