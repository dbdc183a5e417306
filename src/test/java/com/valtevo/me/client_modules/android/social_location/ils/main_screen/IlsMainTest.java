/*
 * Tests IlsMain on its own, without IlsJobs or the TestGeocoder shadow: the five entries by
 * position, the abort result on back, and the prompt when attaching before any place is chosen.
 */
package com.valtevo.me.client_modules.android.social_location.ils.main_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.ils.R;
import com.valtevo.me.client_modules.android.social_location.ils.IlsJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IlsMainTest {

	@Test
	public void listsTheFiveEntriesInOrder() {
		// setup() creates, starts and resumes the activity.
		IlsMain main = Robolectric.buildActivity(IlsMain.class).setup().get();
		ListView list = main.findViewById(R.id.ils_selection_list);
		// These positions are what the other tests tap: 0 current location, 2 contacts, 3
		// favorites and 4 recents.
		String[] expected = { "Current location", "Search", "Contacts", "Favorites", "Recently used locations" };
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], list.getAdapter().getItem(i));
		}
	}

	@Test
	public void backReportsAnAbort() {
		IlsMain main = Robolectric.buildActivity(IlsMain.class).setup().get();
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
		Intent result = shadowOf(main).getResultIntent();
		// Defaults to true, so a missing resp extra fails the test as well as a true one.
		assertFalse(result.getBooleanExtra("com.motorola.contextual.location.ils.resp", true));
	}

	@Test
	public void attachWithoutAPositionAsksToSelectOne() {
		ActivityController<IlsMain> main = Robolectric.buildActivity(IlsMain.class).setup();
		ListView list = main.get().findViewById(R.id.ils_selection_list);
		// Entry 0 opens the map; no fix is set here, so there is no position to attach.
		list.performItemClick(null, 0, 0);
		MapScreen map = IlsJobs.follow(main.get(), MapScreen.class).get();
		((Button) map.findViewById(R.id.attach)).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Please select a location first.", shadowOf(dialog).getMessage().toString());
		// The prompt keeps the map open.
		assertFalse(map.isFinishing());
	}
}
