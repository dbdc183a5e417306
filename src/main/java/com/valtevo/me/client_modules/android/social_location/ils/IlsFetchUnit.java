package com.valtevo.me.client_modules.android.social_location.ils;

import static com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController.FAILED;
import static com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController.FETCHED;
import static com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController.FETCHING;
import static com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController.MISSING_NOT_TRIED;

import android.location.Location;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IReverseGeocodeCache;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IReverseGeocodeWaiter;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddressWrapper;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocation;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Holds location data that has to be pulled from different sources and
 * helps in managing the fetching of such data.
 */
public class IlsFetchUnit {

    /**
     * type id of this fetch unit, see defined types in
     * {@link IlsModuleAttachmentIndicator}
     */
    private byte locationType;

    private Location location;
    private ITitledAddress locationAddress;
    private String locationName;
    private String phoneNumber;
    private String longUrl;
    private String shortUrl;

    /** fetching state of the location coordinates */
    private byte coordState = MISSING_NOT_TRIED;
    /** fetching state of the address */
    private byte addressState = MISSING_NOT_TRIED;
    /** fetching state of the URLs */
    private byte urlState = MISSING_NOT_TRIED;

    /**
     * Starts at 0; defineByLocation and defineByAddress increment it, setLocation does not.
     */
    private int locationID = 0;

    /**
     * When set, getTag returns it instead of the id computed from name and coordinates.
     */
    private Object tag;

    /**
     * At most one waiter of each kind is kept; the setters below cancel the previous one before
     * replacing it.
     */
    private IlsSessionController.ShortUrlWaiter shortUrlWaiter;
    private IlsSessionController.ReverseGeocodeWaiter reverseGeocodeWaiter;
    private IlsSessionController.LocationStringWaiter locationStringWaiter;

    /**
     * create a new FetchUnit of a given type
     * @param type
     *            the type to use
     */
    public IlsFetchUnit(byte type) {
        locationType = type;
    }


    /**
     * @return get the type of this unit, see {@link IlsModuleAttachmentIndicator} for the
     *         defined types
     */
    public byte getLocationType() {
        return locationType;
    }


    /**
     * Gets the location.
     * @return the {@link Location}
     */
    public Location getLocation() {
        return location;
    }


    /**
     * Returns the id of the current location, which is increased each time the location changes
     * @return the location id
     */
    public int getLocationID() {
        return locationID;
    }


    /**
     * resets the coord state to "not yet fetched" and cancels a concurrent
     * {@link IlsSessionController.ReverseGeocodeWaiter}
     */
    private void resetCoordState(){
        coordState = MISSING_NOT_TRIED;
        // Read into a local so the null check and cancel() act on the same waiter even if the
        // field is replaced in between.
        IlsSessionController.ReverseGeocodeWaiter waiterCopy = reverseGeocodeWaiter;
        if (waiterCopy != null) {
            waiterCopy.cancel();
        }
    }

    /**
     * resets the address state to "not yet fetched" and cancels a concurrent
     * {@link IlsSessionController.LocationStringWaiter}
     */
    private void resetAddressState(){
        addressState = MISSING_NOT_TRIED;
        // Local copy for the same reason as in resetCoordState.
        IlsSessionController.LocationStringWaiter waiterCopy = locationStringWaiter;
        if (waiterCopy != null) {
            waiterCopy.cancel();
        }
    }

    /**
     * resets the url state to "not yet fetched" and cancels a concurrent
     * {@link IlsSessionController.ShortUrlWaiter}
     */
    private void resetUrlState(){
        urlState = MISSING_NOT_TRIED;
        // Local copy for the same reason as in resetCoordState.
        IlsSessionController.ShortUrlWaiter waiterCopy = shortUrlWaiter;
        if (waiterCopy != null) {
            waiterCopy.cancel();
        }
    }


