/*
 * Converts stored saved-location rows into objects, and addresses to and from a vCard ADR string.
 * Cursor rows are read into IlsSavedLocation or Favorite, and extra display data comes from a JSON
 * "content" column. addressToVCARD writes the string that parseAddress reads back. addToRecents
 * stores that string in the recents content provider, either inserting a row or refreshing the
 * modified time of an existing row keyed by trax_id.
 */
package com.valtevo.me.client_modules.android.social_location.ils.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valtevo.me.client_modules.android.social_location.ils.IlsApp;
import com.valtevo.me.client_modules.android.social_location.ils.IlsFetchUnit;
import com.valtevo.me.client_modules.android.social_location.ils.content_provider.RecentsAPI;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddress;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.trax.shared.shape.Coord;

import org.json.JSONException;
import org.json.JSONObject;

public class IlsSavedLocationUtils {

    /**
     * The cursor must already be positioned on a row; the result is null for a null cursor or
     * malformed content JSON.
     */
    public static IlsSavedLocation getSavedLocationFromCursor(Cursor cursor) {
        return IlsSavedLocationUtils.getFromCursor(new IlsSavedLocation(), cursor);
    }

    public static Favorite getFavoriteFromCursor(Cursor cursor) {
        // The cast holds because getFromCursor returns either the object it was given or null.
        return (Favorite) IlsSavedLocationUtils.getFromCursor(new Favorite(), cursor);
    }

    /**
     * Fills the given object from the current row and returns it. It returns null when the cursor
     * or object is null or when the content JSON fails to parse.
     */
    private static IlsSavedLocation getFromCursor(IlsSavedLocation favorite, Cursor cursor) {
        if (cursor != null && favorite != null) {
            String title = cursor.getString(cursor.getColumnIndex("name"));
            favorite.setTitle(title);
            favorite.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            favorite.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
            favorite.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
            favorite.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            // Set after title, lat and lon because setAddress parses immediately and copies those
            // values into the parsed address.
            favorite.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            favorite.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
            // A null trax_id leaves the id empty, so getId later derives it from the title and
            // coordinates.
            favorite.setId(cursor.getString(cursor.getColumnIndex("trax_id")));

            int columnIndex = cursor.getColumnIndex("content");
            String json = cursor.getString(columnIndex);
            if (json != null && json.length() > 0) {
                try {
                    JSONObject favoriteJSON = new JSONObject(json);
                    JSONObject presentation = favoriteJSON.optJSONObject("presentation");
                    if (presentation != null) {
                        // optString yields an empty string when "iconUrl" is absent, so the image
                        // URL is then "" rather than null.
                        favorite.setImageUrl(presentation.optString("iconUrl"));
                    }
                    if (favorite instanceof Favorite) {
                        JSONObject guiContentSnippet = favoriteJSON.optJSONObject("guiContentSnippet");
                        if (guiContentSnippet != null) {
                            String starsImageUrl = guiContentSnippet.optString("starsImageUrl");
                            // org.json's optString turns a JSON null into the text "null", which
                            // is mapped back to a real null here.
                            if (starsImageUrl != null && starsImageUrl.equals("null")) {
                                starsImageUrl = null;
                            }
                            ((Favorite) favorite).setStarsUrl(starsImageUrl);

                            // The default of -1 matches Favorite's default and makes
                            // StarBitmapRenderer return no bitmap.
                            int rating = guiContentSnippet.optInt("rating", -1);
                            ((Favorite) favorite).setRating(rating);
                        }
                    }

                } catch (JSONException e) {
                    AqLog.d(IlsSavedLocationUtils.class, "Error parsing Favorite Json: " + e.getMessage());
                    // Any parse failure discards the whole object, even the columns already read.
                    favorite = null;
                }

            }
        } else {
            favorite = null;
        }
        return favorite;
    }

    public static ITitledAddress parseAddress(String addressString, String nameTitle, Coord coord) {
        TitledAddress address = null;
        if (addressString != null) {
            // The limit of 2 keeps any later colons in the value. "ADR;:;;Main
            // St;Town;State;12345;Land" splits into the prefix and ";;Main
            // St;Town;State;12345;Land".
            String[] split = addressString.split(":", 2);
            boolean reachedEnd = false;
            if (split.length == 2 && !TextUtils.isEmpty(split[1])) {
                String truncatedAddr = split[1].replaceAll("\\r\\n\\s", "");// filter out linebreaks and spaces after linebreaks

                String[] split2 = truncatedAddr.split(";", -1);// keep trailing empty fields

                if (split2.length == 7) {// seven ADR fields expected
                    // That value gives two empty fields followed by street, city, admin area,
                    // postcode and country, so indexes 2 to 6 are read.
                    String street = split2[2];
                    String cityName = split2[3];
                    String adminArea = split2[4];
                    String postcode = split2[5];
                    String country = split2[6];

                    address = new TitledAddress();
                    address.setAddressLine(street);
                    address.setCityName(cityName);
                    address.setAdminArea(adminArea);
                    address.setZipCode(postcode);
                    address.setCountryString(country);

                    if (coord != null) {
                        address.setPosition(coord);
                    }
                    if (!TextUtils.isEmpty(nameTitle)) {
                        address.setTitle(nameTitle);
                    }
                    reachedEnd = true;
                } else {
                    AqLog.w(IlsSavedLocationUtils.class.getSimpleName(), "Could not parse location from String (VCARD Format) expected 7 field found " + split2.length);
                }

            }
            // Logs any non-null input that did not yield an address, including one with no colon
            // or an empty value after it. A null input returns null without logging.
            if (!reachedEnd) {
                AqLog.w(IlsSavedLocationUtils.class.getSimpleName(), "Could not parse location from String (VCARD Format): " + addressString);
            }
        }
        return address;
    }


