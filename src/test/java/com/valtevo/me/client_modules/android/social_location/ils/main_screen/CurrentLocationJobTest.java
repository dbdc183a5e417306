/*
 * Tests attaching the current location through IlsJobs with TestGeocoder answering the reverse
 * lookup. One test checks the full result Intent, the short URL from the local shortener and the
 * stored recent row. Another stops the shortener and proceeds through the waiting dialog without a
 * short URL, and the last checks that cancelling on the map reports an abort.
 */
package com.valtevo.me.client_modules.android.social_location.ils.main_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;

import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.ils.R;
import com.valtevo.me.client_modules.android.social_location.ils.IlsJobs;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.TestGeocoder;
import com.valtevo.me.client_modules.android.social_location.ils.content_provider.RecentsAPI;
import com.valtevo.me.client_modules.android.social_location.ils.map2.IlsOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class CurrentLocationJobTest {
	private static final String P = "com.motorola.contextual.location.ils.";
	private final IlsJobs jobs = new IlsJobs();

	@Before
	public void setUp() throws Exception {
		// Reverse answer for the fix each test sets, so the result carries "Marienplatz 1" and
		// "Munich".
		TestGeocoder.reverse.add(TestGeocoder.address("Marienplatz", "Marienplatz 1", "Munich", 48.1374, 11.5755));
		jobs.start();
	}

	@After
	public void tearDown() {
		jobs.stop();
	}

	@Test
	public void attachesTheCurrentLocation() throws Exception {
		IlsJobs.fix(48.1374, 11.5755, 20);
		jobs.tapEntry(0);
		ActivityController<MapScreen> map = jobs.openMap();
		jobs.attach(map);

		IlsMain main = jobs.main.get();
		// Attaching finishes IlsMain with RESULT_OK and hands the place to the result Intent.
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		Intent result = shadowOf(main).getResultIntent();
		assertEquals(48.1374, result.getDoubleExtra(P + "latitude", 0), 1e-6);
		assertEquals(11.5755, result.getDoubleExtra(P + "longitude", 0), 1e-6);
		// The accuracy of 20 given to the fix comes back unchanged as a float.
		assertEquals(20f, result.getFloatExtra(P + "accuracy", 0), 0);
		assertEquals("Marienplatz 1", result.getStringExtra("ADDRESS"));
		assertEquals("Munich", result.getStringExtra("CITY"));
		// The short URL must come from jobs.shortener, whose port changes per run, so only its
		// start is compared.
		assertTrue(result.getStringExtra(P + "bitly").startsWith("http://api.localhost:" + jobs.shortener.getPort() + "/"));
		// resp is true on success; IlsMainTest expects false after back.
		assertTrue(result.getBooleanExtra(P + "resp", false));
		// Attaching the current location also stores it as a recent row with the same latitude.
		try (Cursor recents = RuntimeEnvironment.getApplication().getContentResolver().query(RecentsAPI.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, recents.getCount());
			recents.moveToFirst();
			assertEquals(48.1374, recents.getDouble(recents.getColumnIndex("lat")), 1e-6);
		}
	}

	@Test
	public void waitingDialogLetsTheUserProceedWithoutShortUrl() throws Exception {
		// With the shortener stopped before the app asks it, the short URL can't be fetched.
		jobs.shortener.stop();
		IlsJobs.fix(48.1374, 11.5755, 20);
		jobs.tapEntry(0);
		final ActivityController<MapScreen> map = jobs.openMap();
		// Waits until the URL fetch has failed, so the attach click finds the data incomplete and
		// shows the waiting dialog.
		IlsJobs.await(() -> IlsSessionController.getChosenFetchUnit().getUrlState() == IlsSessionController.FAILED);
		((Button) map.get().findViewById(R.id.attach)).performClick();
		ProgressDialog waiting = (ProgressDialog) shadowOf(map.get()).getDialogById(IlsOverlay.DIALOG_ID_WAITING_FOR_DATA);
		assertTrue(waiting.isShowing());
		assertFalse(map.get().isFinishing());
		// The dialog's positive button lets the user go on without a short URL, which finishes the
		// map.
		waiting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		IlsJobs.await(() -> map.get().isFinishing());
		// The result reaches IlsMain only after the map has finished.
		jobs.backToMain(map);
		Intent result = shadowOf(jobs.main.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(jobs.main.get()).getResultCode());
		assertEquals("Marienplatz 1", result.getStringExtra("ADDRESS"));
		assertNull(result.getStringExtra(P + "bitly"));
	}

	@Test
	public void cancelOnTheMapReturnsCanceled() throws Exception {
		// No fix is set here, as cancelling needs none.
		jobs.tapEntry(0);
		ActivityController<MapScreen> map = jobs.openMap();
		((Button) map.get().findViewById(R.id.cancel)).performClick();
		assertTrue(map.get().isFinishing());
		jobs.backToMain(map);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(jobs.main.get()).getResultCode());
		// The ilsCancel extra marks a cancel from the map, on top of RESULT_CANCELED.
		assertTrue(shadowOf(jobs.main.get()).getResultIntent().getBooleanExtra("ilsCancel", false));
	}
}
