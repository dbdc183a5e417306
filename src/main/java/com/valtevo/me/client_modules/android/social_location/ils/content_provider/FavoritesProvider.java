/*
 * Serves the favorites table through the base provider: the static block registers the collection
 * path and the numeric item path on the shared matcher, and onCreate opens the favorites database.
 * The name column stays mandatory on insert.
 */
package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

/**
 * Content Provider for accessing favorites via URI.
 */
public class FavoritesProvider extends ALocationInfoProvider {

	public FavoritesProvider() {
		super(FavoritesDatabaseHelper.FAVORITES_TABLE_NAME);
	}

	static {
		sUriMatcher.addURI("com.motorola.contextual.location.ils.FavoritesProvider", "favorites", LOCATIONS_CODE);
		sUriMatcher.addURI("com.motorola.contextual.location.ils.FavoritesProvider", "favorites" + "/#", LOCATION_ITEM_CODE);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new FavoritesDatabaseHelper(getContext());
		return true;
	}
}
