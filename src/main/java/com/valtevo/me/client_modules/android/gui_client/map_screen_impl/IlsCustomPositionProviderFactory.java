/*
 * Supplies the location source: each call builds a new AndroidPositionProvider for the given
 * context and returns it as an IlsLocationProvider.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.content.Context;

import com.valtevo.me.client_modules.android.social_location.ils.location.AndroidPositionProvider;
import com.valtevo.me.client_modules.android.social_location.ils.location.ICustomLocationProviderFactory;
import com.valtevo.me.client_modules.android.social_location.ils.location.IlsLocationProvider;

public class IlsCustomPositionProviderFactory implements ICustomLocationProviderFactory {

	public IlsLocationProvider createPositionProvider(Context context) {
		return new AndroidPositionProvider(context);
	}

}
