/*
 * Geocoding operations: one maps a Coord to a single address, and the others map an address or a
 * free-text query to arrays of candidates; each may fail with IOException.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

public interface IGeoCoder
{
	public IAddress loadAddressToCoord(Coord coord) throws IOException;

	public IAddress loadCoordToAddress(IAddress address) throws IOException;

	public IAddress[] loadCoordCandidatesToAddress(IAddress address) throws IOException;

	public IAddress[] loadCoordCandidatesToFreeQuery(String address) throws IOException;
}
