/*
 * A saved location that adds a rating, a star image URL and an id string. A rating of -1 means
 * none was given. Equality and hashing use the id when it is set.
 */
package com.valtevo.me.client_modules.android.social_location.ils.util;

public class Favorite extends IlsSavedLocation{
	private int rating = -1;
	private String starsUrl;
	private String uniqTraxId;

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getStarsUrl() {
		return starsUrl;
	}

	public void setStarsUrl(String starsUrl) {
		this.starsUrl = starsUrl;
	}

	public String getUniqTraxId() {
		return uniqTraxId;
	}

	public void setUniqTraxId(String uniqTraxId) {
		this.uniqTraxId = uniqTraxId;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The runtime class and the base fields (lat, lon, title) must match before the id is
        // compared, so two favorites with null ids are equal when those fields match.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Favorite favorite = (Favorite) o;

        if (uniqTraxId != null ? !uniqTraxId.equals(favorite.uniqTraxId) : favorite.uniqTraxId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // With no id this falls back to the base hash, so equal objects still hash alike.
        return uniqTraxId != null ? uniqTraxId.hashCode() : super.hashCode();
    }
}
