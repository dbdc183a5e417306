/*
 * Sits between an IlsLocationProvider and its own listeners, passing on only fixes that moved far
 * enough from the last one delivered. Enabling registers this object with the source before
 * starting it, so the source's first fix is not missed. Disabling unregisters before stopping.
 * Latest-location queries go straight to the source, while latestLocation here only serves the
 * movement filter. Manual positions are kept separately and do not change which fixes are
 * delivered.
 */
package com.valtevo.me.client_modules.android.social_location.ils.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.trax.shared.shape.Coord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class IlsLocationManager implements IlsLocationProvider, IFakePositionHolder,
		LocationListener {

	private final IlsLocationProvider alternativePositionSource;
	private final List<LocationListener> locationListeners = Collections
			.synchronizedList(new ArrayList<LocationListener>());
	private boolean isManuallyPositioning = false;
	/**
	 * Holds a copy of the last delivered fix, which is the reference point for hasLocationChanged.
	 */
	private Location latestLocation = null;
	private Coord currentFakePosition;

	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");;

	/**
	 * Create and initialize the standard IlsLocationManager 
	 */
	public IlsLocationManager(IlsLocationProvider alternativePositionSource) {

		this.alternativePositionSource = alternativePositionSource;
	}

	@Override
	public void enablePositionUpdates( ) {

		alternativePositionSource.addLocationListener(this);
		alternativePositionSource.enablePositionUpdates();
	}

	@Override
	public void disablePositionUpdates() {
		alternativePositionSource.removeLocationListener(this);
		alternativePositionSource.disablePositionUpdates();
	}


	protected void updateListener(Location nuLocation) {
		// A null fix, or one within half the previous accuracy, is dropped.
		if (nuLocation != null && hasLocationChanged(latestLocation, nuLocation)) {

			if (latestLocation == null) {
				latestLocation = new Location(nuLocation);
			} else {
				latestLocation.set(nuLocation);
			}

			AqLog.d(this, "Notifying listeners about LU (timestamp: "
					+ dateFormat.format(new Date(nuLocation.getTime()))
					+ "): " + nuLocation);

			// Iterating a synchronizedList needs this block on the list itself, or a concurrent
			// add or remove can break the loop.
			synchronized (locationListeners) {
				for (LocationListener aListener : locationListeners) {
					if (aListener != null) {
						aListener.onLocationChanged(nuLocation);
					}
				}
			}
		}
	}

	@Override
	public void addLocationListener(LocationListener toAdd) {
		locationListeners.add(toAdd);
	}

	@Override
	public void removeLocationListener(LocationListener toRemove) {
		locationListeners.remove(toRemove);
	}

	@Override
	public Location getLatestLocation() {
		return alternativePositionSource.getLatestLocation();
	}

	/**
	 * Only stores the coordinate; nothing here turns it into a Location for listeners.
	 */
	@Override
	public void feedPosition(Coord nuPosition) {
		this.currentFakePosition = nuPosition;
	}

	@Override
	public Coord getLatestFakePosition() {
		return currentFakePosition;
	}

	public boolean isManuallyPositioning() {
		return isManuallyPositioning;
	}

	public void toggleManualPositioning(boolean toggle) {
		this.isManuallyPositioning = toggle;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (hasLocationChanged(latestLocation, location)) {
				updateListener(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		synchronized (locationListeners) {
			for (LocationListener aListener : locationListeners) {
				if (aListener != null) {
					aListener.onStatusChanged(provider, status, extras);
				}
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		synchronized (locationListeners) {
			for (LocationListener aListener : locationListeners) {
				if (aListener != null) {
					aListener.onProviderEnabled(provider);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		synchronized (locationListeners) {
			for (LocationListener aListener : locationListeners) {
				if (aListener != null) {
					aListener.onProviderDisabled(provider);
				}
			}
		}
	}
	
	/**
	 * True for any non-null fix when there is no earlier one; otherwise the new fix must lie more
	 * than half the old accuracy away. Example: with an old accuracy of 20 m, a fix 12 m away
	 * passes because 12 > 10, while one 8 m away does not.
	 */
	public static boolean hasLocationChanged ( Location oldLocation, Location nuLocation ) {
		return (nuLocation != null && (oldLocation == null || oldLocation
				.distanceTo(nuLocation) > oldLocation.getAccuracy() / 2));
	}

}