    /**
     * set the fetchUnit to pull the related address and reverse geocoding for
     * the location related to the given location. if no cached data can be
     * found, the address is reset to "not-available" and
     * will be pulled if a listeners asks the fetch unit for this data.
     * @param loc
     *            the location to use
     * @param title
     *            the title of the current Unit, if known
     * @param lsc
     *            the {@link ILocationStringCache} to use for the location string
     */
    public void defineByLocation(final Location loc, final String title, final ILocationStringCache lsc) {

        // Runs only when the location differs; an equal location leaves the id, address, name and
        // URLs untouched.
        if (!IlsUtilities.equals(location, loc)) {
            locationID++;
            location = loc;
            // The coordinates are given directly, so they are marked FETCHED without a
            // fetch.
            coordState = FETCHED;
            locationAddress = null;
            // Cancels a pending location string request for the old location; on a cache miss
            // addressState stays MISSING_NOT_TRIED, so shouldBePulled reports the address.
            resetAddressState();
            IAddress address = lsc.getCachedAddress(IlsUtilities.location2coord(location), 15);

            if (address != null) {
                // A cached address without a title is wrapped, so the field always holds an
                // ITitledAddress carrying the given title.
                if (!(address instanceof ITitledAddress)) {
                    address = new TitledAddressWrapper(title, address);
                }
                locationAddress = (ITitledAddress) address;
                addressState = FETCHED;
            }
            // Must precede rebuildLongUrl, because the map link includes the name.
            locationName = title;
            rebuildLongUrl();
        }
    }

    /**
     * set the fetchUnit to pull the related address and reverse geocoding for
     * the given address. if no cached data can be found, the location
     * and urls are reset to "not-available" and will be pulled if a listener
     * asks the fetch unit for this data.
     * @param address
     *            the address to use
     * @param cache
     *            the {@link IReverseGeocodeCache} to request cached locations
     *            from
     */
    public void defineByAddress(final ITitledAddress address, final IReverseGeocodeCache cache) {
        // The address is FETCHED at once; only coordinates and URLs may still need fetching.
        locationAddress = address;
        addressState = FETCHED;
        if (address instanceof ITitledAddress) {
            locationName = address.getTitle();
        } else {
            locationName = null;
        }
        locationID++;

        /* try to use the address' position information, otherwise a cached reverse geocoding. */
        Coord coord = address.getPosition();
        // Falls back to a cached reverse geocoding only when the address has no usable position.
        if (!IlsUtilities.isSet(coord)) {
            coord = cache.getCachedReverseGeocoding(address);
        }

        if (IlsUtilities.isSet(coord)) {
            location = IlsUtilities.coord2location(coord);
            coordState = FETCHED;
            rebuildLongUrl();
        } else {
            location = null;
            // Cancels a pending reverse geocode request and marks the coordinates as not yet
            // fetched.
            resetCoordState();
            setLongUrl(null);
            resetUrlState();
            // Must come after setLongUrl and resetUrlState, which both leave urlState at
            // MISSING_NOT_TRIED; FETCHING keeps shouldBePulled from counting the URL while no
            // coordinate exists.
            urlState = FETCHING;
        }
    }

    /**
     * set a new location to this fetch unit
     * @param loc
     *            the new location
     */
    public void setLocation(final Location loc) {
        // A null argument always passes, so setLocation(null) resets coordinates and URLs even
        // when no location was set; an equal non-null location does nothing.
        if ((loc == null) || ((location == null) || !location.equals(loc))) {
            // Unlike defineByLocation, this leaves the address, the name and locationID unchanged.
            location = loc;

            if (loc == null) {
                resetCoordState();
                setLongUrl(null);
            } else {
                coordState = FETCHED;
                rebuildLongUrl();
            }
        }
    }


    /**
     * rebuild the long URL to update the link to the current location
     */
    private void rebuildLongUrl() {
        Coord coord = IlsUtilities.location2coord( location );
        // Every rebuild goes through setLongUrl, which drops the short URL and cancels its pending
        // request, so the short URL has to be fetched again for the new link.
        setLongUrl(IlsModuleManager.INSTANCE.getMapUtils().buildMapLink( coord.getLat(), coord.getLon(), locationName ) );
    }


