package com.valtevo.me.client_modules.android.social_location.ils.shorturls;

import java.io.IOException;

/**
 * Calls block until done, so keep them off the UI thread.
 */
public interface IUrlShortener {
	/**
	 * This method is synchronous.
	 * 
	 * @param longURL
	 * @return short url, null if it can't be generated
	 * @throws IOException
	 */
	public String getShortenedURL(String longURL) throws IOException;
}
