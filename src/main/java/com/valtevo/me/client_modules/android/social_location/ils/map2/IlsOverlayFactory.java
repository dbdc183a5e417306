/*
 * Builds the ILS overlay for a map screen when the launch extras carry the overlay key.
 * createOverlay inflates a row holding attach and cancel buttons, which it passes to the new
 * IlsOverlay. It sets the overlay's start mode from the extras and picks the activity title to
 * match that type. It then installs the row as the screen's footer. The map view's context must be
 * an Activity, because the code casts it to one.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map2;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapOverlayFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;

public class IlsOverlayFactory implements IMapOverlayFactory {
    
    public static final String  EXTRA_KEY_ILS_OVERLAY = "ilsOverlay";
    public static final String  EXTRA_KEY_START_TYPE = "ilsMapStartType";

    /**
     * Only the presence of the key counts; its value is never read.
     */
    @Override
    public boolean isResponsible(Bundle extras) {
        return extras.containsKey(EXTRA_KEY_ILS_OVERLAY);
    }

    @Override
    public ABasicOverlay createOverlay(final BasicMapScreen mapScreen, IMapView mapView,
                                       final Bundle data) {
        // This cast throws a ClassCastException if the map view was created with a context that is
        // not an Activity.
        Activity context = (Activity) mapView.getContext();
        ViewGroup buttonRow = (ViewGroup) context.getLayoutInflater()
                                                 .inflate(ResourceTranslator.getLayoutId("sl_attach_row"), null);

        Button attachButton = (Button) buttonRow.findViewById(ResourceTranslator.getWidgetId("attach"));
        Button cancelButton = (Button) buttonRow.findViewById(ResourceTranslator.getWidgetId("cancel"));
        
        attachButton.setText(ResourceTranslator.getString(context, "attach"));
        // The cancel label comes from the platform's string resources, while the attach label
        // comes from the app's own resources.
        cancelButton.setText(android.R.string.cancel);

        IlsOverlay ilsOverlay = new IlsOverlay(mapScreen, cancelButton, attachButton, mapView);
        
        // A missing start type defaults to the current location.
        byte startType = data.getByte(IlsOverlayFactory.EXTRA_KEY_START_TYPE, IlsSessionController.LOCATION_TYPE_CURRENT_LOCATION);
        // A spot found on the map, or any other type, leaves the activity title unchanged.
        ilsOverlay.setStartMode(startType);
        
        // Each start type below maps to a matching title string: search, current location,
        // contacts, recently used locations or favourites.
        if (startType == IlsSessionController.LOCATION_TYPE_SEARCH_RESULT){
            context.setTitle(ResourceTranslator.getString(context, "search"));
        } else
        if (startType == IlsSessionController.LOCATION_TYPE_CURRENT_LOCATION){
            context.setTitle(ResourceTranslator.getString(context, "current_loc"));
        } else
        if (startType == IlsSessionController.LOCATION_TYPE_FROM_CONTACTS){
            context.setTitle(ResourceTranslator.getString(context, "contacts"));
        } else
        if (startType == IlsSessionController.LOCATION_TYPE_HISTORY){
            context.setTitle(ResourceTranslator.getString(context, "recently_used_locations"));
        } else
        if (startType == IlsSessionController.LOCATION_TYPE_FAVORITES){
            context.setTitle(ResourceTranslator.getString(context, "my_favs"));
        }

        // The button row becomes the map screen's footer, so the buttons the overlay holds are
        // visible below the map.
        mapScreen.setContentFooter(buttonRow);
        
        return ilsOverlay;
    }
}
