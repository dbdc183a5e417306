/*
 * List adapter that is also fed location fixes, such as favorites sorted by distance.
 */
package com.valtevo.me.client_modules.android.social_location.ils.favorites;

import android.location.Location;
import android.widget.ListAdapter;

public interface ILocationAdapter extends ListAdapter {

    public void onLocationChanged(Location location);

}
