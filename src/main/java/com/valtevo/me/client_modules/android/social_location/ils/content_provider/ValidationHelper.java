package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

import android.content.ContentValues;
import android.database.SQLException;
import android.net.Uri;

public class ValidationHelper {

	/**
	 * Shorthand where a missing or null value is an error.
	 */
	public <T> T checkColType(final Uri uri, final ContentValues nuValues, final String colName, final Class<T> clazz) {
		return checkColType(uri, nuValues, colName, clazz, false);
	}

	/**
	 * Checks and returns a column value for class equality
	 * @param <T> The class type of the column
	 * @param uri For error logging
	 * @param nuValues ContentValues to be checked
	 * @param colName The name of the column
	 * @param clazz The expected class
	 * @param ignoreMissingCol if true, null is allowed for the column value
	 * @return The column value or null if allowed for null
	 */
	@SuppressWarnings("unchecked")
	public <T> T checkColType(final Uri uri, final ContentValues nuValues, final String colName, final Class<T> clazz, final boolean ignoreMissingCol) {
		Object valueObj = nuValues.get(colName);
		Class<?> valueObjClazz = null;
		boolean isValid = true;
		// ContentValues.get returns null both for an absent key and a stored null, so both are
		// treated alike.
		if (valueObj == null) {
			if (!ignoreMissingCol) {
				isValid = false;
			}
		} else {
			valueObjClazz = valueObj.getClass();
			// Subclasses of clazz are accepted as well.
			if (!clazz.isAssignableFrom(valueObjClazz)) {
				isValid = false;
			}
		}
		if (!isValid) {
			// Never returns. The assignment only lets the generic helper be used as an expression.
			valueObj = throwException(uri, colName, valueObj);
		}
		return (T)valueObj;
	}

	private <T> T throwException(final Uri uri, final String constant, final Object valueObj) {
		throw new SQLException("Failed to insert row, as a Favorite " + constant + " given is of invalid type:  " + valueObj + ", uri:" + uri);
	}
}
