/*
 * Binds the shared location-info database helper to recents.db at schema version 1 and to the
 * recents table, whose name RecentsProvider passes to its base class.
 */
package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

import android.content.Context;

/**
 * Overrides the ALocationInfoDatabaseHelper with recent history db and table names.
 */
public class RecentsDatabaseHelper extends ALocationInfoDatabaseHelper {

	private static final String RECENTS_DB_NAME = "recents.db";

	private static final int RECENTS_DB_VERSION = 1;

	protected static final String RECENTS_TABLE_NAME = "recents";

	public RecentsDatabaseHelper(Context context) {
		super(context, RECENTS_DB_NAME, null, RECENTS_DB_VERSION, RECENTS_TABLE_NAME);
	}
}
