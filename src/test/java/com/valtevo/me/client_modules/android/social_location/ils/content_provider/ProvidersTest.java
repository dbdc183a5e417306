/*
 * Exercises the app's favorites and recents content providers through the application
 * ContentResolver. The same insert, update, query and delete round runs against both base URIs.
 * Further tests check that inserts refuse bad values with SQLException, return null for a repeat
 * of a nearby place, and that an unknown path under the same authority throws
 * IllegalArgumentException.
 */
package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.motorola.contextual.location.ils.IlsAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * A null name leaves the column out of the values entirely, which is how the tests send a
	 * place without a name.
	 */
	static ContentValues place(String name, double lat, double lon) {
		ContentValues values = new ContentValues();
		if (name != null) values.put("name", name);
		values.put("lat", lat);
		values.put("lon", lon);
		return values;
	}

	private void insertQueryUpdateDelete(Uri base) {
		Uri first = resolver.insert(base, place("Home", 48.1, 11.5));
		Uri second = resolver.insert(base, place("Work", 52.5, 13.4));
		// The returned row URI must be the base URI plus one trailing segment, the row id, checked
		// by cutting it at its last '/'.
		assertEquals(base, Uri.parse(first.toString().substring(0, first.toString().lastIndexOf('/'))));

		ContentValues touched = new ContentValues();
		touched.put("modified", System.currentTimeMillis() + 60000);
		// An update through a row URI must touch exactly that one row.
		assertEquals(1, resolver.update(first, touched, null, null));
		try (Cursor all = resolver.query(base, null, null, null, null)) {
			assertEquals(2, all.getCount());
			all.moveToFirst();
			// The first row in the provider's default order is "Home", the first one inserted;
			// trax_id and created are never supplied by the test, so the provider fills them in
			// itself.
			assertEquals("Home", all.getString(all.getColumnIndex("name")));
			assertNotNull(all.getString(all.getColumnIndex("trax_id")));
			assertTrue(all.getLong(all.getColumnIndex("created")) > 0);
		}
		try (Cursor one = resolver.query(second, null, null, null, null)) {
			assertEquals(1, one.getCount());
			one.moveToFirst();
			// A query on a row URI returns only that row, and its _id equals the id parsed from
			// the URI.
			assertEquals(ContentUris.parseId(second), one.getLong(one.getColumnIndex("_id")));
		}
		// The row URI and the selection both apply: the second row is "Work", so name = 'Home'
		// matches nothing and 0 rows go.
		assertEquals(0, resolver.delete(second, "name = ?", new String[] { "Home" }));
		// With no selection only the row named by the URI is deleted, leaving one of the two.
		assertEquals(1, resolver.delete(second, null, null));
		try (Cursor all = resolver.query(base, null, null, null, null)) {
			assertEquals(1, all.getCount());
		}
	}

	@Test
	public void favoritesInsertQueryUpdateDelete() {
		insertQueryUpdateDelete(IlsAPI.FavoritesProviderAPI.CONTENT_URI);
	}

	@Test
	public void recentsInsertQueryUpdateDelete() {
		insertQueryUpdateDelete(RecentsAPI.CONTENT_URI);
	}

	/**
	 * Passes only when insert throws SQLException; a returned URI, or null, fails the test.
	 */
	private void assertRefused(Uri base, ContentValues values) {
		try {
			resolver.insert(base, values);
			fail("accepted " + values);
		} catch (SQLException expected) {
		}
	}

	@Test
	public void insertChecksItsValues() {
		Uri favorites = IlsAPI.FavoritesProviderAPI.CONTENT_URI;
		// Favorites refuse, in order: a missing name, a blank name, a latitude past 90, a
		// longitude past -180, a latitude stored as a float instead of a double, and a url that
		// can't be parsed.
		assertRefused(favorites, place(null, 1, 1));
		assertRefused(favorites, place("  ", 1, 1));
		assertRefused(favorites, place("Pole", 90.5, 1));
		assertRefused(favorites, place("Edge", 1, -180.5));
		ContentValues asFloat = place("Float", 1, 1);
		asFloat.put("lat", 1f);
		assertRefused(favorites, asFloat);
		ContentValues badUrl = place("Url", 1, 1);
		badUrl.put("url", "no url");
		assertRefused(favorites, badUrl);

		// Unlike favorites, recents accept a place without a name.
		assertNotNull(resolver.insert(RecentsAPI.CONTENT_URI, place(null, 1, 1)));
		ContentValues badAddress = place("Address", 2, 2);
		badAddress.put("address", "not a vcard");
		// An address that can't be parsed does not refuse the insert; the row is stored with
		// address left null.
		Uri row = resolver.insert(favorites, badAddress);
		try (Cursor c = resolver.query(row, null, null, null, null)) {
			c.moveToFirst();
			assertTrue(c.isNull(c.getColumnIndex("address")));
		}
	}

	@Test
	public void insertDiscardsDuplicatesNearby() {
		Uri favorites = IlsAPI.FavoritesProviderAPI.CONTENT_URI;
		assertNotNull(resolver.insert(favorites, place("Cafe", 48.13712, 11.57541)));
		// Same name about 0.00001 degrees away counts as a duplicate and insert returns null
		// without throwing; a different name at that spot, or the same name at 49.5, is stored.
		assertNull(resolver.insert(favorites, place("Cafe", 48.13713, 11.57542)));
		assertNotNull(resolver.insert(favorites, place("Bar", 48.13713, 11.57542)));
		assertNotNull(resolver.insert(favorites, place("Cafe", 49.5, 11.57542)));
		// The same place again, south and west of 0, or with few decimals.
		assertNotNull(resolver.insert(favorites, place("Port", -33.86882, -70.64911)));
		// An exact repeat in negative latitude and longitude is caught too, as is the repeat of a
		// point with only one decimal.
		assertNull(resolver.insert(favorites, place("Port", -33.86882, -70.64911)));
		assertNotNull(resolver.insert(favorites, place("Dock", 10.5, 20.5)));
		assertNull(resolver.insert(favorites, place("Dock", 10.5, 20.5)));

		// Recents discard a nearby repeat even though neither row has a name.
		assertNotNull(resolver.insert(RecentsAPI.CONTENT_URI, place(null, 48.13712, 11.57541)));
		assertNull(resolver.insert(RecentsAPI.CONTENT_URI, place(null, 48.13713, 11.57542)));
	}

	@Test
	public void unknownUrisAreRefused() {
		// Same authority as the providers but an unknown path, so both query and delete must throw
		// IllegalArgumentException.
		Uri unknown = Uri.parse("content://com.motorola.contextual.location.ils.Locations/other");
		try {
			resolver.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.delete(unknown, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Guards against the unknown URI being the recents URI, which would make the refusals
		// above meaningless.
		assertFalse(unknown.equals(RecentsAPI.CONTENT_URI));
	}
}
