package com.valtevo.me.client_modules.android.social_location.ils;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ILocationStringWaiter;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IReverseGeocodeWaiter;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddressWrapper;
import com.valtevo.me.client_modules.android.social_location.ils.shorturls.IShortUrlWaiter;
import com.valtevo.me.client_modules.android.social_location.ils.util.Favorite;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocation;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;

/**
 * Controller for managing a session of an ILS view.
 */
public class IlsSessionController {
	
	/**
	 * This is the location representing the current user position.
	 */
	public static final byte LOCATION_TYPE_CURRENT_LOCATION = 0;
	
	/**
	 * This is the location which can be picked from a map.
	 */
	public static final byte LOCATION_TYPE_FIND_ON_MAP = 1;
	
	/**
	 * A location that can be picked from  favorites list.
	 */
	public static final byte LOCATION_TYPE_FAVORITES = 2;
	
	/**
	 * The recent locations or destinations.
	 */
	public static final byte LOCATION_TYPE_HISTORY = 3;
	
	/**
	 * A position that can be picked from contacts.
	 */
	public static final byte LOCATION_TYPE_FROM_CONTACTS = 4;
	
	/**
	 * This is for positions that came from a search.
	 */
	public static final byte LOCATION_TYPE_SEARCH_RESULT = 5;
	
	
	
	
	
	
	/**
	 * Fetch states for a unit's coordinate, address and short URL. Only MISSING_NOT_TRIED makes
	 * pullFetchUnit start a request.
	 */
	public static final byte MISSING_NOT_TRIED = 0;
	public static final byte FETCHING = 1;
	public static final byte FAILED = 2;
	public static final byte FETCHED = 3;
	
	/**
	 * This is the set of listeners notified when the selected location changed or
	 * the selected location was controlled and changed.
	 */
	private static ArrayList<IIlsSessionListener> listeners = new ArrayList<IlsSessionController.IIlsSessionListener>();
	/**
	 * Null means no debug output, and every use checks for it.
	 */
	private static IIlsDebugListener debugListener;
	
	
	
	
	
	
	
	/**
	 * This is the address an user is currently at.
	 * This is is also the default location.
	 */
	private static IlsFetchUnit userPositionUnit = null;
	/**
	 * This is the address an smartphone user has chosen through the map view.
	 */
	private static IlsFetchUnit mapPositionUnit = null;
	/**
	 * This is the location an user entered by text.
	 */
	private static IlsFetchUnit searchPositionUnit = null;
	/**
	 * This is a location the user got from contacts.
	 */
	private static IlsFetchUnit contactPositionUnit = null;
	/**
	 * This is a session location that was recent used or typed in.
	 */
	private static IlsFetchUnit recentUnit = null;
	/**
	 * This is a location chosen from favorites.
	 */
	private static IlsFetchUnit favoriteUnit = null;
	
	/**
	 * This is the fetch unit currently selected.
	 */
	private static IlsFetchUnit chosenUnit = userPositionUnit;
	
	/**
	 * This variable stores the last picked position, so it is accessible between class initialization.
	 */
	private static Coord lastPickedPosition;
	/**
	 * This variable stores the last search term, so it is accessible between class initialization.
	 */
	private static String lastSearchTerm;
	/**
	 * This variable stores the last search results, so it is accessible between class initialization.
	 */
	private static ITitledAddress[] lastSearchResults;
	
	
	
	
	
	
	
	
	static {
		// The field initializer of chosenUnit runs while userPositionUnit is still null, so
		// chosenUnit is null until this call. Every static method relies on reset() having run
		// first.
		reset();
	}
	
