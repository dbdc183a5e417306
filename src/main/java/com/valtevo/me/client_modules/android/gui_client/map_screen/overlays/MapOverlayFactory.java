/*
 * Keeps a static registry of overlay factories and picks the first one that claims a given set of
 * extras. When none does, it logs an error and returns a DummyOverlay, so callers always get an
 * overlay. Registration and lookup lock the same list, so they can run from different threads.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.os.Bundle;
import android.util.Log;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapOverlayFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;

import java.util.ArrayList;

public class MapOverlayFactory {
    private static ArrayList<IMapOverlayFactory> factories = new ArrayList<IMapOverlayFactory>();

    public static ABasicOverlay createOverlay(BasicMapScreen mapScreen, IMapView mapView, Bundle extras) {
        synchronized (factories) {
            // Factories are asked in registration order; the first responsible one creates the
            // overlay.
            for (int i=0; i<factories.size(); i++) {
                if (factories.get(i).isResponsible(extras))  {
                    return factories.get(i).createOverlay(mapScreen, mapView, extras);
                }
            }
        }
        Log.e("Valtevo", "[MapOverlayFactory] There was no appropriate factory found for these extras: " + extras);
        return new DummyOverlay(mapView);
    }
    public static void addOverlayFactory(IMapOverlayFactory toAdd) {
        synchronized (factories) {
            // Null and already registered factories, found by equals, are only logged and not
            // added.
            if (toAdd != null && !factories.contains(toAdd)) {
                factories.add(toAdd);
            } else {
                Log.d("Valtevo", "[MapOverlayFactory] Adding of overlay " + toAdd +" ignored!");
            }
        }
    }
}