    /**
     * gets the address
     * @return the address
     */
    public ITitledAddress getAddress() {
        return locationAddress;
    }

    /**
     * set the address explicitly, which is chosen by the user to be used for the
     * fetch unit
     * @param address
     *            the address to use
     */
    public void setAddress(final ITitledAddress address) {
        locationAddress = address;
        // Marks the address as available without touching coordinates or URLs.
        addressState = FETCHED;
    }


    /**
     * note, that the fetching of the address failed
     */
    public void setAddressFetchingFailed() {
        locationAddress = null;
        addressState = FAILED;
    }


    /**
     * get the state of the address fetching for this unit
     * @return the fetching state of the address
     */
    public byte getAddressState() {
        return addressState;
    }

    /**
     * Sets the address state.
     * @param state
     *            the new address state
     */
    public void setAddressState(final byte state) {
        addressState = state;
    }


    /**
     * set a new URL to be used
     * @param nuLongUrl
     *            the long URL to use
     */
    private void setLongUrl(final String nuLongUrl) {
        longUrl = nuLongUrl;
        // The short URL belongs to the previous long URL, so it is cleared along with it.
        shortUrl = null;
        resetUrlState();
    }

    /**
     * set a short URL to this unit
     * @param shortUrl
     *            the short URL to set
     */
    public void setShortUrl(final String shortUrl) {
        // Resetting first cancels any pending short URL request; a null argument leaves urlState
        // at 0, so the URL is pulled again.
        resetUrlState();
        this.shortUrl = shortUrl;
        if (null != shortUrl) {
            urlState = FETCHED;
        }
    }


    /**
     * gets the long URL
     * @return the long URL
     */
    public String getLongUrl() {
        return longUrl;
    }


    /**
     * get the short URL, if available
     * @return the short URL
     */
    public String getShortUrl() {
        return shortUrl;
    }


    /**
     * get the state of the URL fetching
     * @return misc state value
     */
    public byte getUrlState() {
        return urlState;
    }

    /**
     * Sets the URL state.
     * @param state
     *            the new URL state
     */
    public void setUrlState(final byte state) {
        urlState = state;
    }


    /**
     * note, that the fetching of the url failed
     */
    public void setUrlFetchingFailed() {
        // The long URL is kept; only the short form is marked as failed.
        shortUrl = null;
        urlState = FAILED;
    }


    /**
     * Gets the coordinate state.
     * @return the coordinate state
     */
    public byte getCoordState() {
        return coordState;
    }


    /**
     * set the name used for this location
     * @param locationTitle
     *            the title of the location
     */
    public void setLocationName(final String locationTitle) {
        locationName = locationTitle;
        // The map link includes the name, so renaming rebuilds the link and discards the short
        // URL.
        rebuildLongUrl();
    }

    /**
     * get the name used for this location
     * @return the location title
     */
    public String getLocationName() {
        return locationName;
    }


    /**
     * set the state of this fetch unit in it's location part
     * @param fetching
     *            the state to set
     */
    public void setLocationState(final byte fetching) {
        coordState = fetching;
    }


    /**
     * returns the state of the location fetching
     * @return the fetching state
     */
    public byte getLocationState() {
        return coordState;
    }


    /**
     * note, that pulling the location failed, but the FetchUnit still is valid
     */
    public void setLocationFetchingFailed() {
        // FAILED does not count in shouldBePulled, so the coordinates are not requested again.
        location = null;
        coordState = FAILED;
    }


    @Override
    public String toString() {
        return "FetchUnit (" + locationType + "), title: " + locationName;
    }


    /**
     * get, whether this fetch unit is completed, meaning, all data has been
     * fetched
     * @return true, if the fetch unit is complete, false if it still has any
     *         open fields
     */
    public boolean isComplete() {
        // The unit counts as complete only when all three fields are FETCHED.
        return (urlState == FETCHED) && (coordState == FETCHED) && (addressState == FETCHED);
    }


