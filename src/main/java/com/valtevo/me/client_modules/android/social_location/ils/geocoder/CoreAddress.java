/*
 * Holds one geocoded address as plain mutable fields: text parts, country code and name, a display
 * string, an admin area and a Coord position. Setters fill the fields and the IAddress getters
 * read them back. Two kinds of equality sit side by side: equals(Object) with hashCode compares
 * every field except adminArea, so instances can serve as Hashtable keys, while the three-string
 * equals compares only address line and city. No field is validated, so any getter may return null
 * until its setter has run.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public class CoreAddress implements IAddress
{
	private String addressLine;
	private String cityName;
	private String countryCode;
	private String countryString;
	private String displayAddress;
	private String zipCode;
	private Coord position;
	private String adminArea;

	@Override
	public String getAddressLine()
	{
		return this.addressLine;
	}

	@Override
	public String getCityName()
	{
		return this.cityName;
	}

	@Override
	public String getCountryCode()
	{
		return this.countryCode;
	}

	@Override
	public String getCountryString()
	{
		return this.countryString;
	}

	@Override
	public Coord getPosition()
	{
		return this.position;
	}

	@Override
	public String getZipCode()
	{
		return this.zipCode;
	}

	@Override
	public String displayAddress()
	{
		return this.displayAddress;
	}

	public String getSubLocality()
	{
		return addressLine;
	}

	@Override
	public String getAdminArea() {
		return adminArea;
	}

	@Override
	public void setAddressLine(String addressLine)
	{
		this.addressLine = addressLine;
	}

	public void setCityName(String cityName)
	{
		this.cityName = cityName;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public void setCountryString(String countryString)
	{
		this.countryString = countryString;
	}

	public void setPosition(Coord position)
	{
		this.position = position;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public void setDisplayAddress(String displayAddress)
	{
		this.displayAddress = displayAddress;
	}

	public void setAdminArea(String adminArea) {
		this.adminArea = adminArea;
	}

	@Override
	public String toString()
	{
		// Only five fields appear in the text; zip code, position and admin area are left out.
		return "displayString:'" + this.displayAddress + "',city:'" + this.cityName + "',address:'"
				+ this.addressLine + "',countryCode:'" + this.countryCode + "',countryString:'"
				+ this.countryString + "'";
	}

	/**
	 * Matches on address line and city alone, and the name argument plays no part. Both the
	 * address and city arguments must be non-null, since equals is called on them; a null stored
	 * field simply makes the result false.
	 */
	@Override
	public boolean equals(String name, String address, String city)
	{
		return (address.equals(this.addressLine) && city.equals(this.cityName));
	}

	/**
	 * Folds seven fields with the multiplier 31, treating a null field as 0. These are the same
	 * fields equals(Object) compares, so equal objects share a hash; adminArea is left out of
	 * both, which keeps them consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((addressLine == null) ? 0 : addressLine.hashCode());
		result = prime * result
				+ ((cityName == null) ? 0 : cityName.hashCode());
		result = prime * result
				+ ((countryCode == null) ? 0 : countryCode.hashCode());
		result = prime * result
				+ ((countryString == null) ? 0 : countryString.hashCode());
		result = prime * result
				+ ((displayAddress == null) ? 0 : displayAddress.hashCode());
		result = prime * result
				+ ((position == null) ? 0 : position.hashCode());
		result = prime * result + ((zipCode == null) ? 0 : zipCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This is an exact class comparison, not instanceof, so an instance of a subclass never
		// equals a CoreAddress even when all fields match.
		if (getClass() != obj.getClass())
			return false;
		CoreAddress other = (CoreAddress) obj;
		// Each field pair matches when both are null or when equals holds, and the first mismatch
		// returns false.
		if (addressLine == null) {
			if (other.addressLine != null)
				return false;
		} else if (!addressLine.equals(other.addressLine))
			return false;
		if (cityName == null) {
			if (other.cityName != null)
				return false;
		} else if (!cityName.equals(other.cityName))
			return false;
		if (countryCode == null) {
			if (other.countryCode != null)
				return false;
		} else if (!countryCode.equals(other.countryCode))
			return false;
		if (countryString == null) {
			if (other.countryString != null)
				return false;
		} else if (!countryString.equals(other.countryString))
			return false;
		if (displayAddress == null) {
			if (other.displayAddress != null)
				return false;
		} else if (!displayAddress.equals(other.displayAddress))
			return false;
		if (position == null) {
			if (other.position != null)
				return false;
		} else if (!position.equals(other.position))
			return false;
		if (zipCode == null) {
			if (other.zipCode != null)
				return false;
		} else if (!zipCode.equals(other.zipCode))
			return false;
		return true;
	}

}
