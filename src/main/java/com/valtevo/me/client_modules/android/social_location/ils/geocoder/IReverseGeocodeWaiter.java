/*
 * Receives the address that was asked about together with the coordinate found for it.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface IReverseGeocodeWaiter
{
	void handleReverseGeocoded(IAddress request, Coord loc);
}
