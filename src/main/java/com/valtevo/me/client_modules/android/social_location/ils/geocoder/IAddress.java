/*
 * Gives read access to an address's parts and position, plus setAddressLine as the one mutator and
 * a three-string comparison whose matching rules each implementation sets.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface IAddress
{
	public String getCityName();

	public String getAddressLine();

	public void setAddressLine(String addressLine);

	public String getZipCode();

	public Coord getPosition();

	public String getCountryCode();

	public String getCountryString();

	public String displayAddress();

	public String getAdminArea();

	public boolean equals(String title, String address, String city);
}
