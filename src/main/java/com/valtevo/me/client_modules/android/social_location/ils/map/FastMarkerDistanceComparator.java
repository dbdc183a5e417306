/*
 * Orders addresses by their approximate distance from a reference coordinate, nearest first, once
 * setRefLocation has been called. Null addresses sort after all others. With no reference set,
 * every pair compares equal.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Comparator;

public  class FastMarkerDistanceComparator implements Comparator<IAddress>{

	/**
	 * Null until setRefLocation is called; until then compare returns 0 for every pair.
	 */
	private Coord refLocation;
	@Override
	/**
	 * proceeds the markers whose distances from the referenced position
	 * are closer.
	 */
	public int compare(IAddress oneMarker, IAddress otherMarker) {
		int modulo = 0;

		// If oneMarker is null and otherMarker is not, the result is 1, so the null entry sorts
		// last; if both are null, the result stays 0.
		if((refLocation != null)&&((oneMarker != null)||(otherMarker != null))){
			if (oneMarker == null) {
				modulo = 1;
			} else if (otherMarker == null) {
				modulo = -1;
			} else {

				// Uses the fast distance from the WGS84 singleton, and equal distances leave the
				// result at 0.
				double oneDist = WGS84.getInstance().getDistanceFast(refLocation,
																	 oneMarker.getPosition());
				double otherDist = WGS84.getInstance().getDistanceFast(refLocation,
																	  otherMarker.getPosition());

				if (oneDist < otherDist) {
					modulo = -1;
				} else if (oneDist > otherDist) {
					modulo = 1;
				}
			}
		}
		return modulo;
	}

	public void setRefLocation(Coord refLocation) {
		this.refLocation = refLocation;
	}

	public Coord getRefLocation() {
		return refLocation;
	}

}
