package com.valtevo.me.client_modules.android.social_location.ils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Static helpers shared by the location screens. They build the result intents, convert between
 * Location and Coord, and format addresses and distances.
 */
public class IlsUtilities {
    public static final String SEE_MY_LOC_LAT = "com.motorola.contextual.location.ils.latitude";
    public static final String SEE_MY_LOC_LNG = "com.motorola.contextual.location.ils.longitude";
    public static final String SEE_MY_LOC_ACCURACY = "com.motorola.contextual.location.ils.accuracy";
    public static final String SEE_MY_LOC_ALT_METERS = "com.motorola.contextual.location.ils.altitudeMeters";
    public static final String SEE_MY_LOC_NAME = "com.motorola.contextual.location.ils.name";
    public static final String SEE_MY_LOC_ADDRESS = "com.motorola.contextual.location.ils.address";
    public static final String SEE_MY_LOC_CATEGORY = "com.motorola.contextual.location.ils.category";
    public static final String SEE_MY_LOC_BITLY = "com.motorola.contextual.location.ils.bitly";
    public static final String SEE_MY_LOC_URI = "com.motorola.contextual.location.ils.uri";
    public static final String SEE_MY_LOC_SPEED_MSEC = "com.motorola.contextual.location.ils.speedMSec";
    public static final String SEE_MY_LOC_PROVIDER = "com.motorola.contextual.location.ils.providerName";
    public static final String SEE_MY_LOC_BEARING_DEG = "com.motorola.contextual.location.ils.bearingDegrees";
    public static final String SEE_MY_LOC_FIX_DATE_TIME = "com.motorola.contextual.location.ils.fixdatetime";
    public static final String SEE_MY_LOC_RESP = "com.motorola.contextual.location.ils.resp";
    public static final String SEE_MY_LOC_ADDRESS_LINE="ADDRESS";
    public static final String SEE_MY_LOC_CITY="CITY";
    public static final String SEE_MY_LOC_ADMIN_AREA="ADMIN_AREA";
    public static final String SEE_MY_LOC_POSTAL_CODE="POSTAL_CODE";
    public static final String SEE_MY_LOC_COUNTRY_CODE="COUNTRY_CODE";
    public static final String SEE_MY_LOC_COUNTRY_NAME="COUNTRY_NAME";
    public static final String SEE_MY_LOC_PHONE_NUMBER="PHONE_NUMBER";
    
    private static final float ACCURACY_THRESHOLD_FOR_WITHIN = 100.0f;
    private static final int DIGITS_OF_GPS_ACCURACY = 12;
    /**
     * Two minutes in milliseconds: 1000 * 60 * 2 = 120000.
     */
    private static final long MAX_GPS_FIX_AGE = 1000 * 60 * 2;
    /**
     * Kept in a static field, but reassigned on every containsPositionDistanceBased call.
     */
    private static WGS84 wgs84;
    
    /**
     * Gets the latest location from the location manager.
     * Either the gps or the network
     * @param activity
     * @return the location
     */
    public static Location getLatestLocation(final Activity activity) {
        // Returns null only when neither provider has a cached fix.
        final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        
        final Location gpsPos = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        final Location networkPos = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        Location pos = gpsPos;
        
        if (gpsPos == null && networkPos == null) {
            pos = null;
        } else if (networkPos != null) {
            if (gpsPos == null) {
                pos = networkPos;
            } else {
                // GPS wins only if its accuracy radius is smaller and its fix is at most two
                // minutes older than the network fix. For example, GPS at time 1000000 and network
                // at 1100000 gives 1120000 > 1100000, so GPS is kept. A lone GPS fix is returned
                // as is through the initial assignment.
                if (gpsPos.getAccuracy() < networkPos.getAccuracy()
                        && gpsPos.getTime() + MAX_GPS_FIX_AGE > networkPos.getTime()) {
                    pos = gpsPos;
                } else {
                    pos = networkPos;
                }
            }
        }
        
        return pos;
    }

