/*
 * Returns an explicit intent that names MapScreen, so starting it opens that activity of this app
 * directly.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.content.Context;
import android.content.Intent;

import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;

/**
 * Builds the intent that opens the map screen.
 */
public class MapScreenIntentFactory {

	public static Intent createMapScreenIntent(Context context) {
		return new Intent(context, MapScreen.class);
	}
}
