/*
 * Source of device locations: starts and stops updates, registers listeners that receive each fix,
 * and answers with the most recent fix.
 */
package com.valtevo.me.client_modules.android.social_location.ils.location;

import android.location.Location;
import android.location.LocationListener;

public interface IlsLocationProvider {

	public void enablePositionUpdates();

	public void disablePositionUpdates();

	public void addLocationListener(LocationListener listener);
	
	public void removeLocationListener ( LocationListener listener );
	
	public Location getLatestLocation();
	
}
