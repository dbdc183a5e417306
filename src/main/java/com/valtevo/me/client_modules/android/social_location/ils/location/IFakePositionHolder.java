package com.valtevo.me.client_modules.android.social_location.ils.location;

import com.valtevo.trax.shared.shape.Coord;

public interface IFakePositionHolder {
	
	/**
	 * Allows feeding of manual positions to the module.
	 * @param nuPosition
	 */
	public void feedPosition ( Coord nuPosition );
	
	/**
	 * Returns the latest position fed to the module
	 */
	public Coord getLatestFakePosition();

	
	/**
	 * In IlsLocationManager this flag and the fed position are independent. Neither changes what
	 * listeners receive.
	 */
	public boolean isManuallyPositioning();
	
	public void toggleManualPositioning ( boolean toggle );

}
