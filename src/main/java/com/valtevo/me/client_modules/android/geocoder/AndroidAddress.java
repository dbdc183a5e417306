/*
 * Adapts an Android Address to the app's IAddress interface and pairs it with a Coord. The Coord
 * is either passed in or built from the address's own latitude and longitude. Getters read through
 * to the wrapped Address, and setAddressLine writes into it.
 */
package com.valtevo.me.client_modules.android.geocoder;

import android.location.Address;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

public class AndroidAddress implements IAddress {

	private final Coord coord;
	private final Address address;

	public AndroidAddress(final Coord coord, final Address add) {
		this.coord = coord;
		this.address = add;
	}
	public AndroidAddress(final Address currentAdd) {
		this.coord = new Coord(currentAdd.getLatitude(), currentAdd
				.getLongitude(), 0f);
		this.address = currentAdd;
	}

	@Override
	public String getAddressLine() {
		return address.getAddressLine(0);
	}

	@Override
	public void setAddressLine(String string) {
		address.setAddressLine(0, string);
	}

	@Override
	public String getCityName() {
		return address.getLocality();
	}

	@Override
	public String getCountryCode() {
		return address.getCountryCode();
	}

	@Override
	public Coord getPosition() {
		return coord;
	}

	@Override
	public String getZipCode() {
		return address.getPostalCode();
	}

	@Override
	public String getCountryString() {
		return address.getCountryName();
	}

	@Override
	public String displayAddress() {
		final String ret;
		int addressLength = address.getMaxAddressLineIndex();
		if(addressLength > 0){
			//there is a summarized line
			StringBuilder retr = new StringBuilder(address.getAddressLine(0));
			for(int i = 1; i <= addressLength; i++){
				retr.append('\n')
					.append(address.getAddressLine(i));
			}
			ret = retr.toString();
		} else {
			//this seems to be an address which only has a locality or maybe
			//a zip code.
			ret = address.getLocality();
		}
		return ret;
	}
	/**
	 * Only the address argument is compared. It shadows the field, so this.address is the wrapped
	 * Address, and its first line is the value it is compared against.
	 */
	@Override
	public boolean equals(String name, String address, String city) {
		return address.equals(this.address.getAddressLine(0));
	}

	@Override
	public String getAdminArea() {
		return address.getAdminArea();
	}
}
