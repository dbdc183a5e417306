/*
 * Implements a SQLite-backed content provider for saved places, with one table per concrete
 * subclass. Each subclass supplies the table name, registers its URIs on the shared matcher and
 * creates dbHelper in onCreate. Each operation maps the URI to a whole-table case or a single-row
 * case and throws IllegalArgumentException for any other URI. Insert fills in timestamps, checks
 * name and coordinates, and drops an entry that repeats an existing name within a small coordinate
 * box. It then derives trax_id when absent and checks the optional address and url before writing,
 * and each write notifies observers of the URI.
 */
package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocation;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocationUtils;
import com.valtevo.me.client_modules.android.social_location.ils.util.TextUtils;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.trax.shared.coordref.WGS84;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Content Provider for accessing location info
 */
public abstract class ALocationInfoProvider extends ContentProvider {

	// Used to indicate all favorite entries are being accessed
	protected static final int LOCATIONS_CODE = 100;
	// Used to indicate one favorite entry is being accessed
	protected static final int LOCATION_ITEM_CODE = 110;

	/**
	 * Null until the subclass onCreate assigns it; query, insert, update and delete all read it.
	 */
	protected ALocationInfoDatabaseHelper dbHelper;
	/**
	 * Static, so every subclass adds its paths to this one matcher; -1 is what match returns for
	 * an unregistered URI, which lands in each switch's default.
	 */
	protected static final UriMatcher sUriMatcher = new UriMatcher(-1);
	private ValidationHelper validationHelper = new ValidationHelper();
	/** Projection specifying all columns that will be returned for favorite entries. */
	protected static HashMap<String, String> favoritesProjectionMap = null;

	/**
	 * Table used by every statement here, fixed by the subclass constructor.
	 */
	private String tableName;

	protected ALocationInfoProvider(String tableName) {
		this.tableName = tableName;
	}

	static {
		// Each client column name maps to the identical table column, so a column added to the
		// table also needs an entry here for query to return it.
		favoritesProjectionMap = new HashMap<String, String>();
		favoritesProjectionMap.put("_id", "_id");
		favoritesProjectionMap.put("name", "name");
		favoritesProjectionMap.put("description", "description");
		favoritesProjectionMap.put("content", "content");
		favoritesProjectionMap.put("lat", "lat");
		favoritesProjectionMap.put("lon", "lon");
		favoritesProjectionMap.put("url", "url");
		favoritesProjectionMap.put("address", "address");
		favoritesProjectionMap.put("phone_number", "phone_number");
		favoritesProjectionMap.put("trax_id", "trax_id");
		favoritesProjectionMap.put("SYNC", "SYNC");
		favoritesProjectionMap.put("created", "created");
		favoritesProjectionMap.put("modified", "modified");
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
			final String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tableName);