    public static String addressToVCARD(IAddress address) {
        // Produces the form parseAddress reads: a prefix up to the colon, two empty fields, then
        // five fields with null written as empty. A street of "Main St" with all else null gives
        // "ADR;:;;Main St;;;;".
        StringBuilder sb = new StringBuilder("ADR;:");
        sb.append(";;");
        sb.append(getNonNullString(address.getAddressLine())).append(";");
        sb.append(getNonNullString(address.getCityName())).append(";");
        sb.append(getNonNullString(address.getAdminArea())).append(";");
        sb.append(getNonNullString(address.getZipCode())).append(";");
        sb.append(getNonNullString(address.getCountryString()));

        return sb.toString();
    }

    private static String getNonNullString(String field) {
        return field == null ? "" : field;
    }

    /**
     * Records a fetched result as a recent entry. The name, description, coordinates, address and
     * phone columns are filled only when the result has them.
     */
    public static void addToRecents(IlsFetchUnit results, Activity activity) {
        //fill ContentValues
        ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(results.getLocationName())) {
            values.put("name", results.getLocationName());
        }
        ITitledAddress address = results.getAddress();
        if (address != null)
            if (address.getAddressLine() != null && address.getAddressLine().length() > 0) {
                values.put("description", address.getAddressLine());
            }
        // These stay 0 when the result has no location, and the zeros then feed calcId in the
        // fallback branch.
        double lat = 0d;
        double lon = 0d;

        if (results.getLocation() != null) {
            lat = results.getLocation().getLatitude();
            values.put("lat", lat);
            lon = results.getLocation().getLongitude();
            values.put("lon", lon);
            //Setup name and description
            if (TextUtils.isEmpty(results.getLocationName())
                    && (address == null || (address.getAddressLine() == null || address.getAddressLine().length() == 0))) {
                // With no name and no address line, the coordinates become the description, as in
                // "(lat=1.5°, lon=2.0°)".
                String text = "(lat=" + lat + "°, lon=" + lon + "°)";
                values.put("description", text);
            }
        }


        if (address != null && address.displayAddress() != null) {
            values.put("address", addressToVCARD(address));
        }

        // The result's own phone number takes precedence over the address's.
        if (results.getPhoneNumber() != null) {
            values.put("phone_number", results.getPhoneNumber());
        } else if (address != null && address.getPhoneNumber() != null) {
            values.put("phone_number", address.getPhoneNumber());
        }

        // Uses the application context's resolver; the activity only manages the query cursor.
        ContentResolver resolver = IlsApp.getAppContext().getContentResolver();

        String traxId = null;
        Object tag = results.getTag();
        // A saved-location tag always supplies a non-null id, because getId derives one when it is
        // empty.
        if (tag instanceof IlsSavedLocation) {
            IlsSavedLocation savedLocation = (IlsSavedLocation) tag;
            traxId = savedLocation.getId();

        } else if (tag instanceof String) {
            traxId = (String) tag;
        }

        if (traxId != null) {//check if trax_id already present
            values.put("trax_id", traxId);
            Cursor cursor = null;
            try {
                //check if table contains trax_id already
                cursor = resolver.query(RecentsAPI.CONTENT_URI, null, "trax_id = ?", new String[]{traxId}, null);
                // Ties the cursor to the activity lifecycle; the finally block releases and closes
                // it on every path.
                activity.startManagingCursor(cursor);
                // A single existing row only gets its modified time refreshed; the other collected
                // values are not written.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    Uri uri = Uri.withAppendedPath(RecentsAPI.CONTENT_URI, String.valueOf(_id));
                    String recent_address = cursor.getString(cursor.getColumnIndex("address"));
                    AqLog.i(IlsSavedLocationUtils.class.getSimpleName(), recent_address);
                    //update accessed date in corresponding database element
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("modified", System.currentTimeMillis());
                    resolver.update(uri, contentValues, null, null);
                } else if (cursor.getCount() == 0) {
                    values.put("trax_id", traxId);
                    // With no row for this id yet, the full set of values is inserted.
                    resolver.insert(RecentsAPI.CONTENT_URI, values);
                } else {
                    // Several matching rows are only logged, and nothing is written.
                    AqLog.w(IlsSavedLocationUtils.class.getSimpleName(), "More than one object for id: " + traxId);
                }
            } finally {
                if (cursor != null) {
                    activity.stopManagingCursor(cursor);
                    cursor.close();
                }
            }
        } else {
            AqLog.w(IlsSavedLocationUtils.class.getSimpleName(), "IlsFetchUnit tag is of unknown type!" + tag);
            // Without a usable tag, the id is computed from the name and coordinates. The row is
            // inserted without looking for an existing one.
            int calcId = IlsSavedLocation.calcId(results.getLocationName(), lat, lon);
            values.put("trax_id", calcId);
            resolver.insert(RecentsAPI.CONTENT_URI, values);
        }
    }
}