    /**
     * Gets the intent with address data out of a given titledAddress. The
     * intent contains the title of the address.
     * 
     * @param titledAddress
     *            an address with a title (like "London", "Berlin")
     * @return the intent with address data
     */
    public static Intent getAddressDataIntent(final ITitledAddress titledAddress) {
        // Unlike the two-argument form, this needs a non-null address, because the title is read
        // before any null check.
        return getAddressDataIntent(titledAddress, titledAddress.getTitle());
    }

    /**
     * Gets the intent with address data out of a given titledAddress and
     * overrides the title.
     * 
     * @param titledAddress
     *            an address with a title (like "London", "Berlin")
     * @param overrideTitle
     *            the title that should be stored in the intent
     * @return the intent with address data
     */
    public static Intent getAddressDataIntent(final ITitledAddress titledAddress, final String overrideTitle) {
        Intent intent = null;
        if (titledAddress == null) {
            intent = null;
        } else {
            intent = new Intent();
            final Bundle bundle = new Bundle();
            final Coord coord = titledAddress.getPosition();
            // Without a position the lat and lon keys are left out, so readers must handle their
            // absence.
            if (coord != null) {
                bundle.putDouble(IlsConstants.KEY_LOCATION_LAT, coord.getLat());
                bundle.putDouble(IlsConstants.KEY_LOCATION_LON, coord.getLon());
            }
            // Written even when null.
            bundle.putString(IlsConstants.KEY_LOCATION_TITLE, overrideTitle);
            if (titledAddress.displayAddress() != null) {
                bundle.putString(IlsConstants.KEY_LOCATION_ADDRESS, titledAddress.displayAddress());
            }
            intent.putExtras(bundle);
        }
        return intent;
    }
    
    /**
     * Checks if two given locations are exactly the same. Checks the latitude and the longitude.
     * @param one first location
     * @param two second location
     * @return true if the locations are the same; false else
     */
    public static boolean equals(Location one, Location two) {
        boolean sameLocation = true;
        if (one == null && two == null) {
            sameLocation = true;
        } else if (one == null || two == null) {
            sameLocation = false;
        } else {
            // Exact double comparison of latitude and longitude only. Altitude, time and provider
            // are ignored. Two nulls count as equal.
            if (one.getLatitude() != two.getLatitude() || one.getLongitude() != two.getLongitude()) {
                sameLocation = false;
            }
        }
        return sameLocation;
    }

    /**
     * Each entry maps one character to plain letters, for example "ß" to "ss". No replacement
     * contains a key, so the order of entries does not change the result.
     */
    private static final String[][] umlautReplaceTable= {
        {"Ä", "Ae"},
        {"Ü", "Ue"},
        {"Ö", "Oe"},
        {"ä", "ae"},
        {"ü", "ue"},
        {"ö", "oe"},
        {"ß", "ss"},
        {"å", "a"}
    };

    /**
     * Translates the umlaute-chars of the given string to plain letters.
     * @param countryCode the country code to translate
     * @return the translated country code
     */
    public static String translateUmlaute(String countryCode) {
    	for (int i = 0; i < umlautReplaceTable.length; i++) {
    		countryCode=Utilities.replaceAll(countryCode, umlautReplaceTable[i][0], umlautReplaceTable[i][1]);
		}
    	return countryCode;
    }
    
    /**
     * replaces '(' by '[' and ')' by ']'
     * @param countryCode the country code to translate
     * @return the translated country code
     */
    public static String removeBrackets(String countryCode) {
    	String result = Utilities.replaceAll(countryCode,"(","[");
    	result = Utilities.replaceAll(result,")","]");
    	return result;
    }
    
    
    /**
     * A null string gives "". The result is cut to at most length characters, so ("Berlin", 3)
     * gives "Ber". A negative length throws from substring.
     */
    public static String limitStringLength(String string, int length) {
    	String resultString = null;
    	if (string == null) {
    		resultString = "";
    	} else {
    		if (string.length() >= length) {
    			resultString = string.substring(0, length);
    		} else {
    			resultString = string;
    		}
    	}
    	return resultString;
    }