		int uriType = sUriMatcher.match(uri);
		switch(uriType) {
		case LOCATIONS_CODE:
			qb.setProjectionMap(favoritesProjectionMap);
			break;
		case LOCATION_ITEM_CODE:
			qb.setProjectionMap(favoritesProjectionMap);
			// The matcher only sends numeric "#" segments here, so ".../favorites/7" adds _id=7 on
			// top of the caller's selection.
			qb.appendWhere("_id" + "="+uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		String orderBy = sortOrder;
		// A null or empty sort order falls back to the most recently modified rows first.
		if (sortOrder == null || sortOrder.equals("")) {
			orderBy = "modified DESC";
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Make sure that potential listeners are getting notified
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(final Uri uri) {
		String result;
		switch(sUriMatcher.match(uri)) {
		case LOCATIONS_CODE:
			// Directory type for the collection URI, item type for a single row.
			result = "vnd.android.cursor.dir/vnd.motorola.contextual.ils.favorites";
			break;
		case LOCATION_ITEM_CODE:
			result = "vnd.android.cursor.item/vnd.motorola.contextual.ils.favorite";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return result;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues initialValues) {
		AqLog.i(this, "try to insert: "+ uri.toString() + " values="+initialValues);
		if (sUriMatcher.match(uri) != LOCATIONS_CODE) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		ContentValues nuValues;
		// A null argument becomes an empty set, which then fails the required-field checks below.
		if (initialValues == null) {
			nuValues = new ContentValues();
		} else {
			// Non-null values are used in place, so the caller's ContentValues object also
			// receives the defaults and the trax_id added below.
			nuValues = initialValues;
		}

		// One clock reading feeds both defaults, so a new row without given times has created
		// equal to modified.
		Long now = Long.valueOf(System.currentTimeMillis());
		if (!nuValues.containsKey("created")) {
			nuValues.put("created", now);
		}

		if (!nuValues.containsKey("modified")) {
			nuValues.put("modified", now);
		}

		// Must run before the duplicate check, because it guarantees lat and lon are Double and so
		// the getAsDouble unboxing on the next line cannot meet null.
		validateRequiredValues(uri, nuValues);

		boolean doesExist = doesEntryExist(nuValues.getAsDouble("lat"), nuValues.getAsDouble("lon"), nuValues.getAsString("name"));

		Uri result = null;
		if (doesExist) {
			// In this case, we return NULL. This wasn't an error, but it also didn't insert anything!
			AqLog.i(this, "Discarding duplicate entry!");
		} else {

			// Insert a new id
			if (!nuValues.containsKey("trax_id")) {
				// Computed before validateOptionalValues, so it sees the values as they stand
				// then, including an address that may later be removed.
				nuValues.put("trax_id", Integer.valueOf(IlsSavedLocation.calcId(nuValues)));
			}

			validateOptionalValues(uri, nuValues);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			long rowId = db.insert(tableName, "name", nuValues);
			// SQLiteDatabase.insert returns -1 on failure; on success the row id is appended to
			// the collection URI, e.g. id 12 gives ".../favorites/12", and observers hear about
			// that item URI.
			if (rowId > 0) {
				result = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		}

		return result;
	}

	// Validate optional values if they exist.
	private void validateOptionalValues(Uri uri, ContentValues nuValues) {
		if (nuValues.containsKey("address")) {
			String address = nuValues.getAsString("address");
			// A key present with a null value is rejected, while an absent key is accepted.
			if (address == null) {
				throw new SQLException("Failed to insert row, as a Favorite address is invalid: '" + address + "', " + uri);
			} else {
				// Verify if it can be properly parsed (split) into SavedLocation attributes.
				if (IlsSavedLocationUtils.parseAddress(address, null, null) == null) {
					nuValues.remove("address");
					AqLog.i(this, "validateOptionalValues:  " + "address" + ":\"" + address + "\" was INGORED !!!");
				} else {
					AqLog.i(this, "validateOptionalValues:  " + "address" + ":\"" + address + "\"");
				}
			}
		}
		if (nuValues.containsKey("url")) {
			String url = nuValues.getAsString("url");
			// A url is valid when java.net.URL accepts it, which needs a known protocol; a bare
			// host name with no scheme fails the insert.
			if ((url == null) || (!validateURL(url))) {
				throw new SQLException("Failed to insert row, as a Favorite url is invalid: '" + url + "', " + uri);
			} else {
				AqLog.i(this, "validateOptionalValues:  " + "url" + ":\"" + url + "\"");
			}
		}
	}

	private boolean validateURL(String url) {
		boolean isValid = false;
		try {
			new URL(url);
			isValid = true;
		} catch (MalformedURLException e) {
			// Not valid. isValid is false anyway
		}
		return isValid;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		switch(sUriMatcher.match(uri)) {
		case LOCATIONS_CODE: {
			// With a null selection this removes every row of the table.
			count = db.delete(tableName,
					selection, selectionArgs);
			break;
		}
		case LOCATION_ITEM_CODE: {
			// Segment 0 is the base path and segment 1 the numeric id, so ".../favorites/7" gives
			// "7", which goes straight into the clause text.
			String favoriteID = uri.getPathSegments().get(1);
			count = db.delete(tableName,
					"_id" + " = " + favoriteID + getOptionalWhereString(selection),
					selectionArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Observers are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}


	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		switch (sUriMatcher.match(uri)) {
		case LOCATIONS_CODE: {
			count = db.update(tableName, values, selection, selectionArgs);
			break;
		}
		case LOCATION_ITEM_CODE: {
			String favoriteID = uri.getPathSegments().get(1);
			String[] selectionArgsFinal;
			// The id placeholder comes first in the clause, so the id takes index 0 and the
			// caller's args shift up by one: id "7" with args {"x"} becomes {"7","x"}.
			if ((selectionArgs != null) && (selectionArgs.length > 0)) {
				selectionArgsFinal = new String[selectionArgs.length + 1];
				System.arraycopy(selectionArgs, 0, selectionArgsFinal, 1, selectionArgs.length);
				selectionArgsFinal[0] = favoriteID;
			} else {
				selectionArgsFinal = new String[] {favoriteID};
			}

			count = db.update(tableName, values,
					"_id" + " = ?" + getOptionalWhereString(selection),
					selectionArgsFinal);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Returns true when any row lies strictly inside a box around the point and, if targetName is
	 * non-empty, has that name.
	 */
	private boolean doesEntryExist(double targetLat, double targetLon, String targetName) {

		// Search box around the target position
		double deltaLat = getDeltaLat(targetLat, targetLon, 4.0f);
		double lowerLatLimit = targetLat - deltaLat;
		double upperLatLimit = targetLat + deltaLat;

		double deltaLon = getDeltaLon(targetLat, targetLon, 4.0f);
		double lowerLonLimit = targetLon - deltaLon;
		double upperLonLimit = targetLon + deltaLon;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tableName);
		Cursor cursor = null;
		try {
			String name = "";
			List<String> argsList = new ArrayList<String>();
			if (!TextUtils.isEmpty(targetName)) {
				// SQL IS compares like = but also treats two NULLs as equal; without a name, rows
				// of any name count.
				name = "name IS ? AND ";
				argsList.add(targetName);
			}
			argsList.add(String.valueOf(lowerLatLimit));
			argsList.add(String.valueOf(upperLatLimit));
			argsList.add(String.valueOf(lowerLonLimit));
			argsList.add(String.valueOf(upperLonLimit));

			// Strict bounds, so a row exactly on an edge of the box is not a duplicate.
			String selection = name + "lat > ? AND lat < ? AND lon > ? AND lon < ?";

			cursor = qb.query(dbHelper.getReadableDatabase(), null, selection, argsList.toArray(new String[0]), null, null, null);
			int duplicatesFound = cursor.getCount();
			return duplicatesFound > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Get latitude delta value used to build the duplicate search box.
	 */
	private double getDeltaLat(double curLat, double curLon, float precision) {
		// One step of the last kept digit, so the box is never empty. Example: factor 100 gives
		// 0.01, the same for 12.3456, -12.3456 and 12.34.
		int factor = getDeltaNumOfDigits(curLat, precision);

		return 1.0 / factor;
	}

	/**
	 * Get longitude delta value used to build the duplicate search box.
	 */
	private double getDeltaLon(double curLat, double curLon, float precision) {
		// The factor is derived from latitude, where a degree of longitude has its length.
		int factor = getDeltaNumOfDigits(curLat, precision);

		return 1.0 / factor;
	}

	/**
	 * Turns the value WGS84.getKmPerLong gives for curLat into a power of ten, which the callers
	 * invert into a degree step.
	 */
	private int getDeltaNumOfDigits(double curLat, float precision) {
		final float minKmDelta = 5f;
		float delta;
		// Only a precision above 5 is used directly, so the 4.0 passed by both callers always
		// gives a divisor of 0.01.
		if (precision > minKmDelta) {
			delta = precision;
		} else {
			delta = 0.01f;
		}
		double minDeltaInDegrees = WGS84.getKmPerLong(curLat) / delta;
		// Get the number of digits
		int numOfDigits = (int)Math.log10(minDeltaInDegrees) + 1;
		// Build the threshold factor
		int factor = (int)Math.pow(10, numOfDigits);

		// For ratios of 0.01 or less the power drops below 1 and the int cast gives 0 (0.005 gives
		// -2.3, -2, -1, 0.1, 0), and this floor keeps the later division finite.
		if (factor <= 0) {
			factor = 1;
		}
		AqLog.d(this, "factor: " + factor);
		return factor;
	}

	private void validateRequiredValues(Uri uri, ContentValues nuValues) {
		// Make sure that the fields are all set
		if (!nuValues.containsKey("name")) {
			// A missing name is allowed only when the subclass hook returns false.
			if (isNameColumnMandatory()) {
				throw new SQLException("Failed to insert row, as a Favorite NAME is needed " + uri);
			}
		} else {

			// The last argument lets an explicit null name through only where name is optional; a
			// non-String value throws, and a blank string such as "  " fails just below.
			String name = validationHelper.checkColType(uri, nuValues, "name", String.class, !isNameColumnMandatory());
			if ((name != null) && (name.trim().length() <= 0)) {
				throw new SQLException("Failed to insert row, as a Favorite name is invalid: '" + name + "', " + uri);
			} else {
				AqLog.i(this, "validateRequiredValues:  " + "name" + ":\"" + name + "\"");
			}
		}

		if (!nuValues.containsKey("lat")) {
			throw new SQLException("Failed to insert row, as a Favorite LAT is needed " + uri);
		} else {
			Object lat = nuValues.get("lat");
			// Bounds are inclusive, so exactly -90 or 180 pass; the value must be a Double, and a
			// Float, Integer or String fails with the invalid message.
			checkLatLon(uri, "lat", lat, -90D, 90D);
			AqLog.i(this, "validateRequiredValues:  " + "lat" + ":\"" + lat + "\"");
		}

		if (!nuValues.containsKey("lon")) {
			throw new SQLException("Failed to insert row, as a Favorite LON is needed " + uri);
		} else {
			Object lon = nuValues.get("lon");
			checkLatLon(uri, "lon", lon, -180D, 180D);
			AqLog.i(this, "validateRequiredValues:  " + "lon" + ":\"" + lon + "\"");
		}
	}

	private void checkLatLon(final Uri uri, final String constant, final Object valueObj, final double min, final double max) {
		if (valueObj instanceof Double) {
			double value = (Double)valueObj;
			if ((value < min) || (value > max)) {
				throw new SQLException("Failed to insert row, as a Favorite " + constant + " given is out of range:  " + valueObj + ", uri:" + uri);
			}
		} else {
			throw new SQLException("Failed to insert row, as a Favorite " + constant + " given is invalid:  " + valueObj + ", uri:" + uri);
		}
	}

	/**
	 * Hook for subclasses: returning false makes name optional on insert and accepts a null name.
	 */
	protected boolean isNameColumnMandatory() {
		return true;
	}

	/**
	 * Builds the optional part of a where clause
	 * @param cause User provided where statement
	 * @return A where statement starting with the word and and with parenthesis around the user provided where statement
	 */
	private String getOptionalWhereString(String cause) {
		String result = "";
		// The parentheses keep a caller's OR inside the added condition: "a=1 OR b=2" becomes "
		// AND (a=1 OR b=2)", so the id filter still covers both branches.
		if (!TextUtils.isEmpty(cause)) {
			StringBuilder builder = new StringBuilder();
			builder.append(" AND (");
			builder.append(cause);
			builder.append(')');
			result = builder.toString();
		}
		return result;
	}

}
