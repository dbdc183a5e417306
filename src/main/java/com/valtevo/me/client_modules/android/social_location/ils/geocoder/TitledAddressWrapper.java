/*
 * Adds a title and a phone number to an existing IAddress by forwarding every address getter and
 * setAddressLine to it. The constructor replaces a null title with an empty string and a null
 * address with a new TitledAddress, so the forwarding calls always have an object to reach.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public class TitledAddressWrapper implements ITitledAddress
{
	private IAddress address;
	private String title = "";
	private String phoneNumber;

	public TitledAddressWrapper(String title, IAddress address)
	{
		this.title = title;
		if (this.title == null) this.title = "";

		this.address = address;
		if (this.address == null) this.address = new TitledAddress();
	}

	@Override
	public String displayAddress()
	{
		return this.address.displayAddress();
	}

	@Override
	public Coord getPosition()
	{
		return this.address.getPosition();
	}

	@Override
	public String getAddressLine()
	{
		return this.address.getAddressLine();
	}

	@Override
	public String getZipCode()
	{
		return this.address.getZipCode();
	}

	@Override
	public String getCityName()
	{
		return this.address.getCityName();
	}

	@Override
	public String getCountryCode()
	{
		return this.address.getCountryCode();
	}

	@Override
	public String getCountryString()
	{
		return this.address.getCountryString();
	}

	@Override
	public String getTitle()
	{
		return this.title;
	}

	@Override
	public void setAddressLine(String string)
	{
		this.address.setAddressLine(string);
	}

	@Override
	public boolean equals(String title, String address, String city)
	{
		String myCity = (this.address == null) ? "" : this.address.getCityName();
		String myAddress = (this.address == null) ? "" : this.address.getAddressLine();

		return (this.title.equals(title) && ((this.nullOrEmpty(myAddress) && this.nullOrEmpty(address)) || (myAddress != null && myAddress
				.equals(address))) && ((this.nullOrEmpty(myCity) && this.nullOrEmpty(city)) || (myCity != null && myCity.equals(city))));
	}

	private boolean nullOrEmpty(String s)
	{
		return (s == null || s.length() < 1);
	}

	/**
	 * The phone number stays null until this is called.
	 */
	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String getAdminArea() {
		return address.getAdminArea();
	}
	
	@Override
	public String getPhoneNumber()
	{
		return phoneNumber;
	}
}
