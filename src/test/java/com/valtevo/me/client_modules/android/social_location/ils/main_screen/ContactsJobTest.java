/*
 * Tests the contacts entry of IlsMain. A fake contacts provider registered under the contacts
 * authority answers the postal-row and phone queries, and TestGeocoder answers one address query.
 * pick() checks the picker Intent IlsMain starts and feeds back a chosen postal row; the tests
 * then check the attached result, the dialog for an address that can't be placed, and the toast
 * for a row that can't be read.
 */
package com.valtevo.me.client_modules.android.social_location.ils.main_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.social_location.ils.IlsJobs;
import com.valtevo.me.client_modules.android.social_location.ils.TestGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class ContactsJobTest {
	private static final String P = "com.motorola.contextual.location.ils.";
	private final IlsJobs jobs = new IlsJobs();

	/** The host's contacts: one postal address of contact 7, with a fax and a mobile number. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Both "9" and "99" match this prefix; only the street differs between them.
			if (uri.getPath().startsWith("/data/postals/9")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME, StructuredPostal.CITY,
						StructuredPostal.STREET, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY,
						StructuredPostal.FORMATTED_ADDRESS, ContactsContract.Data.CONTACT_ID });
				c.addRow(new Object[] { "Anna", "Munich", uri.getPath().endsWith("99") ? "Nowhere 0" : "Leopoldstr. 5",
						"80802", "Germany", "Leopoldstr. 5\n80802 Munich", "7" });
				return c;
			}
			// Matches only the Phone URI with contact id 7 as the first selection argument; the
			// fax number comes first so the test shows the mobile number is the one picked.
			if (uri.equals(Phone.CONTENT_URI) && "7".equals(args[0])) {
				MatrixCursor c = new MatrixCursor(new String[] { Phone.TYPE, Phone.NUMBER });
				c.addRow(new Object[] { Phone.TYPE_FAX_HOME, "+49 89 1" });
				c.addRow(new Object[] { Phone.TYPE_MOBILE, "+49 170 2" });
				return c;
			}
			// No rows, only an _id column.
			return new MatrixCursor(new String[] { "_id" });
		}

		@Override
		public String getType(Uri uri) {
			// Writes and types are not used by these tests, so these answer null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Registered under the contacts authority, so the app's contacts queries reach this fake.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The key is postcode, city and street joined by commas; the app has to build exactly this
		// string to place the contact, and the "Nowhere 0" street yields a key with no answer.
		TestGeocoder.byName.put("80802,Munich,Leopoldstr. 5", Arrays.asList(TestGeocoder.address(null, "Leopoldstr. 5", "Munich", 48.16, 11.586)));
		jobs.start();
	}

	@After
	public void tearDown() {
		jobs.stop();
	}

	/** Taps "contacts" and answers the picker with the given postal row. */
	private void pick(String postalRow) {
		// Entry 2 is "Contacts" in the list IlsMainTest checks.
		jobs.tapEntry(2);
		Intent picker = shadowOf(jobs.main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(StructuredPostal.CONTENT_URI, picker.getData());
		// The returned data is the Data content URI plus "postals/" and the row, e.g. row 9 gives
		// a path of /data/postals/9, which the fake provider matches.
		shadowOf(jobs.main.get()).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "postals/" + postalRow)));
	}

	@Test
	public void attachesTheContactsAddressAndPhone() throws Exception {
		pick("9");
		ActivityController<MapScreen> map = jobs.openMap();
		jobs.attach(map);
		Intent result = shadowOf(jobs.main.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(jobs.main.get()).getResultCode());
		assertEquals("Leopoldstr. 5", result.getStringExtra("ADDRESS"));
		assertEquals("80802", result.getStringExtra("POSTAL_CODE"));
		// The mobile number is attached, not the fax number the provider lists first.
		assertEquals("+49 170 2", result.getStringExtra("PHONE_NUMBER"));
		assertEquals(48.16, result.getDoubleExtra(P + "latitude", 0), 1e-6);
		// A contact attaches with category 4.
		assertEquals(4, result.getByteExtra(P + "category", (byte) 0));
	}

	@Test
	public void anAddressThatCantBePlacedSaysSo() throws Exception {
		pick("99");
		ActivityController<MapScreen> map = jobs.openMap();
		// The geocoder finds nothing for the "Nowhere 0" address, so opening the map must show an
		// alert with this message.
		IlsJobs.await(() -> ShadowDialog.getLatestDialog().isShowing()
				&& "Could not find the location.".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
	}

	@Test
	public void aContactThatCantBeReadKeepsTheList() {
		pick("1");
		// An unreadable row only shows a toast: no activity is started and IlsMain stays open.
		assertEquals("An error occurred! Please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(jobs.main.get()).getNextStartedActivity());
		assertTrue(!jobs.main.get().isFinishing());
	}
}
