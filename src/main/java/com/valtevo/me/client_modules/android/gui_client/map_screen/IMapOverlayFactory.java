/*
 * isResponsible checks an intent's extras, and createOverlay builds the overlay from those extras,
 * the screen and its map view.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.os.Bundle;

/**
 * Builds the overlay for the map screen intents whose extras it is responsible for.
 */
public interface IMapOverlayFactory {

	boolean isResponsible(Bundle extras);

	ABasicOverlay createOverlay(BasicMapScreen mapScreen, IMapView mapView, Bundle extras);
}
