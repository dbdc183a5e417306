package com.valtevo.me.client_modules.android.social_location.ils.location;

import android.content.Context;

/**
 * Lets a host supply its own IlsLocationProvider. Returning null selects the default one.
 */
public interface ICustomLocationProviderFactory {
	
	/**
	 * Callback method to instantiate a own LocationProvider implementation
	 * @return LocationProvider implementation, or null, if default LocationProvider should be used.
	 */
	
	public IlsLocationProvider createPositionProvider (Context context);

}
