/*
 * Receives the coordinate that was asked about together with its looked-up address.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface ILocationStringWaiter
{
	void handleLocationStringFound(Coord loc, IAddress address);
}
