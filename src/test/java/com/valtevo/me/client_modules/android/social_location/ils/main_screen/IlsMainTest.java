package com.valtevo.me.client_modules.android.social_location.ils.main_screen;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IlsMainTest {

	@Test
	public void listsTheFiveEntriesInOrder() {
		IlsMain main = Robolectric.buildActivity(IlsMain.class).setup().get();
		ListView list = main.findViewById(com.valtevo.me.client_modules.android.ils.R.id.ils_selection_list);
		String[] expected = { "Current location", "Search", "Contacts", "Favorites", "Recently used locations" };
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], list.getAdapter().getItem(i));
		}
	}
}
