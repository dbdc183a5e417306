/*
 * Titled address that also carries an opaque icon object. The second constructor copies the
 * position, display text and address parts from another IAddress.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

public class TitledAddressWithIcon extends TitledAddress
{
	private final Object icon;

	public TitledAddressWithIcon(String title, Object icon)
	{
		this.setTitle(title);
		this.icon = icon;
	}

	public TitledAddressWithIcon(String title, Object icon, IAddress addr)
	{
		this(title, icon);

		this.setAddressLine(addr.getAddressLine());
		this.setCityName(addr.getCityName());
		this.setCountryCode(addr.getCountryCode());
		this.setCountryString(addr.getCountryString());
		this.setDisplayAddress(addr.displayAddress());
		this.setPosition(addr.getPosition());
		this.setZipCode(addr.getZipCode());
	}

	public Object getIcon()
	{
		return this.icon;
	}
}
