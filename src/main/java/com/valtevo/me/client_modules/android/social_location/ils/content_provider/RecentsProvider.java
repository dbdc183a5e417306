/*
 * Serves the recents table through the base provider, registering the authority and path from
 * RecentsAPI on the shared matcher. It opens the recents database in onCreate and makes the name
 * column optional on insert.
 */
package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

/**
 * Content Provider for accessing recent search history via URI.
 */
public class RecentsProvider extends ALocationInfoProvider {

	public RecentsProvider() {
		super(RecentsDatabaseHelper.RECENTS_TABLE_NAME);
	}

	static {
		sUriMatcher.addURI(RecentsAPI.AUTHORITY, RecentsAPI.RECENTS_BASE_PATH, LOCATIONS_CODE);
		sUriMatcher.addURI(RecentsAPI.AUTHORITY, RecentsAPI.RECENTS_BASE_PATH + "/#", LOCATION_ITEM_CODE);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new RecentsDatabaseHelper(getContext());
		return true;
	}

	@Override
	protected boolean isNameColumnMandatory() {
		return false;
	}
}
