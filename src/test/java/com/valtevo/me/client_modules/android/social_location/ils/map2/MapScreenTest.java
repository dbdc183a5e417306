/*
 * Tests the map screen reached from the current-location entry. Helpers find the MapView, draw a
 * frame of it, send touch events, and long-press the own position to start dragging the manual
 * marker. The tests check that a dropped marker is attached with its coordinates and the
 * reverse-geocoded address, that a drop on the own position returns to the current location, that
 * the chosen map mode outlives the activity, and that a warning row shows when no location
 * provider is on.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.ils.R;
import com.valtevo.me.client_modules.android.social_location.ils.IlsJobs;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.TestGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class MapScreenTest {
	private static final String P = "com.motorola.contextual.location.ils.";
	private final IlsJobs jobs = new IlsJobs();
	/**
	 * Reassigned when a test reopens the map.
	 */
	private ActivityController<MapScreen> map;

	@Before
	public void setUp() throws Exception {
		// Reverse answer for any point, so a dropped marker attaches as "Odeonsplatz 2".
		TestGeocoder.reverse.add(TestGeocoder.address(null, "Odeonsplatz 2", "Munich", 48.1420, 11.5770));
		jobs.start();
	}

	@After
	public void tearDown() {
		jobs.stop();
	}

	private ActivityController<MapScreen> openMap() {
		jobs.tapEntry(0);
		return jobs.openMap();
	}

	private static MapView mapView(MapScreen screen) {
		// The MapView is the first child of content_spacer.
		return (MapView) ((ViewGroup) screen.findViewById(R.id.content_spacer)).getChildAt(0);
	}

	/** The device draws a frame of the map. */
	private static void frame(MapView view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(MapView view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Long-presses the own-position indicator and drags the manual marker to (x, y). */
	private Point pressOnPositionAndDrag(MapView view, int x, int y) throws InterruptedException {
		frame(view);
		// GeoPoint takes microdegrees: 48137400 and 11575500 are 48.1374 and 11.5755, the fix the
		// tests set, turned into the pixel the frame above drew it at.
		Point own = view.getProjection().toPixels(new GeoPoint(48137400, 11575500), null);
		touch(view, MotionEvent.ACTION_DOWN, own.x, own.y - 10);
		// The finger stays down a while.
		Thread.sleep(450);
		// The sleep covers code that compares real time, and idleFor runs the main looper's
		// callbacks due within those 450 ms, such as a long-press check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		touch(view, MotionEvent.ACTION_MOVE, x, y);
		return own;
	}

	@Test
	public void dragsTheManualMarkerAndAttachesTheDropPoint() throws Exception {
		IlsJobs.fix(48.1374, 11.5755, 20);
		map = openMap();
		MapView view = mapView(map.get());
		Point own = pressOnPositionAndDrag(view, 200, 200);
		// The drop lands 60 pixels right of and 70 below the own position, e.g. own at (240, 400)
		// gives (300, 470).
		int x = own.x + 60, y = own.y + 70;
		touch(view, MotionEvent.ACTION_MOVE, x, y);
		// Taken from the same projection before lifting the finger, so it is the point the marker
		// lands on.
		GeoPoint drop = view.getProjection().fromPixels(x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		assertEquals(IlsSessionController.LOCATION_TYPE_FIND_ON_MAP, IlsSessionController.getChosenLocationType());
		jobs.attach(map);
		Intent result = shadowOf(jobs.main.get()).getResultIntent();
		// Microdegrees divided by a million, e.g. 48130000 gives 48.13.
		assertEquals(drop.getLatitudeE6() / 1e6, result.getDoubleExtra(P + "latitude", 0), 1e-6);
		assertEquals(drop.getLongitudeE6() / 1e6, result.getDoubleExtra(P + "longitude", 0), 1e-6);
		assertEquals("Odeonsplatz 2", result.getStringExtra("ADDRESS"));
		// A marker dropped on the map attaches with category 1.
		assertEquals(1, result.getByteExtra(P + "category", (byte) 0));
	}

	@Test
	public void droppingOnTheOwnPositionReturnsToIt() throws Exception {
		IlsJobs.fix(48.1374, 11.5755, 20);
		map = openMap();
		MapView view = mapView(map.get());
		Point own = pressOnPositionAndDrag(view, 200, 200);
		touch(view, MotionEvent.ACTION_MOVE, own.x, own.y);
		// Dropping back on the own position's pixel switches the chosen type back to the current
		// location.
		touch(view, MotionEvent.ACTION_UP, own.x, own.y);
		assertEquals(IlsSessionController.LOCATION_TYPE_CURRENT_LOCATION, IlsSessionController.getChosenLocationType());
	}

	@Test
	public void theMapModeIsKeptWhenTheMapOpensAgain() throws Exception {
		map = openMap();
		RoboMenu menu = new RoboMenu(map.get());
		map.get().onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(0)).click();
		AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(modes).clickOnItem(1);
		assertTrue(mapView(map.get()).isSatellite());
		// The map is destroyed and opened again, so satellite mode has to be kept beyond the
		// activity.
		map.pause().stop().destroy();
		map = openMap();
		assertTrue(mapView(map.get()).isSatellite());
	}

	@Test
	public void aWarningRowShowsWithNoLocationProvider() throws Exception {
		LocationManager lm = (LocationManager) jobs.main.get().getSystemService(android.content.Context.LOCATION_SERVICE);
		// Both providers are off before the map opens, which makes it show the warning row.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		map = openMap();
		View row = ((ViewGroup) map.get().findViewById(R.id.warn_rows_spacer)).getChildAt(0);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("No location source is enabled", ((TextView) row.findViewById(R.id.message)).getText().toString());
		row.findViewById(R.id.btn_pos_sources).performClick();
		// The row's button opens the platform's location source settings.
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(map.get()).getNextStartedActivity().getAction());
	}
}
