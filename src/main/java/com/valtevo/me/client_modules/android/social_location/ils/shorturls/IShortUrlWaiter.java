package com.valtevo.me.client_modules.android.social_location.ils.shorturls;

/**
 * All classes requesting Short Urls from {@link ShortUrlCache} have to
 * implement this interface and give it as parameter in
 * {@link ShortUrlCache#getShortUrl(String, IShortUrlWaiter)}.
 */
public interface IShortUrlWaiter {

	/**
	 * Called if short url is available.
	 *
	 * @param longUrl
	 *            - state sent when shortening was requested
	 * @param shortUrl
	 *            - result
	 */
	void handleUrlShortened(String longUrl, String shortUrl);
}
