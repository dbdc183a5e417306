package com.valtevo.me.client_modules.android.social_location.ils.shorturls;

/**
 * A very simple cache for short URLs. Whenever a short URL should be used, check if it is present
 * in here (so that it does not have to be re-retrieved, eating up network bandwidth) - if not, it
 * is requested and the waiter is notified once it is available.
 */
public interface IShortUrlCache {
	
	/**
	 * Obtain cached short url or start getting it into the cache.
	 * 
	 * @param longUrl url to be queried
	 * @param listener listener to notify
	 * @return cached Short URL, or <code>null</code> if not cached yet (this method will then pull it from the
	 * server)
	 */
	public String getShortUrl(String longUrl, IShortUrlWaiter listener);
	
	/**
	 * Lookup only. No listener is given, so nothing can be told of a later result.
	 */
	public String getCachedShortUrl(String longUrl);

	/**
	 * The request is identified by the waiter given to getShortUrl, not by URL.
	 */
	public void abortRequest(IShortUrlWaiter handler);
}
