/*
 * Holds one saved place: coordinates, title, phone, description, URL, image URL and an address.
 * Its id and hash are derived from the title and coordinates through calcId. The address is kept
 * both as a raw vCard-style string and as a parsed object. IlsSavedLocationUtils.parseAddress
 * builds that object either when the string is set or on first read.
 */
package com.valtevo.me.client_modules.android.social_location.ils.util;

import android.content.ContentValues;

import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.trax.shared.shape.Coord;

public class IlsSavedLocation {
	
	protected String id;
	private double lat, lon;
	private String phoneNumber, description, title, url;
    private String addressString;
    private ITitledAddress address;
    private String imageUrl;


    public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getTitle() {
		return title;
	}
	
	public Coord getCoord(){
		return new Coord(lat, lon);
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String toString() {
		return "Favorite{" +
				"id='" + id + '\'' +
				", lat=" + lat +
				", lon=" + lon +
				", phoneNumber='" + phoneNumber + '\'' +
				", title='" + title + '\'' +
				'}';
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		description = desc;
	}

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ITitledAddress getAddress() {
        if(address == null){
            // Parses with the current title and coordinates. Only a non-null result is cached, so
            // a failed parse is tried again on each call.
            address = IlsSavedLocationUtils.parseAddress(addressString,title, getCoord());
        }
        return address;
    }

    public void setAddress(String address) {
        this.addressString = address;
        // Parses at once, so title, lat and lon must be set before this call to reach the address;
        // later changes to them do not reach the cached object.
        this.address = IlsSavedLocationUtils.parseAddress(addressString,title, getCoord());
    }

    public String getId() {
        if(TextUtils.isEmpty(id)){
            // An empty or null id is replaced by the decimal form of calcId and kept, so later
            // changes to title or coordinates do not alter it.
            id = ""+ calcId(getTitle(), lat, lon);
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IlsSavedLocation that = (IlsSavedLocation) o;

        // Double.compare tells 0.0 from -0.0 and treats NaN as equal to itself, unlike ==.
        if (Double.compare(that.lat, lat) != 0) return false;
        if (Double.compare(that.lon, lon) != 0) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return calcId(title,lat,lon);
    }

    public static int calcId(ContentValues value){
        String name = null;
        // "name" is optional and becomes a null title. lat and lon must be present: getAsDouble
        // returns null for a missing key, and unboxing that null throws.
        if(value.containsKey("name")){
            name = value.getAsString("name");
        }
        return calcId(name,
                value.getAsDouble("lat"),
                value.getAsDouble("lon"));
    }

    public static int calcId(String title, double lat, double lon){
        int result;
        long temp;
        // Uses != so that both 0.0 and -0.0 give 0L. For example, a null title at lat 0, lon 0
        // gives 0.
        temp = lat != +0.0d ? Double.doubleToLongBits(lat) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp = lon != +0.0d ? Double.doubleToLongBits(lon) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
