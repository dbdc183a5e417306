/*
 * A value type for positions, passed around the map and distance code. Because it is mutable, one
 * instance can be refilled with set and reused. equals and hashCode both work on the exact bits of
 * all three fields, so a Coord used as a hash key must not change.
 */
package com.valtevo.trax.shared.shape;

/**
 * A mutable position: latitude and longitude in degrees, altitude z in metres. Equal by value.
 */
public class Coord {
	private double lat;
	private double lon;
	private float z;

	public Coord() {
	}

	public Coord(double lat, double lon) {
		this(lat, lon, 0f);
	}

	public Coord(double lat, double lon, float z) {
		this.lat = lat;
		this.lon = lon;
		this.z = z;
	}

	/**
	 * Copies the values, so the two Coords change independently.
	 */
	public Coord(Coord other) {
		set(other);
	}

	public void set(Coord other) {
		this.lat = other.lat;
		this.lon = other.lon;
		this.z = other.z;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	/** @return the longitude, the east axis */
	public double getX() {
		return lon;
	}

	/** @return the latitude, the north axis */
	public double getY() {
		return lat;
	}

	public float getZ() {
		return z;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Coord)) return false;
		Coord c = (Coord) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the bit-based hash.
		return Double.compare(lat, c.lat) == 0 && Double.compare(lon, c.lon) == 0 && Float.compare(z, c.z) == 0;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lon);
		return (int) (bits ^ (bits >>> 32)) * 31 + Float.floatToIntBits(z);
	}

	@Override
	public String toString() {
		return "Coord(" + lat + ", " + lon + ", " + z + ")";
	}
}
