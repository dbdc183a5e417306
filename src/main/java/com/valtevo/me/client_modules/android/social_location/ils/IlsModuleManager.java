/*
 * Holds the module's shared services in one enum instance. Its constructor builds connectivity,
 * storage, location, map and picture services from the application context, while start() later
 * creates a worker thread and the geocoder and URL caches that use it. Before start() runs, the
 * reverse-geocode cache, short-URL cache and geocoder getters return null, and the location-string
 * cache exists but has not been initialised.
 */
package com.valtevo.me.client_modules.android.social_location.ils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtevo.me.client_modules.android.AndroidLocalizationHandler;
import com.valtevo.me.client_modules.android.geocoder.AndroidGeoCoder;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapUtils;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.IlsCustomPositionProviderFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapUtils;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.LocationStringCache;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ReverseGeocodeCache;
import com.valtevo.me.client_modules.android.social_location.ils.images.DumpBitmapCache;
import com.valtevo.me.client_modules.android.social_location.ils.images.IPictureCache;
import com.valtevo.me.client_modules.android.social_location.ils.location.IlsLocationManager;
import com.valtevo.me.client_modules.android.social_location.ils.location.IlsLocationProvider;
import com.valtevo.me.client_modules.android.social_location.ils.shorturls.BitlyUrlShortener;
import com.valtevo.me.client_modules.android.social_location.ils.shorturls.ShortUrlCache;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.android.AndroidStorageHandler;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

/**
 * As an enum singleton, the constructor runs once, when INSTANCE is first used, so
 * IlsApp.getAppContext() must already return a context at that point.
 */
public enum IlsModuleManager {

	INSTANCE;
	
	/**
	 * Created with the instance so its getter never returns null, but it only gets its geocoder,
	 * thread and context in start().
	 */
	private LocationStringCache locationStringCache = new LocationStringCache();
	
	private ReverseGeocodeCache reverseGeocodeCache;
	
	private ConnectivityManager connectivityManager;
	
	private AndroidGeoCoder geocoder;
	
	private IStorageHandler storageHandler;
	
	private IlsLocationManager locationManager;
	
	private IMapUtils mapUtils;
	
	private IPictureCache imageCache;
	
	private SingleCPUThread ilsManagerThread;
	
	private ShortUrlCache shortUrlCache;
	
	IlsModuleManager () {
		final Context ctx = IlsApp.getAppContext();
		connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// init must come before instance(), which returns the handler that init sets up.
		AndroidStorageHandler.init(ctx);
		storageHandler = AndroidStorageHandler.instance();
		
		// The manual and fake positioning methods below all forward to this single manager.
		locationManager = new IlsLocationManager(new IlsCustomPositionProviderFactory().createPositionProvider(ctx));

		mapUtils = new MapUtils();
		imageCache = new DumpBitmapCache();
	}
	
	/**
	 * Checks whichever network is active, not only a mobile one; getActiveNetworkInfo returns null
	 * when no network is active, and that case counts as unavailable.
	 */
	public boolean isMobileNetworkAccessAvailable () {
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork == null? false : activeNetwork.isConnected();
	}

	public ILocationStringCache getLocationStringCache() {
		return locationStringCache;
	}
	
	public IStorageHandler getStorageHandler() {
		return storageHandler;
	}
	
	public IlsLocationProvider getLocationProvider() {
		return locationManager;
	}
	
	public void feedPosition(Coord nuPosition) {
		locationManager.feedPosition(nuPosition);
	}
	
	public Coord getLatestFakePosition() {
		return locationManager.getLatestFakePosition();
	}
	
	public boolean isManuallyPositioning() {
		return locationManager.isManuallyPositioning();
	}
	
	public void toggleManualPositioning(boolean on) {
		locationManager.toggleManualPositioning(on);
	}
	
	public void start() {
		final Context ctx = IlsApp.getAppContext();
		// The runnable runs on a new plain thread, and all three caches below get the same
		// instance, so their work shares one worker.
		ilsManagerThread = new SingleCPUThread();
		new Thread(ilsManagerThread).start();
		geocoder = new AndroidGeoCoder(ctx);
		locationStringCache.init(geocoder, ilsManagerThread, ctx);
		// Each call to start() replaces the reverse-geocode and short-URL caches with fresh
		// instances.
		reverseGeocodeCache = new ReverseGeocodeCache();
		reverseGeocodeCache.init(geocoder, ilsManagerThread, ctx);
		shortUrlCache = new ShortUrlCache();
		shortUrlCache.init(new BitlyUrlShortener(new AndroidHttpRequestor2()), ilsManagerThread, ctx);
	}
	
	public void shutdown() {
		// Needs start() to have run first, otherwise ilsManagerThread is still null and this
		// throws.
		ilsManagerThread.die();
	}
	
	public ReverseGeocodeCache getReverseGeocodeCache() {
		return reverseGeocodeCache;
	}
	
	public ShortUrlCache getShortUrlCache() {
		return shortUrlCache;
	}

	public AndroidGeoCoder getGeoCoder() {
		return geocoder;
	}
	
	public IMapUtils getMapUtils() {
		return mapUtils;
	}
	
	public IPictureCache getPictureCache() {
		return imageCache;
	}
	
	public boolean useMetricSystem() {
		return AndroidLocalizationHandler.useMetricSystem();
	}

}
