/*
 * Reports device positions from the platform LocationManager to registered listeners and remembers
 * the latest fix. enablePositionUpdates first starts a background task that picks the best
 * last-known fix across all providers and pushes it through updateListener. It then requests live
 * updates for both fine and coarse criteria on the main looper. Live fixes arrive through the
 * LocationListener callbacks, which forward to the same updateListener, so latestLocation is
 * written from both the background thread and the main thread and is guarded by this object's
 * lock. Status and provider callbacks are passed to the listeners unchanged.
 */
package com.valtevo.me.client_modules.android.social_location.ils.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.valtevo.me.client_modules.android.tools.AqLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uses the Android build in location based services to retrieving location updates from
 * GPS and network providers.
 */
public class AndroidPositionProvider implements IlsLocationProvider, LocationListener {

    /**
     * Serves as the minimum interval between live updates in milliseconds, and as the age, 4000
     * ms, within which a last-known fix counts as fresh.
     */
    public static final int LOCATION_UPDATE_MIN_TIME = 4000;
    /**
     * Minimum movement in meters before the platform delivers another update.
     */
    public static final int LOCATION_UPDATE_MIN_DISTANCE = 10;

    protected static String LOCATION_UPDATE_ACTION = "com.valtevo.me.client_modules.android.social_location.ils.LOCATION_UPDATE_ACTION";

    private LocationManager locationManager;
    private PendingIntent updatePI;
    private Criteria updateCriteriaFine = new Criteria();
    private Criteria updateCriteriaCoarse = new Criteria();

    /**
     * synchronizedList guards single add and remove calls, but iteration still needs an explicit
     * synchronized block on the list, which each notify loop uses.
     */
    private final List<LocationListener> locationListeners = Collections.
    	synchronizedList ( new ArrayList< LocationListener > () );

    private Location latestLocation = null;

    private Context context;

	protected BroadcastReceiver locationUpdateReceiver = new LocationBroadcastReceiver("fine");

	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");;

    /**
     * Creates the AndroidPositionProvider. Location updates are requested by
     * {@link #enablePositionUpdates() } and stopped by {@link #disablePositionUpdates() }
     * @param context
     */
    public AndroidPositionProvider ( Context context ) {
       this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
       // Keeps the application context instead of the given one, so this provider does not hold on
       // to the caller's context.
       this.context = context.getApplicationContext();
       updateCriteriaFine.setAccuracy(Criteria.ACCURACY_FINE);
       updateCriteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);

    }
    
	@Override
	public void enablePositionUpdates() {
		
		runLastLocationTask();
		requestLocationUpdates();
		
	}

	private void requestLocationUpdates() {
		
		// Records whether the fine request succeeded, so the warning after a coarse failure fires
		// only when neither criteria found a provider.
		boolean gotProvider = false;
		
		// requestLocationUpdates throws IllegalArgumentException when no provider matches the
		// criteria, so each request is wrapped on its own and one failure does not stop the other.
		try {
			locationManager.requestLocationUpdates(LOCATION_UPDATE_MIN_TIME,
					LOCATION_UPDATE_MIN_DISTANCE, updateCriteriaFine, this, Looper.getMainLooper());
			gotProvider = true;
			
		} catch ( IllegalArgumentException e ) {
			
			AqLog.d(this, "No location provider matching fine criteria: " + updateCriteriaFine );
			
		}
		
		try {
			locationManager.requestLocationUpdates(LOCATION_UPDATE_MIN_TIME,
					LOCATION_UPDATE_MIN_DISTANCE, updateCriteriaCoarse, this, Looper.getMainLooper());
			
		} catch ( IllegalArgumentException e ) {
			
			AqLog.d(this, "No location provider matching fine criteria: " + updateCriteriaFine );
			
			if ( !gotProvider ) {
				
				AqLog.w(this, "No location provider available");
			}
			
		}
	}

	private void runLastLocationTask() {
		AsyncTask<Void, Void, Void> findLastLocationTask = new AsyncTask< Void, Void, Void >() {

			@Override
			protected Void doInBackground(Void... params) {
				long currentTime = System.currentTimeMillis();
				
				// Example: at time 100000 the cut-off is 96000, so a fix stamped 97000 counts as
				// fresh and one stamped 90000 as stale.
				Location lastKnownLocation = getLastBestLocation( currentTime-LOCATION_UPDATE_MIN_TIME );
				
				AqLog.d(AndroidPositionProvider.this, "Getting last best location...DONE: " + lastKnownLocation );
				
				// Runs on the task's background thread; updateListener ignores the null result
				// when no provider has a fix.
				updateListener(lastKnownLocation);			

				return null;
			}
		};
		
		findLastLocationTask.execute();
	}

	/**
	 * Find last matching location
	 * @param minimumTime the minmum recorded time which is acceptable for this location
	 * @return last matching location
	 */
	private Location getLastBestLocation(long minimumTime) {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		// Iterate through all the providers on the system, keeping
		// note of the most accurate result within the acceptable time limit.
		// If no result is found after minimumTime, return the newest Location.
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();

				// Fresh fixes compete on accuracy and stale ones on age. A fresh fix always beats
				// a stale one, because the stale branch leaves bestAccuracy at its start value,
				// and once a fresh fix sets bestTime above minimumTime no stale time can exceed
				// it. Example: a stale fix with accuracy 5 is replaced by a fresh one with
				// accuracy 50.
				if (time > minimumTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < minimumTime && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		return bestResult;
	}
	
	
	@Override
	public void disablePositionUpdates() {
		if (locationManager != null ) {
			locationManager.removeUpdates(this);
		}
	}
	
	
	protected void updateListener ( Location nuLocation ) {
		if (nuLocation != null) {
			
			// A copy is kept, so later changes to the caller's Location do not alter it. The lock
			// keeps getLatestLocation from copying it half set.
			synchronized ( this ) {
				if ( latestLocation == null ) {
					latestLocation = new Location(nuLocation);
				} else {
					latestLocation.set(nuLocation);
				}
			}
			
			// Listeners receive the caller's Location itself, not the stored copy.
			synchronized ( locationListeners ) {
				for ( LocationListener aListener : locationListeners ) {
					if ( aListener != null ) {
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
	public synchronized Location getLatestLocation() {
		Location location = null;
		if ( latestLocation != null ) {
			location = new Location(latestLocation);
		} else {
			// With no stored fix yet, this starts a background lookup and returns null; the
			// lookup's result reaches only later calls and the listeners.
			runLastLocationTask();
		}

		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
			updateListener(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		synchronized ( locationListeners ) {
			for ( LocationListener aListener : locationListeners ) {
				if ( aListener != null ) {
					aListener.onStatusChanged(provider, status, extras);
				}
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		synchronized ( locationListeners ) {
			for ( LocationListener aListener : locationListeners ) {
				if ( aListener != null ) {
					aListener.onProviderEnabled(provider);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		// Re-runs both criteria requests against the providers enabled at this moment before
		// forwarding the event.
		this.requestLocationUpdates();
		
		synchronized ( locationListeners ) {
			for ( LocationListener aListener : locationListeners ) {
				if ( aListener != null ) {
					aListener.onProviderDisabled(provider);
				}
			}
		}
		
	}

	/**
	 * Takes the fix carried under the "location" extra of a broadcast and passes it to
	 * updateListener.
	 */
	private class LocationBroadcastReceiver extends BroadcastReceiver {

		private String tag;

		public LocationBroadcastReceiver(String tag) {
			this.tag = tag;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			Location location = (Location) intent.getExtras().get("location");

			updateListener(location);
		}

	}

}