    /**
     * indicates whether any field in this fetch unit might
     * have to be pulled before it can definately be said, that it is complete
     * @return true, if something has to be pulled for the fetch unit
     */
    public boolean shouldBePulled() {
        // Only MISSING_NOT_TRIED triggers a pull; FETCHING and FAILED do not, so a failed field or
        // a URL waiting for a coordinate is not requested again.
        return (urlState == MISSING_NOT_TRIED) || (coordState == MISSING_NOT_TRIED) || (addressState == MISSING_NOT_TRIED);
    }


    /**
     * set a tag object for link further information and identification of the
     * FetchUnit
     * @param o
     *            the object to tag with
     */
    public void setTag(final Object o) {
        tag = o;
    }


    /**
     * gets the tag that was set with {@link IlsFetchUnit#setTag(Object)}, or an id calculated
     * from the name and the rounded coordinates if none was set.
     * @return the tag
     */
    public Object getTag() {
        Object result;
        if (tag != null) {
            result = tag;
        } else {
            // Without a location the id is computed from the name and 0/0 coordinates.
            double lat = 0;
            double lon = 0;
            final Location location = getLocation();
            if (location != null) {
                // Truncates toward zero to four decimals, e.g. 48.137154 gives 481371 and then
                // 48.1371, and -122.41942 gives -122.4194; the value passes through float, so it
                // has float precision.
                final int decimalPlaces = 10000;
                lat = (float) ((int) (location.getLatitude() * decimalPlaces)) / decimalPlaces;
                lon = (float) ((int) (location.getLongitude() * decimalPlaces)) / decimalPlaces;
            }
            // The same name and truncated coordinates always give the same id string, so points
            // that differ only beyond the fourth decimal share an id.
            result = "" + IlsSavedLocation.calcId(getLocationName(), lat, lon);
        }

        return result;
    }


    /**
     * Sets the location string waiter, cancelling the previous one.
     * @param lsw
     *            the {@link IlsSessionController.LocationStringWaiter} to receive the location string
     */
    public void setLocationStringWaiter(final IlsSessionController.LocationStringWaiter lsw) {
        // Cancels the previous waiter, so only the newest request can deliver a result.
        if (locationStringWaiter != null) {
            locationStringWaiter.cancel();
        }
        locationStringWaiter = lsw;
    }

    /**
     * Gets the location string waiter.
     * @return the locationStringWaiter
     */
    public IlsSessionController.LocationStringWaiter getLocationStringWaiter() {
        return locationStringWaiter;
    }

    /**
     * Sets the reverse geocode waiter, cancelling the previous one.
     * @param rw
     *            the new reverse gocode waiter
     */
    public void setReverseGeocodeWaiter(final IlsSessionController.ReverseGeocodeWaiter rw) {
        // Cancels the previous waiter, so only the newest request can deliver a result.
        if (reverseGeocodeWaiter != null) {
            reverseGeocodeWaiter.cancel();
        }
        reverseGeocodeWaiter = rw;
    }

    /**
     * Sets the short URL waiter, cancelling the previous one.
     * @param sw
     *            the new short url waiter
     */
    public void setShortUrlWaiter(final IlsSessionController.ShortUrlWaiter sw) {
        // Cancels the previous waiter, so only the newest request can deliver a result.
        if (shortUrlWaiter != null) {
            shortUrlWaiter.cancel();
        }
        shortUrlWaiter = sw;
    }


    /**
     * Gets the reverse geocoding waiter.
     * @return the waiter for the reverse geocoding result
     */
    public IReverseGeocodeWaiter getReverseGeocodeWaiter() {
        return reverseGeocodeWaiter;
    }


    /**
     * Sets the phone number.
     * @param number
     *            the new phone number
     */
    public void setPhoneNumber(final String number) {
        phoneNumber = number;
    }


    /**
     * Gets the phone number.
     * @return the phone number
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
