/*
 * Binds the shared location-info database helper to favorites.db at schema version 2 and to the
 * favorites table, whose name FavoritesProvider passes to its base class.
 */
package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

import android.content.Context;

/**
 * Overrides the ALocationInfoDatabaseHelper with favorites db and table names.
 */
public class FavoritesDatabaseHelper extends ALocationInfoDatabaseHelper {

	private static final String FAVORITES_DB_NAME = "favorites.db";

	private static final int FAVORITES_DB_VERSION = 2;

	protected static final String FAVORITES_TABLE_NAME = "favorites";

	public FavoritesDatabaseHelper(Context context) {
		super(context, FAVORITES_DB_NAME, null, FAVORITES_DB_VERSION, FAVORITES_TABLE_NAME);
	}
}
