/*
 * Extends an address with a title and a phone number; setAddressLine is redeclared with the same
 * signature.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

public interface ITitledAddress extends IAddress
{

	public String getTitle();
	public String getPhoneNumber();

	public void setAddressLine(String string);

}