	/**
	 * Resets the controller to default behavior. It loses all the states until restart/reset.
	 */
	public static void reset() {
		userPositionUnit = new IlsFetchUnit(LOCATION_TYPE_CURRENT_LOCATION);
		mapPositionUnit = new IlsFetchUnit(LOCATION_TYPE_FIND_ON_MAP);
		searchPositionUnit = new IlsFetchUnit(LOCATION_TYPE_SEARCH_RESULT);
		contactPositionUnit = new IlsFetchUnit(LOCATION_TYPE_FROM_CONTACTS);
		favoriteUnit = new IlsFetchUnit(LOCATION_TYPE_FAVORITES);
		recentUnit = new IlsFetchUnit(LOCATION_TYPE_HISTORY);
		chosenUnit = userPositionUnit;
		
		lastSearchResults = null;
		lastSearchTerm = null;
		
		// Listeners are cleared too, so views must register again after a reset.
		// lastPickedPosition is not touched here.
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
	/**
	 * This method processes a new position for the user.
	 * @param nuLoc The new location of the user.
	 */
	public static void updateUserPosition(Location nuLoc) {
		if (nuLoc == null)
			return;
		
		// Ignore change if it's too low.
		if (!locationHasChanged(userPositionUnit.getLocation(), nuLoc)) {
			Log.d("Ils", "[IlsSessionController] new fix ignored, too little changes.");
		} else {
			// Map the new user location to all linked objects.
			userPositionUnit.defineByLocation(new Location(nuLoc), null, IlsModuleManager.INSTANCE.getLocationStringCache());
			if (userPositionUnit.shouldBePulled())
				pullFetchUnit(userPositionUnit);
		}
	}
	
	/**
	 * An ILS pull means in this context: Fill up as much properties as possible.
	 * @param fetchUnit
	 */
	private static void pullFetchUnit(IlsFetchUnit fetchUnit) {
		// Leave if it is virtually not possible:
		Coord coord = IlsUtilities.location2coord(fetchUnit.getLocation());
		// With neither a coordinate nor an address there is nothing to geocode from, so no state
		// is changed.
		if (coord == null && fetchUnit.getAddress() == null) {
			Log.e("Ils", "[IlsSessionController] Fetch Unit "+fetchUnit+" UNDERDEFINED! aborted.");
			return;
		}

		boolean notifyUnit = false;
		
		// 1. Look if the location needs to be reverse geocoded.
		if (fetchUnit.getCoordState() == MISSING_NOT_TRIED) {
			// The state is set before the request is sent, so a callback that fires synchronously
			// and pulls the unit again does not start a second request.
			fetchUnit.setLocationState(FETCHING);
			IAddress address = fetchUnit.getAddress();

			// Check if it is already available in cache:
			Coord surprisCoord = IlsModuleManager.INSTANCE.getReverseGeocodeCache().getCachedReverseGeocoding(address);

			if (surprisCoord != null) {
				// We got it from cache.
				fetchUnit.setLocation(IlsUtilities.coord2location(surprisCoord));
			} else {
				// No, not cached. Send it to the cache and request the result.
				ReverseGeocodeWaiter reverseGeocodeWaiter = new ReverseGeocodeWaiter(fetchUnit);
				// The waiter is attached to the unit before the request is sent, so
				// abortReverseGeocodeWaiting can reach it even if the request never returns.
				fetchUnit.setReverseGeocodeWaiter(reverseGeocodeWaiter);
				
				// A non-null return means the result was available at once. Otherwise the waiter
				// delivers it later.
				surprisCoord = IlsModuleManager.INSTANCE.getReverseGeocodeCache().getReverseGeocoding(address, reverseGeocodeWaiter);
				
				// Maybe we got it right away?
				if (surprisCoord != null)
					fetchUnit.setLocation(IlsUtilities.coord2location(surprisCoord));
			}
			
			notifyUnit = true;
		}
		
		
		// 2. Fill up address:
		if (fetchUnit.getAddressState() == MISSING_NOT_TRIED) {
			fetchUnit.setAddressState(FETCHING);
			
			IAddress address;
			// Try if it is already known in cache:
			address = IlsModuleManager.INSTANCE.getLocationStringCache().getCachedAddress(coord, (int)Math.max(1, fetchUnit.getLocation().getAccuracy()/2));
			if (address != null) {
				// Plain addresses are wrapped with the unit's location name and phone number, so
				// the title and phone survive when the unit's address is replaced.
				if (!(address instanceof ITitledAddress)) {
					address = new TitledAddressWrapper(fetchUnit.getLocationName(), address);
					((TitledAddressWrapper)address).setPhoneNumber(fetchUnit.getPhoneNumber()); // keep the phone number!
				}
				fetchUnit.setAddress((ITitledAddress) address);
			} else {
				LocationStringWaiter nuWaiter = new LocationStringWaiter(fetchUnit);
				fetchUnit.setLocationStringWaiter(nuWaiter);
				address = IlsModuleManager.INSTANCE.getLocationStringCache().getAddress(coord, 10, nuWaiter);
				
				// Maybe it got cached in the meantime?
				if (address != null) {
					if (!(address instanceof ITitledAddress)) {
						address = new TitledAddressWrapper(fetchUnit.getLocationName(), address);
						((TitledAddressWrapper)address).setPhoneNumber(fetchUnit.getPhoneNumber()); // keep the phone number!
					}
					fetchUnit.setAddress((ITitledAddress) address);
				}
			}
			
			notifyUnit = true;
		}
		
		// 3. Get short URL from the short URL cache:
		if (fetchUnit.getUrlState() == MISSING_NOT_TRIED) {
			fetchUnit.setUrlState(FETCHING);
			
			// See if it's cached:
			String shortURL = IlsModuleManager.INSTANCE.getShortUrlCache().getCachedShortUrl(fetchUnit.getLongUrl());
			if (shortURL != null)
				fetchUnit.setShortUrl(shortURL);
			else {
				ShortUrlWaiter waiter = new ShortUrlWaiter(fetchUnit);
				fetchUnit.setShortUrlWaiter(waiter);
				shortURL = IlsModuleManager.INSTANCE.getShortUrlCache().getShortUrl(fetchUnit.getLongUrl(), waiter);
				if (shortURL != null)
					fetchUnit.setShortUrl(shortURL);
			}
			
			notifyUnit = true;
		}
		
		// Listeners get one per-unit notification for all steps started in this pass, not one per
		// step.
		if (notifyUnit)
			notifyIlsSessionListener(fetchUnit);
		
		// Also notify that this is the chosen location:
		if (fetchUnit == chosenUnit)
			notifyIlsSessionListener();
		
		
		// The pull cycle might continue:
		if (fetchUnit.shouldBePulled())
			pullFetchUnit(fetchUnit);
	}
	
	/**
	 * Notifies the listeners that a fetch unit has been updated.
	 * @param fetchUnit
	 */
	private static void notifyIlsSessionListener(IlsFetchUnit fetchUnit) {
		// Listeners are called while the lock is held. If a listener adds or removes a listener
		// from inside its callback, the ArrayList throws ConcurrentModificationException.
		synchronized (listeners) {
			byte type = fetchUnit.getLocationType();
			for (IIlsSessionListener listener : listeners)
				listener.ilsSessionChanged(type);
		}
	}
	
	/**
	 * This method should be called as soon the currently selected location changes or its state changes in a significant way.
	 */
	private static void notifyIlsSessionListener() {
		synchronized (listeners) {
			for (IIlsSessionListener listener : listeners)
				listener.ilsSessionChanged();
		}
	}
	
	
	/**
	 * Adds a listener for location changes of this session.
	 * @param nuListener
	 */
	public static void addIlsSessionListener(IIlsSessionListener nuListener) {
		synchronized (listeners) {
			// Listeners are compared with equals, so adding one twice has no effect.
			if (!listeners.contains(nuListener))
				listeners.add(nuListener);
		}
	}
	
	/**
	 * Removes the listener, if present.
	 * @param toRemove
	 */
	public static void removeIlsSessionListener(IIlsSessionListener toRemove) {
		synchronized (listeners) {
			if (listeners.contains(toRemove))
				listeners.remove(toRemove);
		}
	}
	
	/**
	 * Sets a debug listener to get informed about some progress which cannot be represented fully in GUI.
	 * @param nuListener
	 */
	public static void setIlsDebugListener(IIlsDebugListener nuListener) {
		debugListener = nuListener;
	}
	
	
	
	
	public static IlsFetchUnit getChosenFetchUnit() {
		return chosenUnit;
	}
	
	/**
	 * Sets the location selected. Does not trigger an event.
	 * @param nuFetchUnit
	 */
	private static void setChosenUnit(IlsFetchUnit nuFetchUnit) {
		chosenUnit = nuFetchUnit;
	}
	
	private static boolean locationHasChanged(Location locA, Location locB) {
		if (locB == null)
			return false;
		if (locA == null)
			return true;
		
		// A fix counts as moved when its distance from the stored fix is at least half the stored
		// accuracy. For example, at an accuracy of 40 a move of 20 is accepted and 19 is not. If
		// the stored accuracy is 0, every new fix is accepted.
		return (locA.distanceTo(locB) >= locA.getAccuracy()/2);
	}
	
	
	
	
	
	
	/**
	 * Allows changing the selected location without triggering any new address or coordinate searches. One can obtain the resulting location later by calling 
	 * the selected fetch unit type and its methods to fetch the location data.
	 * @param locationType
	 */
	public static void changeSelectedFetchUnit(byte locationType) {
		// An unknown type leaves the selection unchanged, but listeners are still notified.
		switch (locationType) {
		case LOCATION_TYPE_CURRENT_LOCATION: setChosenUnit(userPositionUnit); break;
		case LOCATION_TYPE_FAVORITES : setChosenUnit(favoriteUnit); break;
		case LOCATION_TYPE_HISTORY : setChosenUnit(recentUnit); break;
		case LOCATION_TYPE_FROM_CONTACTS : setChosenUnit(contactPositionUnit); break;
		case LOCATION_TYPE_FIND_ON_MAP : setChosenUnit(mapPositionUnit); break;
		case LOCATION_TYPE_SEARCH_RESULT : setChosenUnit(searchPositionUnit); break;
		}
		
		notifyIlsSessionListener();
	}
	
	/**
	 * Selects the current user position fetch unit.
	 */
	public static void setFromUserPosition() {
		byte oldLocationType = getChosenLocationType();
		
		// No null action:
		if (oldLocationType == LOCATION_TYPE_CURRENT_LOCATION)
			return;
		
		setChosenUnit(userPositionUnit);
		// The pull is called directly without checking shouldBePulled. Steps whose state is not
		// MISSING_NOT_TRIED are skipped inside it.
		pullFetchUnit(userPositionUnit);
		
		if (oldLocationType != LOCATION_TYPE_CURRENT_LOCATION)
			notifyIlsSessionListener();
	}
	
	
	/**
	 * Sets the fetch unit coordinate by a given via map coordinate.
	 * @param coord
	 */
	public static void setFromMapPosition(Coord coord) {
		byte oldLocationType = getChosenLocationType();
		
		// No null action:
		if (coord == null)
			return;
		
		// Compare coordinates to avoid multiple fetch action if they do not differ semantically:
		if (oldLocationType == LOCATION_TYPE_FIND_ON_MAP && coord.equals(IlsUtilities.location2coord(chosenUnit.getLocation())))
			return;
		
		// The unit is chosen before the pull, so the pull's chosen-unit notification already fires
		// for it.
		setChosenUnit(mapPositionUnit);
		mapPositionUnit.defineByLocation(IlsUtilities.coord2location(coord), null, IlsModuleManager.INSTANCE.getLocationStringCache());
		if (mapPositionUnit.shouldBePulled())
			pullFetchUnit(mapPositionUnit);
		
		if (oldLocationType != LOCATION_TYPE_FIND_ON_MAP)
			notifyIlsSessionListener();
		
		notifyIlsSessionListener(mapPositionUnit);
	}


	/**
	 * Sets the fetch unit coordinate by a given search result.
	 * @param selectedResult
	 */
	public static void setFromSearchResult(ITitledAddress selectedResult) {
		byte oldLocationType = getChosenLocationType();
		
		// Compare addresses to avoid multiple fetch action if they do not differ semantically:
		if (oldLocationType == LOCATION_TYPE_SEARCH_RESULT && selectedResult.equals(chosenUnit.getAddress()))
				return;
		
		setChosenUnit(searchPositionUnit);
		searchPositionUnit.defineByAddress(selectedResult, IlsModuleManager.INSTANCE.getReverseGeocodeCache());
		if (searchPositionUnit.shouldBePulled())
			pullFetchUnit(searchPositionUnit);
		
		if (oldLocationType != LOCATION_TYPE_SEARCH_RESULT)
			notifyIlsSessionListener();
		
		notifyIlsSessionListener(searchPositionUnit);
	}


	/**
	 * Sets the fetch unit coordinate by a favored location.
	 * @param event
	 */
	public static void setFromFavorite(Favorite event) {
		byte oldLocationType = getChosenLocationType();
		// Favorites have no equality check, so selecting one always redefines the unit and may
		// pull it again. The favorite's own address, if present, replaces whatever the definition
		// produced.
		favoriteUnit.defineByLocation(IlsUtilities.coord2location(event.getCoord()), event.getTitle(), IlsModuleManager.INSTANCE.getLocationStringCache());
		favoriteUnit.setPhoneNumber(event.getPhoneNumber());

		ITitledAddress adr = event.getAddress();
		if (adr != null)
			favoriteUnit.setAddress(adr);
		
		favoriteUnit.setTag(event);
		setChosenUnit(favoriteUnit);
		if (favoriteUnit.shouldBePulled())
			pullFetchUnit(favoriteUnit);
		
		if (oldLocationType != LOCATION_TYPE_FAVORITES)
			notifyIlsSessionListener();
		
		notifyIlsSessionListener(favoriteUnit);
	}


	/**
	 * Sets the fetch unit coordinate by a recent location.
	 * @param event
	 */
	public static void setFromRecent(IlsSavedLocation event) {
		byte oldLocationType = getChosenLocationType();
		
		ITitledAddress adr = event.getAddress();
		
		// A stored address takes precedence over the stored coordinate and title.
		if (adr != null) {
			recentUnit.defineByAddress(adr, IlsModuleManager.INSTANCE.getReverseGeocodeCache());
		} else
			recentUnit.defineByLocation(IlsUtilities.coord2location(event.getCoord()), event.getTitle(), IlsModuleManager.INSTANCE.getLocationStringCache());
		
		recentUnit.setPhoneNumber(event.getPhoneNumber());
		recentUnit.setTag(event);
		setChosenUnit(recentUnit);
		if (recentUnit.shouldBePulled())
			pullFetchUnit(recentUnit);
		
		if (oldLocationType != LOCATION_TYPE_HISTORY)
			notifyIlsSessionListener();
		
		notifyIlsSessionListener(recentUnit);
	}


	public static void setFromContact(ITitledAddress result) {
		byte oldLocationType = getChosenLocationType();
		// Compare addresses to avoid multiple fetch action if they do not differ semantically:
		if (result != null && (oldLocationType != LOCATION_TYPE_FROM_CONTACTS || !result.equals(chosenUnit.getAddress()))) {
			setChosenUnit(contactPositionUnit);
			contactPositionUnit.defineByAddress(result, IlsModuleManager.INSTANCE.getReverseGeocodeCache());
			if (contactPositionUnit.shouldBePulled())
				pullFetchUnit(contactPositionUnit);
			
			notifyIlsSessionListener();
			notifyIlsSessionListener(contactPositionUnit);
		}
	}
	
	
	
	
	
	
	
	
	public static byte getChosenLocationType() {
		return chosenUnit.getLocationType();
	}
	
	public static Location getCurrentUserLocation() {
		return userPositionUnit.getLocation();
	}

	public static IAddress getCurrentUserLocationAddress() {
		return userPositionUnit.getAddress();
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Feeds provider fixes into updateUserPosition. The same instance must be passed to add and
	 * remove.
	 */
	protected static LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
		@Override
		public void onProviderEnabled(String provider) {}
		
		@Override
		public void onProviderDisabled(String provider) {}
		
		@Override
		public void onLocationChanged(Location location) {
			updateUserPosition(location);
		}
	};
	
	private static IlsLocationListener gpsListener = new IlsLocationListener();
	private static IlsLocationListener networkListener = new IlsLocationListener();
	
	
	/**
	 * Starts listening for location updates from LocationProvider module.
	 * @param activity The activity used to determine the latest known location.
	 */
	public static void startListeningForPositions(Activity activity) {
		
		// Determine the latest known location to not have the user wait for a location:
		Location latestLocation = IlsUtilities.getLatestLocation(activity);
		// The latest known location is fed in first so a position exists before the provider
		// delivers its first fix.
		if (latestLocation != null)
			IlsSessionController.updateUserPosition(latestLocation);
		
		
		IlsModuleManager.INSTANCE.getLocationProvider().addLocationListener(locationListener);
		IlsModuleManager.INSTANCE.getLocationProvider().enablePositionUpdates();
	}
	
	/**
	 * Stops listening for LocationProvider update events.
	 */
	public static void stopListeningForPositions() {
		// Updates are disabled before the listener is removed.
		IlsModuleManager.INSTANCE.getLocationProvider().disablePositionUpdates();
		IlsModuleManager.INSTANCE.getLocationProvider().removeLocationListener(locationListener);
	}
	
	

	private static class IlsLocationListener implements LocationListener {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onLocationChanged(Location location) {
			updateUserPosition(location);
		}
	}

	
	
	
	/**
	 * Used to store the position temporarily in the Session. Makes it possible to keep the position even if a new ILS was opened.
	 * @param nuPos
	 */
	public static void setLastPickedPosition(Coord nuPos) {
		lastPickedPosition = nuPos;
	}
	
	public static Coord getLastPickedPosition() {
		return lastPickedPosition;
	}
	

	/**
	 * Allows storing search results for the map picker (and maybe others) to use.
	 * @param results
	 */
	public static void setLastSearchResults(ITitledAddress[] results) {
		lastSearchResults = results;
	}
	
	
	/**
	 * Allows storing a search term during view changes.
	 * @param nuLastSearchTerm
	 */
	public static void setLastSearchTerm(String nuLastSearchTerm) {
		lastSearchTerm = nuLastSearchTerm;
	}
	
	
	public static ITitledAddress[] getLastSearchResults() {
		return lastSearchResults;
	}

	
	public static String getLastSearchTerm() {
		return lastSearchTerm;
	}
	
	
	
	
	/**
	 * Returns null for an unknown type.
	 */
	public static IlsFetchUnit getFetchUnit(byte locationType) {
		switch (locationType) {
		case LOCATION_TYPE_CURRENT_LOCATION: return userPositionUnit;
		case LOCATION_TYPE_FAVORITES: return favoriteUnit;
		case LOCATION_TYPE_FIND_ON_MAP: return mapPositionUnit;
		case LOCATION_TYPE_FROM_CONTACTS: return contactPositionUnit;
		case LOCATION_TYPE_HISTORY: return recentUnit;
		case LOCATION_TYPE_SEARCH_RESULT: return searchPositionUnit;
		}
		
		return null;
	}
	
	
	/**
	 * The variant with a type reports a change in one unit. The variant without arguments reports
	 * a change of the selected unit or of its state.
	 */
	public static interface IIlsSessionListener {
		/**
		 * Called when any of the location data changed and the possible effect on an
		 * address list should be recalculated.
		 * 
		 * @param locationType The type of location unit which changed.
		 */
		public void ilsSessionChanged(byte locationType);
		
		/**
		 * This method is called as soon the selected location changed.
		 */
		public void ilsSessionChanged();
	}
	
	
	/*
	 * A class that handles Geocoder requests and feeds them back into the
	 * IlsSessionController structure.
	 */
	public static class LocationStringWaiter implements ILocationStringWaiter {
		/**
		 * Handles address results for one unit. The location ID is fixed at construction and used
		 * to reject results for a position the unit no longer holds.
		 */
		private final IlsFetchUnit fetchUnit;
		private final int locationID;
		
		public LocationStringWaiter(IlsFetchUnit fetchUnit) {
			this.fetchUnit = fetchUnit;
			this.locationID = fetchUnit.getLocationID();
		}

		@Override
		public void handleLocationStringFound(Coord coord, IAddress result) {
			System.out.println("Got an address for "+fetchUnit+": "+result);
			
			// The ID was captured when the request started. If the unit has been redefined since
			// then, the result belongs to an older position and is dropped without touching the
			// unit or notifying anyone.
			if (this.locationID != fetchUnit.getLocationID()) {
				Log.d("Ils", "[IlsLocationWaiter] discarded update, unit position changed.");
			} else {
				// If the address state is still waiting for location, update it:
				if (result == null)
					fetchUnit.setAddressFetchingFailed();
				else {
					if (!(result instanceof ITitledAddress)) {
						result = new TitledAddressWrapper(fetchUnit.getLocationName(), result);
						((TitledAddressWrapper)result).setPhoneNumber(fetchUnit.getPhoneNumber()); // keep the phone number!
					}
					fetchUnit.setAddress((ITitledAddress) result);
				}
				// The waiter is cleared once its result has been applied, whether the lookup
				// succeeded or failed.
				fetchUnit.setLocationStringWaiter(null);
				
				
				if (debugListener != null)
					debugListener.showDebugMessage("Address found for "+fetchUnit+": "+result);
				
				// Perform the Pull Cycle again to see if we have all information:
				pullFetchUnit(fetchUnit);
				
				notifyIlsSessionListener(fetchUnit);
			}
		}

		public void cancel() {
			IlsModuleManager.INSTANCE.getLocationStringCache().abortRequest(this);
		}
	}
	
	
	/**
	 * This internal class is used to wrap reverse geocoding waiting objects. It is necessary
	 * to detect changes in the IlsFetchUnit object while a request is running.
	 */
	public static class ReverseGeocodeWaiter implements IReverseGeocodeWaiter {
		/**
		 * Handles coordinate results for one unit and applies them only while the unit's location
		 * ID still matches.
		 */
		private final IlsFetchUnit fetchUnit;
		private final int locationID;
		
		public ReverseGeocodeWaiter(IlsFetchUnit fetchUnit) {
			this.fetchUnit = fetchUnit;
			this.locationID = fetchUnit.getLocationID();
		}
		
		
		@Override
		public void handleReverseGeocoded(IAddress query, Coord result) {
			System.out.println("Got an coord for "+fetchUnit+": "+result);
			
			// Same rule as the address waiter: a coordinate that arrives after the unit's location
			// ID has changed is discarded.
			if (locationID != fetchUnit.getLocationID()) {
				Log.d("Ils", "[IlsLocationWaiter] discarded update, unit position changed.");
			} else {
				if (result == null)
					fetchUnit.setLocationFetchingFailed();
				else
					fetchUnit.setLocation(IlsUtilities.coord2location(result));
				
				if (debugListener != null)
					debugListener.showDebugMessage("Coordinate found for "+fetchUnit+": "+result);
				
				// Perform the Pull Cycle again to see if we have all information:
				if (fetchUnit.shouldBePulled())
					pullFetchUnit(fetchUnit);
				
				notifyIlsSessionListener(fetchUnit);
			}
		}
		
		public void cancel() {
			IlsModuleManager.INSTANCE.getReverseGeocodeCache().abortRequest(this);
		}
	}
	
	
	/**
	 * This internal class is used to wrap ShortURL waiting objects.
	 */
	public static class ShortUrlWaiter implements IShortUrlWaiter {
		/**
		 * Handles short URL results; staleness is decided by the long URL.
		 */
		private final IlsFetchUnit fetchUnit;
		
		public ShortUrlWaiter(IlsFetchUnit fetchUnit) {
			this.fetchUnit = fetchUnit;
		}
		
		
		@Override
		public void handleUrlShortened(String query, String result) {
			System.out.println("Got an address for "+fetchUnit+": "+result);
			
			// This waiter keeps no location ID. A result is stale when the unit's long URL no
			// longer equals the query it was started for.
			if (!query.equals(fetchUnit.getLongUrl())) {
				Log.d("Ils", "[IlsShortUrlWaiter] discarded update, url changed.");
			} else {
				// If the url is still waiting, update it:
				if (result == null)
					fetchUnit.setUrlFetchingFailed();
				else
					fetchUnit.setShortUrl(result);
				
				if (debugListener != null)
					debugListener.showDebugMessage("ShortUrl found for "+fetchUnit+": "+fetchUnit.getLongUrl()+"->"+result);
				
				// Perform the Pull Cycle again to see if we have all information:
				if (fetchUnit.shouldBePulled())
					pullFetchUnit(fetchUnit);
				
				// Notify about a change:
				notifyIlsSessionListener(fetchUnit);
			}
		}
		
		public void cancel() {
			IlsModuleManager.INSTANCE.getShortUrlCache().abortRequest(this);
		}
	}
	
	/**
	 * The abort is best effort: after cancelling the request, the waiter is called with a null
	 * result, so if the unit's location ID is unchanged its coordinate is marked failed and
	 * listeners are told. Any exception from either call is swallowed.
	 */
	public static void abortReverseGeocodeWaiting(IlsFetchUnit unit) {
		try {
			IlsModuleManager.INSTANCE.getReverseGeocodeCache().abortRequest(unit.getReverseGeocodeWaiter());
			unit.getReverseGeocodeWaiter().handleReverseGeocoded(unit.getAddress(), null);
		} catch (Exception e) {
			// Errors while aborting are ignored.
		}
	}
}