    public static Coord location2coord(Location location) {
        if (location == null)  {
            return null;
        }
        // Altitude is narrowed from double to float.
        return new Coord(location.getLatitude(), location.getLongitude(), (float) location.getAltitude());
    }
    
    /**
     * The coordinate must not be null. The provider name is left empty.
     */
    public static Location coord2location(Coord coord) {
        Location location = new Location("");
        location.setLatitude(coord.getLat());
        location.setLongitude(coord.getLon());
        location.setAltitude(coord.getZ());
        return location;
    }
    
    /**
     * creates an Intent that tells the caller that the request was aborted.
     * returns an Intent with SEE_MY_LOC_RESP set to Boolean false
     * @return Intent object with attached resp Boolean(false)
     */
    public static Intent createAbortIntent() {
        Intent ret = new Intent();
        ret.putExtra(SEE_MY_LOC_RESP, false);
        return ret;
    }
    
    /**
     * creates an Intent that contains the location information
     * submitted
     * returns an Intent with SEE_MY_LOC_RESP set to Boolean true
     * @return Intent object containg all response with attached resp Boolean(true)
     */
    public static Intent createResponseIntent(IlsFetchUnit chosenFetchUnit) {
        // The extras use primitive types (float accuracy, bearing and speed, double altitude, long
        // time), so receivers must read them with the matching getters.
        final Intent ret = new Intent();
        Location location = chosenFetchUnit.getLocation();
        if(location==null) {
            // Without a fix, an empty Location stands in, so lat, lon, time and the other numeric
            // extras are sent as zero.
            location=new Location(LocationManager.NETWORK_PROVIDER);
        }
        ret.putExtra(SEE_MY_LOC_NAME, chosenFetchUnit.getLocationName());
        ret.putExtra(SEE_MY_LOC_ACCURACY, location.getAccuracy());
        final ITitledAddress ad = chosenFetchUnit.getAddress();
        if(ad!=null)ret.putExtra(SEE_MY_LOC_ADDRESS, Utilities.buildAddressString(ad));
        ret.putExtra(SEE_MY_LOC_ALT_METERS, location.getAltitude());
        ret.putExtra(SEE_MY_LOC_BEARING_DEG, location.getBearing());
        ret.putExtra(SEE_MY_LOC_BITLY, chosenFetchUnit.getShortUrl());
        ret.putExtra(SEE_MY_LOC_CATEGORY, chosenFetchUnit.getLocationType());
        ret.putExtra(SEE_MY_LOC_FIX_DATE_TIME, location.getTime());
        ret.putExtra(SEE_MY_LOC_LAT, location.getLatitude());
        ret.putExtra(SEE_MY_LOC_LNG, location.getLongitude());
        ret.putExtra(SEE_MY_LOC_RESP, true);
        ret.putExtra(SEE_MY_LOC_SPEED_MSEC, location.getSpeed());
        ret.putExtra(SEE_MY_LOC_PROVIDER, location.getProvider());
        String longUrl = chosenFetchUnit.getLongUrl();
        // Falls back to the short URL when there is no long URL.
        if (longUrl == null) longUrl = chosenFetchUnit.getShortUrl();
        ret.putExtra(SEE_MY_LOC_URI, longUrl);
        // Each address field is added only when non-null, so any of these keys may be absent.
        if(ad!=null) {
            if(ad.getAddressLine()!=null)ret.putExtra(SEE_MY_LOC_ADDRESS_LINE, ad.getAddressLine());
            if(ad.getCityName()!=null)ret.putExtra(SEE_MY_LOC_CITY, ad.getCityName());
            if(ad.getAdminArea()!=null)ret.putExtra(SEE_MY_LOC_ADMIN_AREA, ad.getAdminArea());
            if(ad.getZipCode()!=null)ret.putExtra(SEE_MY_LOC_POSTAL_CODE, ad.getZipCode());
            if(ad.getCountryCode()!=null)ret.putExtra(SEE_MY_LOC_COUNTRY_CODE, ad.getCountryCode());
            if(ad.getCountryString()!=null)ret.putExtra(SEE_MY_LOC_COUNTRY_NAME, ad.getCountryString());
        }
        // A phone number on the fetch unit takes precedence over the one on the address.
        if(chosenFetchUnit.getPhoneNumber()!=null) {
            ret.putExtra(SEE_MY_LOC_PHONE_NUMBER, chosenFetchUnit.getPhoneNumber());
        } else if(ad!=null) {
            if(ad.getPhoneNumber()!=null) {
                ret.putExtra(SEE_MY_LOC_PHONE_NUMBER, ad.getPhoneNumber());
            }
        }
        Log.d("Ils", "[IlsUtils] createResponseIntent: "+ret.getExtras());
        return ret;
    }
    
