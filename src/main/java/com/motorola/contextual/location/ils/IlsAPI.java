/*
 * Holds the content URI through which other apps query the favorites that FavoritesProvider
 * serves.
 */
package com.motorola.contextual.location.ils;

import android.net.Uri;

/**
 * Contract of the favorites provider that other apps use.
 */
public final class IlsAPI {

	/** The favorites served by FavoritesProvider. */
	public static final class FavoritesProviderAPI {

		public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.contextual.location.ils.FavoritesProvider/favorites");
	}
}
