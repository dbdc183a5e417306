/*
 * A helper for job tests that plays both the calling app and the user. start prepares the SD card
 * folder and the local short-URL server, and each later step drives activities through Robolectric
 * controllers. follow picks up an activity that another one started. await alternates between
 * checking a condition and idling the main looper, so work posted by other threads runs. stop
 * closes the server.
 */
package com.valtevo.me.client_modules.android.social_location.ils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.ils.R;
import com.valtevo.me.client_modules.android.social_location.ils.main_screen.IlsMain;
import com.valtevo.me.client_modules.android.social_location.ils.shorturls.BitlyUrlShortener;

import com.valtevo.trax.client.android.AndroidStorageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import shortener.ShortUrlServer;

/** Drives the app as its user and its calling app do, for the job tests. */
public class IlsJobs {
	public ShortUrlServer shortener;
	public ActivityController<IlsMain> main;

	/** Starts the short-URL stand-in, points the app at it, and starts IlsMain for a result. */
	public IlsJobs start() throws Exception {
		// The device has its SD card in, with the folder that the app made on its first start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// mkdirs also creates any missing parents and does nothing if the folder already exists.
		new File(Environment.getExternalStorageDirectory(), AndroidStorageHandler.SD_CARD_DIRECTORY).mkdirs();
		shortener = ShortUrlServer.start();
		BitlyUrlShortener.service = "localhost:" + shortener.getPort();
		main = Robolectric.buildActivity(IlsMain.class).setup();
		return this;
	}

	/** The calling app asks again: a new IlsMain. */
	public void again() {
		// The old controller is replaced, so later steps act on the new IlsMain.
		main = Robolectric.buildActivity(IlsMain.class).setup();
	}

	/** Taps Attach on the map and waits until the map has finished, then returns to IlsMain. */
	public void attach(final ActivityController<MapScreen> map) throws Exception {
		// Waits for the chosen fetch unit to complete before tapping Attach.
		await(() -> IlsSessionController.getChosenFetchUnit().isComplete());
		map.get().findViewById(R.id.attach).performClick();
		await(() -> map.get().isFinishing());
		backToMain(map);
	}

	public void stop() {
		if (shortener != null) shortener.stop();
	}

	/**
	 * The device gets a GPS fix. Its one location service is, in this process, the LocationManager
	 * of the current application and the one the app's module manager took at its first start.
	 */
	public static void fix(double lat, double lon, float accuracy) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// Private fields are read by reflection, so renaming one of them makes this throw
		// NoSuchFieldException.
		Object held = field(field(IlsModuleManager.INSTANCE, "locationManager"), "alternativePositionSource");
		// The set drops the second entry when both are the same object, so each distinct manager
		// gets the fix once.
		for (Object lm : new HashSet<Object>(Arrays.asList(field(held, "locationManager"),
				RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)))) {
			ShadowLocationManager shadow = shadowOf((LocationManager) lm);
			// Both providers are enabled so that checks on either one see positioning as
			// available. The last known location answers getLastKnownLocation, and
			// simulateLocation notifies the registered listeners.
			shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
			shadow.simulateLocation(location);
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared by the runtime class itself, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Taps entry i of IlsMain's list. */
	public void tapEntry(int i) {
		ListView list = main.get().findViewById(R.id.ils_selection_list);
		// getChildAt indexes the child views present, which are the visible rows, so entry i must
		// be on screen.
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		// Takes the most recent started intent off the shadow's queue, so each start can be
		// followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
		}
		// Building from the captured intent keeps its extras for the new activity.
		return Robolectric.buildActivity(type, next).setup();
	}

	public ActivityController<MapScreen> openMap() {
		return follow(main.get(), MapScreen.class);
	}

	/** Lets the worker thread, the stand-in and the main looper run until done holds. */
	public static void await(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms for up to 20 s, idling the main looper between checks so posted work
		// runs.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Finishes the map as the user's tap did, then brings IlsMain back so it returns its result. */
	public void backToMain(ActivityController<? extends Activity> top) {
		// Destroying the map first, then pausing and resuming IlsMain, runs IlsMain's resume as
		// after returning from the map.
		top.pause().stop().destroy();
		main.pause().resume();
	}
}