    /**
     * test if a given array contains a position (closer than 10 units)
     * @param addresses
     * @param latitude
     * @param longitude
     * @return true if the given position is in the given array
     */
    public static boolean containsPositionDistanceBased(IAddress[] addresses, double latitude, double longitude) {
        boolean ret=false;
        wgs84=WGS84.getInstance();
        for(int i=0;i<addresses.length;i++) {
            if(addresses[i]==null || addresses[i].getPosition()==null)continue;
            final double dis=wgs84.getDistanceFast(
                    addresses[i].getPosition().getLat(),
                    addresses[i].getPosition().getLon(),
                    latitude, longitude);
            if(dis<10) {
                ret=true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Counts as set only when both latitude and longitude are nonzero, so any point with latitude
     * 0 or longitude 0 is treated as unset.
     */
    public static boolean isSet(final Coord c) {
        return c != null && c.getLat() != 0 && c.getLon() != 0;
    }

    /**
     * Creates the distance text, taking the accuracy of the current location into account.
     */
    public static String buildDistanceText(final Location currentLocation, final float tmpDistance) {
        // return if we don't know where we are
        if (currentLocation == null) {
            return "";
        }

        final float tmpDistanceAccuracy = currentLocation.getAccuracy();
        final boolean metric = IlsModuleManager.INSTANCE.useMetricSystem();

        String resultString = "";
        // Fixes with an accuracy radius under 100 show the plain distance.
        if (tmpDistanceAccuracy < ACCURACY_THRESHOLD_FOR_WITHIN) {
            resultString = Utilities.metersToString(tmpDistance,!metric);
        } else {
            final String within = ResourceTranslator.getString(
                    IlsApp.getAppContext(), "within");
            // The range is the distance plus or minus the accuracy. For distance 500 and accuracy
            // 150, it runs from 350 to 650.
            final float lowerEnd = tmpDistance - tmpDistanceAccuracy;
            final float higherEnd = tmpDistance + tmpDistanceAccuracy;
            // A lower end at or below 100 collapses to "within" plus the higher end. For distance
            // 200 and accuracy 150, that shows "within" 350.
            if (lowerEnd <= ACCURACY_THRESHOLD_FOR_WITHIN) {
                resultString = within
                        + " " + Utilities.metersToString(higherEnd, !metric);
            } else {
                // Both ends are formatted with the higher end as the third argument. If they
                // format to the same text, a single "within" value is shown instead of a range.
                String lowString = Utilities.metersToString(lowerEnd, !metric, higherEnd);
                String highString = Utilities.metersToString(higherEnd, !metric, higherEnd);
                String scope = Utilities.getScopeString(higherEnd, !metric);
                if(lowString.equals(highString)) {
                    resultString = within + " " + lowString + scope;
                } else {
                    resultString = lowString + " - " + highString + " " + scope;
                }
            }
        }
        return resultString;
    }
}
