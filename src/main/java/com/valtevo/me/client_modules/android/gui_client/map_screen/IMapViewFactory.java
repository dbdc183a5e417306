/*
 * Builds the IMapView that a map activity hosts, given that activity.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.app.Activity;

/**
 * Creates the map view of a map activity.
 */
public interface IMapViewFactory {

	IMapView createMapView(Activity activity);
}
