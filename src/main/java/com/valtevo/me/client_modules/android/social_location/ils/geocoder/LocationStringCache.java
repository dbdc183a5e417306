/*
 * Caches address lookups by coordinate on top of ARequestCache. getAddress and getCachedAddress
 * wrap a Coord and a tolerance in a LocationStringRequest and pass it to the base class, pullData
 * fetches a fresh address through the geocoder's loadAddressToCoord, and addToCache stores it.
 * Addresses sit in a fixed ring of 40 slots, and a Hashtable maps coordinates already seen to slot
 * numbers so that a repeat coordinate skips the distance scan. init must run before any lookup,
 * because it creates the arrays and the map, and every read or write of them synchronizes on the
 * cachedAddresses array.
 */
package com.valtevo.me.client_modules.android.social_location.ils.geocoder;

import android.content.Context;
import android.util.Log;

import com.valtevo.me.client_modules.shared.request_cache.ARequestCache;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocationStringCache extends ARequestCache implements ILocationStringCache
{
	private static final int ADDRESS_CACHE_SIZE = 40;
	private static final int MAX_HASHTABLE_SIZE = 150;

	private static int globalListeners = 0;

	/**
	 * Slot that addToCache fills next; it advances by one and wraps at 40, so the oldest entry is
	 * the one replaced.
	 */
	private int nextOverwriteIndex;
	/**
	 * One boxed Integer per slot, created once in init, so map values can be compared by identity
	 * when a slot is evicted.
	 */
	private Integer[] indices;
	/**
	 * Maps a requested Coord to the Integer from indices that names the slot holding its address;
	 * several coordinates may point to the same slot.
	 */
	private Hashtable coordToIndexMap;
	private IAddress[] cachedAddresses;

	public void init(IGeoCoder S_GeoCoder, SingleCPUThread S_CPUThread, Context dView)
	{
		this.indices = new Integer[ADDRESS_CACHE_SIZE];
		this.cachedAddresses = new IAddress[ADDRESS_CACHE_SIZE];

		for (int i = this.indices.length - 1; i >= 0; i--) this.indices[i] = new Integer(i);

		this.coordToIndexMap = new Hashtable();
		super.init(S_GeoCoder, S_CPUThread, dView);
	}

	public IAddress getAddress(Coord position, int maxInaccuracy, ILocationStringWaiter resultWaiter)
	{
		Object result = this.getData(new LocationStringRequest(position, maxInaccuracy),
				resultWaiter);

		return (IAddress) result;
	}

	@Override
	protected void waiterRemoved(Object waiter)
	{
		// ignore
	}

	public IAddress getCachedAddress(Coord coord, int inaccuracy)
	{
		return (IAddress) this.getCachedData(new LocationStringRequest(coord, inaccuracy));
	}

	public void abortRequest(ILocationStringWaiter toAbort)
	{
		super.abortRequest(toAbort);
	}

	public Object pullData(Object request) throws IOException
	{
		LocationStringRequest reverseGeocodeRequest = (LocationStringRequest) request;

		return ((IGeoCoder) this.requestor).loadAddressToCoord(reverseGeocodeRequest.position);
	}

	protected Object getFromCache(Object request)
	{
		LocationStringRequest locReq = (LocationStringRequest) request;
		Coord coord = locReq.position;
		int maxInaccuracy = locReq.maxInaccuracy;

		// Tries the exact coordinate first. Otherwise it scans the slots from the last one down
		// and takes the first address closer than maxInaccuracy, which need not be the nearest
		// one. A range hit also records the coordinate in the map, so the next identical request
		// becomes a direct hit.
		synchronized (this.cachedAddresses) {
			if (this.coordToIndexMap.containsKey(coord)) {
				Log.d("Ils","[LocationStringCache] direct cache hit!");
				return this.cachedAddresses[((Integer) this.coordToIndexMap.get(coord)).intValue()];
			}

			else {
				IAddress ret;
				for (int i = this.cachedAddresses.length - 1; i >= 0; i--) {
					ret = this.cachedAddresses[i];
					if (ret != null && isInRange(coord, maxInaccuracy, ret)) {
						this.trimHashtableIfNecessary();
						this.coordToIndexMap.put(coord, this.indices[i]);
						Log.d("Ils","[LocationStringCache] in range cache hit!");
						return ret;
					}
				}

				return null;
			}
		}
	}

	private boolean isInRange(Coord coord, int maxInaccuracy, IAddress currentAddress)
	{
		// The comparison is strictly less than, so an address exactly maxInaccuracy away does not
		// count.
		return (WGS84.getInstance().getDistanceFast(coord, currentAddress.getPosition()) < maxInaccuracy);
	}

	private void trimHashtableIfNecessary()
	{
		synchronized (this.cachedAddresses) {
			// Once more than 150 coordinates are mapped, all of them are dropped at once. The
			// addresses stay in the ring and are found again by the range scan.
			if (this.coordToIndexMap.size() > MAX_HASHTABLE_SIZE) {
				this.coordToIndexMap.clear();
			}
		}
	}

	public void addToCache(Object request, Object result)
	{
		synchronized (this.cachedAddresses) {
			// Before a slot is overwritten, every coordinate that pointed to it is forgotten;
			// otherwise those coordinates would direct-hit the new, unrelated address.
			if (this.cachedAddresses[this.nextOverwriteIndex] != null) {
				removeHashtableEntriesToIndex(this.nextOverwriteIndex);
			}

			this.cachedAddresses[this.nextOverwriteIndex] = (IAddress) result;
			this.coordToIndexMap.put(((LocationStringRequest) request).position, this.indices[this.nextOverwriteIndex]);
			// Example: after slot 39 is filled, (39 + 1) % 40 gives 0, so the next address
			// replaces the first one stored.
			this.nextOverwriteIndex = (this.nextOverwriteIndex + 1) % this.cachedAddresses.length;
		}
	}

	private void removeHashtableEntriesToIndex(int indexToRemove)
	{
		synchronized (this.cachedAddresses) {
			Enumeration e = this.coordToIndexMap.keys();
			Integer toEqual = this.indices[indexToRemove];

			while (e.hasMoreElements()) {
				Object currentKey = e.nextElement();
				// Identity comparison works because every map value is taken from the indices
				// array, which holds one shared Integer per slot.
				if (this.coordToIndexMap.get(currentKey) == toEqual) {
					this.coordToIndexMap.remove(currentKey);
				}
			}
		}
	}

	public void notifyWaiter(Object waiterForNotification, Object request, Object result)
	{
		// A null waiter is skipped. The waiter receives the requested coordinate, not the position
		// stored in the address.
		if (waiterForNotification != null) {
			((ILocationStringWaiter) waiterForNotification).handleLocationStringFound(
					((LocationStringRequest) request).position, (IAddress) result);
		}
	}

	/**
	 * Immutable pair of a coordinate and the allowed distance, unpacked by getFromCache,
	 * addToCache and pullData.
	 */
	public static class LocationStringRequest
	{
		private final Coord position;
		private final int maxInaccuracy;

		public LocationStringRequest(Coord position, int maxInaccuracy)
		{
			this.position = position;
			this.maxInaccuracy = maxInaccuracy;
		}
	}
}
