/*
 * Adds a title and a phone number to CoreAddress for the ITitledAddress getters. The title starts
 * as an empty string and the phone number as null, and the setters store whatever they get, null
 * included.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

/**
 * An address with a title and an optional phone number.
 */
public class TitledAddress extends CoreAddress implements ITitledAddress
{
	private String title = "";
	private String phoneNumber;

	public TitledAddress()
	{
	}

	public TitledAddress(String title)
	{
		setTitle(title);
	}

	@Override
	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public String getPhoneNumber()
	{
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}
}
