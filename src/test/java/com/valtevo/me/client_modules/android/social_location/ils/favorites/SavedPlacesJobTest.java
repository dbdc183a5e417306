/*
 * Drives the favorites and recents lists end to end through IlsJobs. setUp seeds one
 * reverse-geocoder answer and starts the app, and the helpers insert rows straight into the
 * providers. openList taps an IlsMain entry (3 for favorites, 4 for recents) and waits until the
 * list activity shows the expected rows. The tests then check titles, snippets, distances, star
 * images, recycled rows, the result Intent that reaches IlsMain after attaching, and a list that
 * comes back after a row was added. The fix set by IlsJobs.fix stays for the whole process, hence
 * the fixed, name-ordered run.
 */
package com.valtevo.me.client_modules.android.social_location.ils.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.contextual.location.ils.IlsAPI;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.ils.R;
import com.valtevo.me.client_modules.android.social_location.ils.IlsJobs;
import com.valtevo.me.client_modules.android.social_location.ils.TestGeocoder;
import com.valtevo.me.client_modules.android.social_location.ils.content_provider.RecentsAPI;
import com.valtevo.me.client_modules.android.social_location.ils.recents.IlsRecents;
import com.valtevo.me.client_modules.android.social_location.ils.recents.RecentsCursorAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics gives the star bitmaps real pixels, which favoritesAreNearestFirstWithTheirStars
 * reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app keeps its latest fix for the process: aFavoriteIsListedBeforeAnyFix runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedPlacesJobTest {
	/**
	 * Prefix of the extra keys in the result Intent that IlsMain gets.
	 */
	private static final String P = "com.motorola.contextual.location.ils.";
	private final IlsJobs jobs = new IlsJobs();

	@Before
	public void setUp() throws Exception {
		// Every test gets this one reverse answer; a recent place made from the current location
		// later shows it as the snippet "Marienplatz 1, Munich".
		TestGeocoder.reverse.add(TestGeocoder.address(null, "Marienplatz 1", "Munich", 48.1374, 11.5755));
		jobs.start();
	}

	@After
	public void tearDown() {
		jobs.stop();
	}

	private static void favorite(String name, double lat, double lon, int rating) {
		// An empty icon puts an empty iconUrl into the content.
		favorite(name, lat, lon, rating, "");
	}

	private static void favorite(String name, double lat, double lon, int rating, String icon) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("description", name + " street");
		// The content JSON carries presentation.iconUrl and guiContentSnippet.rating; the star
		// test expects rating 7 to draw three full stars, one half and one empty, and a rating of
		// -1 to draw none.
		values.put("content", "{\"presentation\":{\"iconUrl\":\"" + icon + "\"},\"guiContentSnippet\":{\"rating\":" + rating + "}}");
		RuntimeEnvironment.getApplication().getContentResolver().insert(IlsAPI.FavoritesProviderAPI.CONTENT_URI, values);
	}

	private static void recent(String name, double lat, double lon) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("lat", lat);
		values.put("lon", lon);
		RuntimeEnvironment.getApplication().getContentResolver().insert(RecentsAPI.CONTENT_URI, values);
	}

	/** Opens the list of IlsMain's entry i and waits until its rows are there. */
	private <T extends Activity> ActivityController<T> openList(int entry, Class<T> type, final int rows) throws Exception {
		// The list fills after the activity starts, so the helper first follows the activity
		// IlsMain started and then waits until an adapter is set and exactly rows children are
		// laid out; with rows 0 it still waits for the adapter.
		jobs.tapEntry(entry);
		final ActivityController<T> list = IlsJobs.follow(jobs.main.get(), type);
		IlsJobs.await(() -> rows(list.get()).getAdapter() != null && rows(list.get()).getChildCount() == rows);
		return list;
	}

	private static ListView rows(Activity list) {
		// Both the favorites and the recents screens use this list id.
		return list.findViewById(R.id.ils_favorite_list);
	}

	private static String text(Activity list, int row, int id) {
		// Row indexes are visible children of the list, so row 0 is the first row shown.
		return ((TextView) rows(list).getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void aFavoriteIsListedBeforeAnyFix() throws Exception {
		favorite("Opera", 48.1394, 11.5785, 8);
		ActivityController<IlsFavorites> list = openList(3, IlsFavorites.class, 1);
		assertEquals("Opera", text(list.get(), 0, R.id.title));
		assertEquals("", text(list.get(), 0, R.id.distance));
	}

	@Test
	public void aRecycledRowShowsNoImageOfAnotherFavorite() throws Exception {
		// Only Near has an icon URL; Far has none.
		IlsJobs.fix(48.1374, 11.5755, 20);
		favorite("Near", 48.138, 11.576, -1, "https://api.localhost:1/near.png");
		favorite("Far", 48.2, 11.6, 7);
		ActivityController<IlsFavorites> list = openList(3, IlsFavorites.class, 2);
		ListView rows = rows(list.get());
		View near = rows.getChildAt(0);
		assertNotNull(((ImageView) near.findViewById(R.id.image)).getDrawable());
		// Asks the adapter for Far's row while handing it Near's row to reuse; the reused view
		// must show no image, not Near's.
		View far = rows.getAdapter().getView(1, near, rows);
		assertEquals("Far", ((TextView) far.findViewById(R.id.title)).getText().toString());
		assertNull(((ImageView) far.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void attachesAFavorite() throws Exception {
		IlsJobs.fix(48.1374, 11.5755, 20);
		favorite("Opera", 48.1394, 11.5785, 8);
		ActivityController<IlsFavorites> list = openList(3, IlsFavorites.class, 1);
		assertEquals("Opera", text(list.get(), 0, R.id.title));
		assertEquals("Opera street", text(list.get(), 0, R.id.snippet));
		// From the fix, Opera lies 0.002 degrees north (about 222 m) and 0.003 degrees east (about
		// 223 m at this latitude), some 315 m or 345 yd, shown as 350 yd.
		assertEquals("350 yd", text(list.get(), 0, R.id.distance));
		// Tapping the row opens the map, and attaching there sets the result on IlsMain.
		rows(list.get()).performItemClick(rows(list.get()).getChildAt(0), 0, 0);
		ActivityController<MapScreen> map = IlsJobs.follow(list.get(), MapScreen.class);
		jobs.attach(map);
		Intent result = shadowOf(jobs.main.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(jobs.main.get()).getResultCode());
		assertEquals("Opera", result.getStringExtra(P + "name"));
		assertEquals(48.1394, result.getDoubleExtra(P + "latitude", 0), 1e-6);
		// A favorite attaches with category 2; the other tests expect 1 for a dragged marker, 3
		// for a recent and 4 for a contact.
		assertEquals(2, result.getByteExtra(P + "category", (byte) 0));
	}

	/** The recents' row count and the first row's modified time. */
	private static long[] recents() {
		// Callers use this only after a recent row exists, since the first row is read without
		// checking the count.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RecentsAPI.CONTENT_URI, null, null, null, null)) {
			c.moveToFirst();
			return new long[] { c.getCount(), c.getLong(c.getColumnIndex("modified")) };
		}
	}

	@Test
	public void attachesARecentPlaceAgainWithoutASecondRow() throws Exception {
		IlsJobs.fix(48.1374, 11.5755, 20);
		// Attaching the current location stores the first and only recent row.
		jobs.tapEntry(0);
		jobs.attach(jobs.openMap());
		long[] first = recents();
		assertEquals(1, first[0]);
		// A short wait so that the next modified time can be strictly later than the first.
		Thread.sleep(5);

		jobs.again();
		ActivityController<IlsRecents> list = openList(4, IlsRecents.class, 1);
		assertEquals("Marienplatz 1, Munich", text(list.get(), 0, R.id.snippet));
		rows(list.get()).performItemClick(rows(list.get()).getChildAt(0), 0, 0);
		ActivityController<MapScreen> map = IlsJobs.follow(list.get(), MapScreen.class);
		jobs.attach(map);
		assertEquals(Activity.RESULT_OK, shadowOf(jobs.main.get()).getResultCode());
		// Attaching a recent place again gives category 3, keeps a single row and raises its
		// modified time: the row is updated, not inserted again.
		assertEquals(3, shadowOf(jobs.main.get()).getResultIntent().getByteExtra(P + "category", (byte) 0));
		long[] again = recents();
		assertEquals(1, again[0]);
		assertTrue(again[1] > first[1]);
	}

	@Test
	public void theRecentsListShowsARecentAddedMeanwhile() throws Exception {
		recent("Old", 48.2, 11.6);
		ActivityController<IlsRecents> list = openList(4, IlsRecents.class, 1);
		list.pause().stop();
		// A short wait so the two rows' times differ.
		Thread.sleep(5);
		recent("New", 48.3, 11.7);
		// What Android does with the list's managed cursor when the list comes back.
		((RecentsCursorAdapter) rows(list.get()).getAdapter()).getCursor().requery();
		// After the requery and the restart the list must show both rows, the newer one first.
		list.restart().resume();
		IlsJobs.await(() -> rows(list.get()).getChildCount() == 2);
		assertEquals("New", text(list.get(), 0, R.id.title));
		assertEquals("Old", text(list.get(), 1, R.id.title));
	}

	@Test
	public void anEmptyListSaysSo() throws Exception {
		// With no rows the test waits for the no_results view to turn visible, since the list
		// fills after the activity starts.
		ActivityController<IlsFavorites> list = openList(3, IlsFavorites.class, 0);
		IlsJobs.await(() -> list.get().findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
		assertEquals("No results", ((TextView) list.get().findViewById(R.id.no_results)).getText().toString());
	}

	@Test
	public void favoritesAreNearestFirstWithTheirStars() throws Exception {
		IlsJobs.fix(48.1374, 11.5755, 20);
		favorite("Far", 48.2, 11.6, 7);
		// Near is inserted second yet listed first, so the list sorts by distance from the fix,
		// not by insertion order.
		favorite("Near", 48.138, 11.576, -1);
		ActivityController<IlsFavorites> list = openList(3, IlsFavorites.class, 2);
		assertEquals("Near", text(list.get(), 0, R.id.title));
		assertEquals("Far", text(list.get(), 1, R.id.title));
		// Rating -1 gives a rating drawable without a bitmap.
		assertNull(((BitmapDrawable) ((ImageView) rows(list.get()).getChildAt(0).findViewById(R.id.rating)).getDrawable()).getBitmap());
		Bitmap stars = ((BitmapDrawable) ((ImageView) rows(list.get()).getChildAt(1).findViewById(R.id.rating)).getDrawable()).getBitmap();
		// Samples the middle of each of five equal cells: for a bitmap 100 wide, w is 20 and the
		// samples fall at x 10, 30, 50, 70 and 90.
		int w = stars.getWidth() / 5, y = stars.getHeight() / 2;
		int full = 0xFFFFB300, half = 0xFFFFE082, empty = 0xFFBDBDBD;
		int[] expected = { full, full, full, half, empty };
		for (int i = 0; i < 5; i++) {
			// Compares hex strings so a failure names the colours read and expected.
			assertEquals("star " + i, Integer.toHexString(expected[i]), Integer.toHexString(stars.getPixel(w * i + w / 2, y)));
		}
	}
}
