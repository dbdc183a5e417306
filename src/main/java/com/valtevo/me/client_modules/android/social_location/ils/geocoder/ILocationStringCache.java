/*
 * Looks up addresses for coordinates within a tolerance, either from cache only or with a waiter
 * to notify; a waiter can be withdrawn.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface ILocationStringCache
{
	public IAddress getAddress(Coord position, int inaccuracy, ILocationStringWaiter waiter);

	public void abortRequest(ILocationStringWaiter toDestroy);

	public IAddress getCachedAddress(Coord position, int inaccuracy);
}
