/*
 * Drives the map screen's search end to end under Robolectric with a shadowed geocoder. Each test
 * registers canned geocoder answers for a term, types the term, presses the search button and
 * reads the results that the session controller stores. setUp opens the map from a session that
 * already has a location fix, and tearDown stops that session. The first test continues through
 * the result list screen back to the map and checks the extras of the result that the main screen
 * returns. The others check how results are merged and trimmed, the empty case, and that search
 * terms survive a restart.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Button;
import android.widget.ListView;

import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.ils.R;
import com.valtevo.me.client_modules.android.social_location.ils.IlsJobs;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.TestGeocoder;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.map.list.AddressListScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class SearchJobTest {
	/**
	 * Prefix of the extra keys that carry the name, latitude and category in the result intent.
	 */
	private static final String P = "com.motorola.contextual.location.ils.";
	/**
	 * JUnit makes a new test instance for every test, so each test drives a fresh session.
	 */
	private final IlsJobs jobs = new IlsJobs();
	/**
	 * The map screen under test; termOfferedAfterARestart replaces it when it reopens the map.
	 */
	private ActivityController<MapScreen> map;

	@Before
	public void setUp() throws Exception {
		// Registers a reverse-geocoding answer at the same coordinates as the fix fed below.
		TestGeocoder.reverse.add(TestGeocoder.address(null, "Marienplatz 1", "Munich", 48.1374, 11.5755));
		jobs.start();
		IlsJobs.fix(48.1374, 11.5755, 20);
		jobs.tapEntry(1);
		map = jobs.openMap();
	}

	@After
	public void tearDown() {
		jobs.stop();
	}

	/** Searches for term and returns the results' titles, or address lines, in their order. */
	private List<String> search(String term) throws Exception {
		// Clearing the last results makes the wait below end only on this search's results, not an
		// earlier one's; term needs at least one character or substring throws.
		IlsSessionController.setLastSearchResults(null);
		AutoCompleteTextView input = map.get().findViewById(R.id.search_input);
		Button go = map.get().findViewById(R.id.search_button);
		input.setText(term.substring(0, 1));
		// The button must stay disabled while only one character is typed.
		assertFalse(go.isEnabled());
		input.setText(term);
		go.performClick();
		IlsJobs.await(() -> IlsSessionController.getLastSearchResults() != null);
		List<String> found = new ArrayList<String>();
		for (ITitledAddress a : IlsSessionController.getLastSearchResults()) {
			// Untitled results fall back to their address line, so the street-only answer
			// "Cafestrasse 9" is listed by that line.
			found.add(a.getTitle() == null || a.getTitle().isEmpty() ? a.getAddressLine() : a.getTitle());
		}
		return found;
	}

	/** The map's button that opens the result list: the only ImageButton shown. */
	static View listButton(Activity activity) {
		return listButton(activity.findViewById(android.R.id.content));
	}

	/**
	 * Searches depth-first in child order and returns the first ImageButton shown with all its
	 * ancestors visible, or null when there is none, as after an empty search.
	 */
	private static View listButton(View view) {
		if (view instanceof ImageButton && view.isShown()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = listButton(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void picksAResultFromTheListAndAttachesIt() throws Exception {
		// One place and one plain address answer the same term; the expected list puts places
		// first.
		TestGeocoder.places.put("cafe", Arrays.asList(TestGeocoder.address("Cafe Rosa", "Rosental 3", "Munich", 48.1360, 11.5740)));
		TestGeocoder.byName.put("cafe", Arrays.asList(TestGeocoder.address(null, "Cafestrasse 9", "Munich", 48.1500, 11.5900)));
		assertTrue(map.get().findViewById(R.id.search_overlay_input_row).isShown());
		assertEquals(Arrays.asList("Cafe Rosa", "Cafestrasse 9"), search("cafe"));

		listButton(map.get()).performClick();
		// Peeks the intent without consuming it, so it can be handed back with the list's result
		// below; Robolectric does not deliver results between activities on its own.
		Intent toList = shadowOf(map.get()).peekNextStartedActivityForResult().intent;
		ActivityController<AddressListScreen> list = IlsJobs.follow(map.get(), AddressListScreen.class);
		ListView rows = list.get().findViewById(R.id.ils_favorite_list);
		// Rows 0 and 2 are section headers, so row 1 is the place "Cafe Rosa".
		assertEquals("Matching places:", ((ITitledAddress) rows.getAdapter().getItem(0)).getTitle());
		assertEquals("Matching addresses:", ((ITitledAddress) rows.getAdapter().getItem(2)).getTitle());
		rows.performItemClick(null, 1, 1);
		// Picking a row finishes the list with its result, which receiveResult then passes back to
		// the map.
		assertTrue(list.get().isFinishing());
		shadowOf(map.get()).receiveResult(toList, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());

		jobs.attach(map);
		Intent result = shadowOf(jobs.main.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(jobs.main.get()).getResultCode());
		assertEquals("Cafe Rosa", result.getStringExtra(P + "name"));
		assertEquals("Rosental 3", result.getStringExtra("ADDRESS"));
		assertEquals("Munich", result.getStringExtra("CITY"));
		// 48.1360 as given to the geocoder, compared within 1e-6 degrees.
		assertEquals(48.136, result.getDoubleExtra(P + "latitude", 0), 1e-6);
		assertEquals(5, result.getByteExtra(P + "category", (byte) 0));
	}

	@Test
	public void dropsAddressesWithin10mOfAPlaceAndKeepsTheNearest20() throws Exception {
		List<Address> places = new ArrayList<Address>();
		List<Address> addresses = new ArrayList<Address>();
		// Place i lies (i + 1) × 0.001° (about 111 m) north of the fix and Road i as far south, so
		// each distance occurs once for each kind.
		for (int i = 0; i < 12; i++) {
			places.add(TestGeocoder.address("Place " + i, "Street " + i, "Munich", 48.1374 + 0.001 * (i + 1), 11.5755));
			addresses.add(TestGeocoder.address(null, "Road " + i, "Munich", 48.1374 - 0.001 * (i + 1), 11.5755));
		}
		// 0.00003° (about 3 m) north of Place 0, so it lies within 10 m of it and is dropped. That
		// leaves 24 of 25 candidates, and the nearest 20 are Place 0 to 9 and Road 0 to 9.
		addresses.add(0, TestGeocoder.address(null, "Next to place 0", "Munich", 48.13843, 11.5755));
		TestGeocoder.places.put("many", places);
		TestGeocoder.byName.put("many", addresses);
		List<String> found = search("many");
		assertEquals(20, found.size());
		assertFalse(found.contains("Next to place 0"));
		assertTrue(found.containsAll(Arrays.asList("Place 0", "Place 9", "Road 0", "Road 9")));
		assertFalse(found.contains("Road 10") || found.contains("Place 10"));
	}

	@Test
	public void noResultShowsSearchEmpty() throws Exception {
		assertTrue(search("nowhere").isEmpty());
		assertEquals("No results", ShadowToast.getTextOfLatestToast());
		// An empty search leaves no list button shown.
		assertEquals(null, listButton(map.get()));
	}

	@Test
	public void aSearchTermIsStillOfferedAfterARestart() throws Exception {
		termOfferedAfterARestart("Marienplatz");
	}

	@Test
	public void aSearchTermIsStillOfferedAfterARestartOnTheGalaxyS() throws Exception {
		// That device keeps its automatic storage in internal files; the terms still go to the SD card.
		ShadowBuild.setDevice("GT-I9000");
		termOfferedAfterARestart("Viktualienmarkt");
	}

	/** Searches for a term no other test uses, then restarts the map as a new process would. */
	private void termOfferedAfterARestart(String term) throws Exception {
		search(term);
		map.pause().stop().destroy();
		// A new process starts with no terms in memory.
		Field terms = BasicMapScreen.class.getDeclaredField("recentSearches");
		terms.setAccessible(true);
		((List<?>) terms.get(null)).clear();
		jobs.tapEntry(1);
		map = jobs.openMap();
		AutoCompleteTextView input = map.get().findViewById(R.id.search_input);
		// The term from the earlier search must be the input adapter's first suggestion.
		assertEquals(term, input.getAdapter().getItem(0));
	}
}
