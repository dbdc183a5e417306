/*
 * Caches address-to-coordinate lookups on top of ARequestCache, keyed by the IAddress request
 * itself, so key matching follows that address type's equals and hashCode. pullData asks the
 * geocoder for candidate matches and keeps the position of the first one. Up to 50 results are
 * held, and a Vector records keys from least to most recently used. A hit moves its key to the
 * end, and overflow evicts from the front.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import android.content.Context;
import android.util.Log;

import com.valtevo.me.client_modules.shared.request_cache.ARequestCache;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ReverseGeocodeCache extends ARequestCache implements IReverseGeocodeCache
{
	private Hashtable cachedReverseGeocodings;
	/**
	 * Cache keys ordered from least to most recently used, kept in step with
	 * cachedReverseGeocodings.
	 */
	private Vector cachedReverseGeocodingsHistory;

	private static final int CACHE_SIZE = 50;

	private static int globalListeners = 0;

	public ReverseGeocodeCache()
	{
		this.cachedReverseGeocodings = new Hashtable();
		this.cachedReverseGeocodingsHistory = new Vector();
	}

	public void init(IGeoCoder S_GeoCoder, SingleCPUThread S_CPUThread, Context dView)
	{
		super.init(S_GeoCoder, S_CPUThread, dView);
	}

	public Coord getReverseGeocoding(IAddress request, IReverseGeocodeWaiter resultWaiter)
	{
		Object result = this.getData(request, resultWaiter);

		return (Coord) result;
	}

	@Override
	protected void waiterRemoved(Object waiter)
	{
		// ignore
	}

	public Coord getCachedReverseGeocoding(IAddress request)
	{
		return (Coord) this.getCachedData(request);
	}

	public void abortRequest(IReverseGeocodeWaiter reverseGeocodeWaiter)
	{
		super.abortRequest(reverseGeocodeWaiter);
	}

	public Object pullData(Object request) throws IOException
	{
		Coord ret = null;
		IAddress[] candidates = ((IGeoCoder) this.requestor).loadCoordCandidatesToAddress((IAddress) request);

		// No candidates yields null, and addToCache does not store null, so an address with no
		// match is sent to the geocoder again on the next request.
		if (candidates.length > 0) {
			ret = candidates[0].getPosition();
		}

		Log.v("Ils", "[ReverseGeocodeCache] pulled "+ret+" for "+request);
		return ret;
	}

	public void notifyWaiter(Object waiterForNotification, Object request, Object result)
	{
		((IReverseGeocodeWaiter) waiterForNotification).handleReverseGeocoded((IAddress) request, (Coord) result);
	}

	protected Object getFromCache(Object request)
	{
		synchronized (cachedReverseGeocodings) {
			if (cachedReverseGeocodings.containsKey(request)) {
				Log.v("Ils","[ReverseGeocodeCache] direct cache hit!");
				// Moves the key to the end of the history, marking it as most recently used.
				for (int i = cachedReverseGeocodingsHistory.size()-1; i >= 0; i--) {
					if (cachedReverseGeocodingsHistory.get(i).equals(request)) {
						cachedReverseGeocodingsHistory.remove(i);
						break;
					}
				}
				cachedReverseGeocodingsHistory.add(request);

				return (Coord) cachedReverseGeocodings.get(request);
			} else
				return null;
		}
	}

	public void addToCache(Object request, Object result)
	{
		if (result != null) {
			synchronized (cachedReverseGeocodings) {
				cachedReverseGeocodings.put(request, result);
				cachedReverseGeocodingsHistory.add(request);
				trimCacheIfNecessary();
			}
		}
	}

	private void trimCacheIfNecessary()
	{
		synchronized (cachedReverseGeocodings) {
			if (cachedReverseGeocodings.size() > CACHE_SIZE) {
				// Example: the 51st distinct entry raises the size to 51, so the key at history
				// index 0 is removed from both structures, leaving 50.
				cachedReverseGeocodings.remove(cachedReverseGeocodingsHistory.elementAt(0));
				cachedReverseGeocodingsHistory.remove(0);
			}
		}
	}

}
