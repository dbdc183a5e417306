/*
 * Shows a menu of ways to pick a location (current position, address search, contacts, favorites
 * where available, and recently used locations), opens the matching screen for each, and later
 * hands the chosen location back to the activity that started it. Other screens report the end of
 * a session through the static setDone, and onResume reads those flags: it sets RESULT_OK with the
 * session's chosen fetch unit or a cancel result, resets the session, and finishes. The module
 * runs from onCreate to onDestroy. Position updates are collected only between onResume and
 * onPause.
 */
package com.valtevo.me.client_modules.android.social_location.ils.main_screen;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.BasicLayout;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen.overlays.MapOverlayFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants;
import com.valtevo.me.client_modules.android.social_location.ils.IlsModuleManager;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.IlsUtilities;
import com.valtevo.me.client_modules.android.social_location.ils.contacts.ContactsUtils;
import com.valtevo.me.client_modules.android.social_location.ils.favorites.IlsFavorites;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.map2.IlsOverlayFactory;
import com.valtevo.me.client_modules.android.social_location.ils.recents.IlsRecents;
import com.valtevo.me.client_modules.android.tools.AqLog;

public class IlsMain extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Static, so any screen can set it through setDone without a reference to this activity;
	 * onResume reads it and then resets it to false.
	 */
	private static boolean ilsDone = false;
	/** indicates whether ILS was canceled */
	private static boolean canceled = true;

	private ListView listView;
	/**
	 * Decides the list layout and how list positions map to actions: when true there is no
	 * favorites entry, and position 3 opens recents.
	 */
	private boolean slNotAvailableForLocaleFound;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Every layout, string and widget id below is looked up by name through
		// ResourceTranslator, so it must be initialised first.
		ResourceTranslator.initExplicitly(this);
		
		// Matched by shutdown in onDestroy.
		IlsModuleManager.INSTANCE.start();
		
		// applies the generic layout for Social Location.
		BasicLayout.applyLayout(getApplicationContext());
		// let the map know about the Ils overlays
		MapOverlayFactory.addOverlayFactory(new IlsOverlayFactory());

		setContentView(ResourceTranslator.getLayoutId("sl_ils_main"));

		setTitle(getString(ResourceTranslator.getStringId("attach_location")));
		listView = (ListView) findViewById(ResourceTranslator.getWidgetId("ils_selection_list"));
		// Devices below API 11 have no action bar, so only the list colours are set; the cache
		// colour hint matches the background so the list keeps that colour while scrolling.
		if (Build.VERSION.SDK_INT < 11) {
			final int color = IlsConstants.Colors.LIST_ELEMENT_BG_COLOR;
			listView.setBackgroundColor(color);
			listView.setCacheColorHint(color);
		} else {
			// The up arrow's clicks arrive as android.R.id.home in onOptionsItemSelected, which
			// finishes the activity.
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		

		Resources res = getResources();

		/*
		 * the "activate_favs" string resource is "false" where favorites are
		 * not available; the favorites entry is then left out of the list.
		 */
		slNotAvailableForLocaleFound = false;
		// If the lookup throws NullPointerException, the flag stays false and the favorites entry
		// is shown.
		try {
			slNotAvailableForLocaleFound = getString(ResourceTranslator.getStringId("activate_favs")).equals("false");
			AqLog.d(this, "SL not available for the system image: " + slNotAvailableForLocaleFound);
		} catch (NullPointerException e) {
			AqLog.d(this, "SL is available for the system image !");
		}

		// The order of entries must match the cases in onItemClick: four entries with recents at
		// index 3, or five with favorites at 3 and recents at 4.
		if (slNotAvailableForLocaleFound)
			listView.setAdapter(new ArrayAdapter<String>(this, ResourceTranslator.getLayoutId("sl_ils_list_element"), new String[] { res.getString(ResourceTranslator.getStringId("current_loc")), res.getString(ResourceTranslator.getStringId("search")), res.getString(ResourceTranslator.getStringId("contacts")), res.getString(ResourceTranslator.getStringId("recently_used_locations")) }));
		else
			listView.setAdapter(new ArrayAdapter<String>(this, ResourceTranslator.getLayoutId("sl_ils_list_element"), new String[] { res.getString(ResourceTranslator.getStringId("current_loc")), res.getString(ResourceTranslator.getStringId("search")), res.getString(ResourceTranslator.getStringId("contacts")), res.getString(ResourceTranslator.getStringId("my_favs")), res.getString(ResourceTranslator.getStringId("recently_used_locations")) }));
		listView.setOnItemClickListener(this);

		// Default result, so leaving by back or up reports an abort; onResume replaces it when a
		// session has ended.
		setResult(Activity.RESULT_CANCELED, IlsUtilities.createAbortIntent());

		super.onCreate(savedInstanceState);
	}

	/** Handles the "Favorites" clicks. */
	protected void favoritesClicked() {

		// Started without a request code, so no result comes back through onActivityResult; how
		// the session ends is read from the static flags in onResume.
		Intent openFavorites = new Intent(getBaseContext(), IlsFavorites.class);
		startActivity(openFavorites);
	}

	/** Handles the "Current position" clicks. */
	protected void currentLocationClicked() {

		// The session's location is set to the user's position before the map opens, so the map
		// starts from it.
		IlsSessionController.setFromUserPosition();
		Intent mapIntent = new Intent(getBaseContext(), MapScreen.class);
		mapIntent.putExtra(IlsOverlayFactory.EXTRA_KEY_ILS_OVERLAY, true);
		startActivity(mapIntent);
	}

	/** Handles the "Search new address" clicks. */
	protected void searchClicked() {

		// Unlike the other entries, this sets no session location; the map is told to start in
		// search-result mode.
		Intent openMapView = MapScreenIntentFactory.createMapScreenIntent(getBaseContext());
		openMapView.putExtra(IlsOverlayFactory.EXTRA_KEY_ILS_OVERLAY, true);
		openMapView.putExtra(IlsOverlayFactory.EXTRA_KEY_START_TYPE, IlsSessionController.LOCATION_TYPE_SEARCH_RESULT);
		startActivity(openMapView);
	}

	/** Handles the "Contacts" clicks. */
	protected void contactsClicked() {

		Intent contactsIntent = ContactsUtils.getContactPickerPostalIntent();
		// The picked contact comes back in onActivityResult under REQUEST_PICK_CONTACT.
		startActivityForResult(contactsIntent, IlsConstants.REQUEST_PICK_CONTACT);
	}

	/**
	 * Starts to fetch position updates and restores states, i.e. if other
	 * activities has completed.
	 */
	@Override
	protected void onResume() {
		
		// Listening starts here and stops in onPause, so updates arrive only while this screen is
		// in the foreground.
		IlsSessionController.startListeningForPositions(this);

		// True only after another screen has called setDone(true, ...) while this activity was in
		// the background.
		if (ilsDone) {
			if (canceled) {
				Intent intent = new Intent();
				intent.putExtra(IlsConstants.ILS_CANCELED, true);
				setResult(RESULT_CANCELED, intent);
			} else {
				// The chosen fetch unit is read here, before reset() on the session below.
				setResult(RESULT_OK,
						IlsUtilities.createResponseIntent(IlsSessionController.getChosenFetchUnit()));
				Log.d("Ils", "[IlsOverlay] set Result to ok, finishing.");
				Log.d("Ils", "[IlsOverlay] .. chosen FetchUnit: " + IlsSessionController.getChosenFetchUnit());
			}
			IlsSessionController.reset();
			// Both flags go back to their defaults so that the next launch does not finish at
			// once.
			ilsDone = false;
			canceled = true;
			// Android requires super.onResume to be called even though the activity finishes
			// straight after.
			super.onResume();
			finish();
		} else {
			super.onResume();
		}
	}

	/** Stops to fetch position updates. */
	@Override
	protected void onPause() {
		
		IlsSessionController.stopListeningForPositions();

		super.onPause();
	}
	
	/**
	 * shutdown ilsModule when activity gets destroyed.
	 */
	@Override
	protected void onDestroy() {
		IlsModuleManager.INSTANCE.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == IlsConstants.REQUEST_PICK_CONTACT) {
			if (resultCode == Activity.RESULT_OK) {
				// Assumes a data intent is present whenever the picker returns RESULT_OK.
				Uri contactData = data.getData();
				// Any exception while reading the address, storing it in the session or copying
				// the phone number shows a toast, and the map is not opened.
				try {
					ITitledAddress fromContact = ContactsUtils.getAddressFromContact(this, contactData);
					IlsSessionController.setFromContact(fromContact);
					// setFromContact sets the chosen fetch unit first; the contact's phone number
					// is then copied onto it.
					IlsSessionController.getChosenFetchUnit().setPhoneNumber(fromContact.getPhoneNumber());
					// successfully retrieved address from contact
					Intent mapIntent = new Intent(getBaseContext(), MapScreen.class);
					mapIntent.putExtra(IlsOverlayFactory.EXTRA_KEY_ILS_OVERLAY, true);
					mapIntent.putExtra(IlsOverlayFactory.EXTRA_KEY_START_TYPE, IlsSessionController.LOCATION_TYPE_FROM_CONTACTS);
					startActivity(mapIntent);
				} catch (Exception e) {
					Toast.makeText(this, "An error occurred! Please try again.", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * sets the indicator in this activity, that ILS-use signaled finishing
	 * either by applying a location or canceling the operation.
	 * 
	 * @param done
	 *            true if the ILS session ended
	 * @param successful
	 *            true if a location was applied, false if canceled
	 */
	public static void setDone(boolean done, boolean successful) {

		// For example, setDone(true, true) gives ilsDone true and canceled false, so the next
		// onResume returns RESULT_OK; setDone(true, false) makes it return a cancel with
		// ILS_CANCELED set.
		IlsMain.ilsDone = done;
		IlsMain.canceled = !successful;
	}

	/**
	 * @return whether ilsDone is set to be true.
	 */
	public static boolean isDone() {
		return IlsMain.ilsDone;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Positions follow the arrays built in onCreate; a position with no case does nothing.
		switch (pos) {
		case 0:
			currentLocationClicked();
			break;

		case 1:
			searchClicked();
			break;

		case 2:
			contactsClicked();
			break;

		case 3:
			// Index 3 is favorites only when the favorites entry was added to the list.
			if (!slNotAvailableForLocaleFound)
				favoritesClicked();
			else
				recentsClicked();

			break;

		case 4:
			recentsClicked();
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		// Finishing here keeps whatever result is already set, by default the abort set in
		// onCreate.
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

	/** Handles the "Recently used locations" clicks. */
	private void recentsClicked() {
		
		Intent openFavorites = new Intent(getBaseContext(), IlsRecents.class);
		startActivity(openFavorites);
	}

}
