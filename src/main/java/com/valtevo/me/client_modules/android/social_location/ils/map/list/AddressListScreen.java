/*
 * Shows the last address search results held by IlsSessionController in two sections, local places
 * first and then other geocoder results, each under its own header row. Tapping a result stores it
 * in the session as the chosen location and returns its title, address line and city to the caller
 * with RESULT_OK; any other way of leaving returns RESULT_CANCELED. The list is rebuilt from the
 * session each time the screen resumes.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map.list;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.search.LocalSearchResult;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;

import java.util.ArrayList;

public class AddressListScreen extends Activity {

	/**
	 * Extra keys for the intent returned by itemClicked.
	 */
	public static final String RESULT_NAME = "name";
	public static final String RESULT_CITY = "city";
	public static final String RESULT_ADDRESS = "add";
	private SectionedArrayAdapter arrayAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ResourceTranslator.initExplicitly(this);

		setContentView(ResourceTranslator.getLayoutId("sl_list"));
		
		// The title includes the search term only when the session holds one.
		String lastSearchTerm = IlsSessionController.getLastSearchTerm();
		if (lastSearchTerm == null) {
			setTitle(getString(ResourceTranslator.getStringId("search_results")));
		}
		else {
			setTitle(getString(ResourceTranslator.getStringId("search_results_for"), lastSearchTerm));
		}

		ListView ils_favorite_list = (ListView) findViewById(ResourceTranslator.getWidgetId("ils_favorite_list"));
		if (Build.VERSION.SDK_INT < 11) {
			final int color = IlsConstants.Colors.LIST_ELEMENT_BG_COLOR;
			ils_favorite_list.setBackgroundColor(color);
			ils_favorite_list.setCacheColorHint(color);
		} else {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Item layout and its text view come first, then the header layout and its text view.
		arrayAdapter = new SectionedArrayAdapter(this,
				ResourceTranslator.getLayoutId("sl_ils_address_item"),
				ResourceTranslator.getWidgetId("ils_menu_item_text_view"),
				ResourceTranslator.getLayoutId("sl_ils_list_header"),
				ResourceTranslator.getWidgetId("content"));
		ils_favorite_list.setAdapter(arrayAdapter);

		// The position indexes the adapter, header rows included; headers are disabled by the
		// adapter, so only result rows get here.
		ils_favorite_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				itemClicked(arrayAdapter.getItem(position));
			}
		});

		// Default result, replaced only by itemClicked.
		setResult(RESULT_CANCELED);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Handles item clicks: sets the clicked search result as the chosen
	 * location and returns its name, address and city to the caller.
	 * 
	 * @param titAd
	 *            the clicked address
	 */
	private void itemClicked(ITitledAddress titAd) {

		// The choice is stored in the session as well as returned in the intent.
		IlsSessionController.setFromSearchResult(titAd);

		Intent retData = new Intent();
		retData.putExtra(RESULT_NAME, titAd.getTitle());
		retData.putExtra(RESULT_ADDRESS, titAd.getAddressLine());
		retData.putExtra(RESULT_CITY, titAd.getCityName());
		setResult(RESULT_OK, retData);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	protected void onResume() {

		// Rebuilt on every resume so that the list always shows the session's current results.
		repopulateList();

		super.onResume();
	}

	/** repopulates the list, e.g. with address search results. */
	private void repopulateList() {

		// Clearing first keeps results from being added twice when the screen resumes again.
		arrayAdapter.clear();
		ITitledAddress[] results = IlsSessionController.getLastSearchResults();

		// An empty array gives an empty list with no headers; a null array is not handled.
		int l = results.length;
		ArrayList<ITitledAddress> geocoderResults = new ArrayList<ITitledAddress>();
		ArrayList<ITitledAddress> placesResults = new ArrayList<ITitledAddress>();

		for (int i = 0; i < l; i++) {

			// For example, [place A, address B, place C] gives: places header, A, C, addresses
			// header, B.
			if (results[i] instanceof LocalSearchResult)
				placesResults.add(results[i]);
			else
				geocoderResults.add(results[i]);
		}

		// A header is added only when its section has at least one entry.
		if (placesResults.size() > 0) {
			arrayAdapter.add(new AddressListSectionHeader(getString(ResourceTranslator.getStringId("matching_places_colon")))); // group
																													// title
			for (ITitledAddress aPlace : placesResults) {
				arrayAdapter.add(aPlace);
			}
		}

		if (geocoderResults.size() > 0) {
			arrayAdapter.add(new AddressListSectionHeader(getString(ResourceTranslator.getStringId("matching_addresses_colon")))); // group
																															// title
			for (ITitledAddress aGeocoderResult : geocoderResults) {
				arrayAdapter.add(aGeocoderResult);
			}
		}
	}
}
