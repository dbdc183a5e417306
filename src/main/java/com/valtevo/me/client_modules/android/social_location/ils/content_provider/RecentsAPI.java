package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

import android.net.Uri;

/**
 * Constants for RecentsProvider. CONTENT_URI uses the same authority and base path that the
 * matcher registers, so they must stay in step.
 */
public final class RecentsAPI {

	/**
	 * The authority for the provider
	 */
	public static final String AUTHORITY = "com.motorola.contextual.location.ils.Locations";

	/**
	 * The content type for the locations/favorites
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.contextual.ils.location";

	/**
	 * The content item type for a location/favorite
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.motorola.contextual.ils.location";

	/**
	 * The Locations content uri
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/recents");

	/**
	 * The base path for indicating to what data need to be accessed for our provider,
	 * when in combination with the AUTHORITY.
	 */
	public static final String RECENTS_BASE_PATH = "recents";

}
