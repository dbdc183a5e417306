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

/**
 * Builds the ILS map overlay with an attach/cancel footer and sets the activity title from the
 * requested start type.
 */
public class IlsOverlayFactory implements IMapOverlayFactory {
    
    public static final String  EXTRA_KEY_ILS_OVERLAY = "ilsOverlay";
    public static final String  EXTRA_KEY_START_TYPE = "ilsMapStartType";

    @Override
    public boolean isResponsible(Bundle extras) {
        // Only the key's presence matters. Its value is ignored.
        return extras.containsKey(EXTRA_KEY_ILS_OVERLAY);
    }

    @Override
    public ABasicOverlay createOverlay(final BasicMapScreen mapScreen, IMapView mapView,
                                       final Bundle data) {
        // Requires the map view's context to be an Activity.
        Activity context = (Activity) mapView.getContext();
        // Inflated without a parent. It is attached through setContentFooter below.
        ViewGroup buttonRow = (ViewGroup) context.getLayoutInflater()
                                                 .inflate(ResourceTranslator.getLayoutId("sl_attach_row"), null);

        Button attachButton = (Button) buttonRow.findViewById(ResourceTranslator.getWidgetId("attach"));
        Button cancelButton = (Button) buttonRow.findViewById(ResourceTranslator.getWidgetId("cancel"));
        
        attachButton.setText(ResourceTranslator.getString(context, "attach"));
        cancelButton.setText(android.R.string.cancel);

        IlsOverlay ilsOverlay = new IlsOverlay(mapScreen, cancelButton, attachButton, mapView);
        
        // A missing start type defaults to 0, the current location.
        byte startType = data.getByte(IlsOverlayFactory.EXTRA_KEY_START_TYPE, (byte) 0);
        // Start types other than 5, 0, 4, 3 and 2 leave the activity title unchanged.
        ilsOverlay.setStartMode(startType);
        
        // start types: 5 search, 0 current location, 4 contacts, 3 recently used, 2 favourites
        if (startType == 5){
            context.setTitle(ResourceTranslator.getString(context, "search"));
        } else
        if (startType == 0){
            context.setTitle(ResourceTranslator.getString(context, "current_loc"));
        } else
        if (startType == 4){
            context.setTitle(ResourceTranslator.getString(context, "contacts"));
        } else
        if (startType == 3){
            context.setTitle(ResourceTranslator.getString(context, "recently_used_locations"));
        } else
        if (startType == 2){
            context.setTitle(ResourceTranslator.getString(context, "my_favs"));
        }

        mapScreen.setContentFooter(buttonRow);
        
        return ilsOverlay;
    }
}
