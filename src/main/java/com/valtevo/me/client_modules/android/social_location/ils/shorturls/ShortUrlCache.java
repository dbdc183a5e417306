package com.valtevo.me.client_modules.android.social_location.ils.shorturls;

import android.content.Context;
import android.util.Log;

import com.valtevo.me.client_modules.shared.request_cache.ARequestCache;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A very simple cache for short URLs. Whenever a short URL should be used,
 * check if it is present in here (so that it does not have to be
 * re-retrieved, eating up network bandwidth) - if not, it is pulled and
 * added to this cache. The cache only keeps up to a fixed number of
 * items, dropping the least recently touched ones first.
 */
public class ShortUrlCache extends ARequestCache implements IShortUrlCache {

	// =========================================================================
	// fields
	// =========================================================================

	private static final int URL_CACHE_SIZE = 25;

	/** Stores all short urls, keyed by long url - trimmed whenever it holds more than {@value #URL_CACHE_SIZE} items. */
	private Hashtable	cachedShortURLs	= new Hashtable();

	/** All long urls are enqueued here whenever an item was touched, so the
	 * oldest items can be found quickly. This is used to decide which items are removed from memory. */
	private Vector		cachedShortURLHistory = new Vector();

	public void init(IUrlShortener urlShortener, SingleCPUThread thread, Context context) {
		super.init(urlShortener, thread, context);
	}

	public String getShortUrl(String longUrl, IShortUrlWaiter listener) {
		return (String) getData(longUrl, listener);
	}
	@Override
	protected void waiterRemoved(Object abortedWaiter) {
	}

	public String getCachedShortUrl(String longUrl) {
		return (String) getCachedData(longUrl);
	}

	@Override
	protected Object getFromCache(Object request) {
		String address = null;
		
		// Map and history share the hashtable's lock so they stay in step.
		synchronized (cachedShortURLs) {
			if (cachedShortURLs.containsKey(request)) {
				Log.d("Ils", "[LocationStringCache] direct cache hit!");
				// search for the request in the history...
				for (int i=cachedShortURLHistory.size()-1 ; i >= 0 ; i--){
					if (cachedShortURLHistory.get(i).equals(request)){
						cachedShortURLHistory.remove(i);
						break;
					}
				}
				
				// remove from history and append to the end
				cachedShortURLHistory.add(request);
				// now retrieve the short url
				address = (String) cachedShortURLs.get(request);
			}
		}

		return address;
	}

	private void trimCacheIfNecessary(){
		synchronized (cachedShortURLs){
			// Evicts the oldest history key from both structures, so 26 entries drop back to 25.
			if (cachedShortURLs.size() > URL_CACHE_SIZE){
				cachedShortURLs.remove(cachedShortURLHistory.elementAt(0));
				cachedShortURLHistory.remove(0);
			}
		}	
	}

	@Override
	public void addToCache(Object request, Object result) {
		// Null results are not cached, so a failed shortening is pulled again next time.
		if (result != null){
			synchronized (cachedShortURLs) {
				cachedShortURLs.put(request, result);
				cachedShortURLHistory.add(request);
				trimCacheIfNecessary();
			}
		}
	}
	

	public void abortRequest(IShortUrlWaiter handler) {
		super.abortRequest(handler);
	}
	
	@Override
	public Object pullData(Object request) throws IOException {
		// The cast requires requestor to be an IUrlShortener. The result may be null, and an
		// IOException passes through.
		String ret =  ((IUrlShortener)requestor).getShortenedURL((String)request);
		Log.d("Ils", "[ShortUrlCache] pulled " + ret + " for " + request);
		return ret;
	}

	@Override
	public void notifyWaiter(Object waiter, Object request, Object result) {
		((IShortUrlWaiter)waiter).handleUrlShortened((String) request, (String) result);
	}

}
