/*
 * Hosts the map as a MapActivity and passes most lifecycle, menu, dialog, key and activity-result
 * callbacks to a BasicMapScreen created in onCreate. The class itself adds only the map mode menu
 * item and its dialog. As IMapViewFactory it supplies GoogleMapViewWrapper views, which
 * changeCurrentMapMode casts back to switch between the normal, satellite and traffic layers. The
 * chosen mode lives in a static field shared by all instances and is reapplied on every resume. As
 * LocationListener it turns each Location into a Coord and forwards it, with its accuracy, to the
 * basic screen.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapViewFactory;
import com.valtevo.trax.shared.shape.Coord;
import com.google.android.maps.MapActivity;

public class MapScreen extends MapActivity implements IMapViewFactory, LocationListener {

	private static final int MAP_MODE_DIALOG_ID = 11;
	/**
	 * Index of the map mode dialog items: 0 normal, 1 satellite, 2 traffic. It is static so it
	 * survives the activity being recreated.
	 */
	private static int currentMapMode = 0;
	private static final int LOCATION_UPDATE_MIN_TIME = 7500;
	private static final int LOCATION_UPDATE_MIN_DISTANCE = 25;

	protected BasicMapScreen basicScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		basicScreen = new BasicMapScreen();
		basicScreen.onCreate(this, this, savedInstanceState);
		// getActionBar exists only from Honeycomb on. The home-as-up arrow is handled in
		// onOptionsItemSelected by finishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return basicScreen.onRetainNonConfigurationInstance();
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		// The map mode item is added before the basic screen adds its own items, and the basic
		// screen's return value decides whether the menu shows.
		MenuItem mi = menu.add(ResourceTranslator.getString(this, "map_mode"));
		mi.setIcon(android.R.drawable.ic_menu_mapmode);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(final MenuItem item) {
				changeMapModeClicked();
				return true;
			}
		});

		return basicScreen.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return basicScreen.onPrepareOptionsMenu(menu);
	}

	protected void changeMapModeClicked() {
		showDialog(MAP_MODE_DIALOG_ID);
	}

	/**
	 * The basic screen sees each result before the default handling.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		basicScreen.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		if (id == MAP_MODE_DIALOG_ID) {
			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			final String[] cars = { ResourceTranslator.getString(this, "map_mode_normal"),
					ResourceTranslator.getString(this, "map_mode_satellite"),
					ResourceTranslator.getString(this, "map_mode_traffic") };
			// The item order must match the indices handled in changeCurrentMapMode, and
			// currentMapMode preselects the active mode.
			b.setSingleChoiceItems(cars, currentMapMode, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int which) {
					// "which" is the index of the chosen map mode
					changeCurrentMapMode(which);
					dialog.dismiss();
				}
			});
			b.setCancelable(true);
			b.setTitle(ResourceTranslator.getString(this, "map_mode"));
			ret = b.create();

		}
		else {
			ret = basicScreen.onCreateDialog(id);
			// Falls back to a generic message dialog, so an unknown id never yields null.
			if (ret == null) {
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setMessage("Something went wrong (uncritically) >.< \nPlease try again.");
				ret = dialogBuilder.create();
			}
		}
		return ret;
	}

	/**
	 * Turns the other layer off before turning the chosen one on, so at most one of satellite and
	 * traffic is active. Any index other than 1 or 2 means normal. The cast relies on the view
	 * coming from createMapView, and the mode is stored only when a view exists.
	 */
	private void changeCurrentMapMode(int which) {
		final GoogleMapViewWrapper mapView = (GoogleMapViewWrapper) basicScreen.getMapView();
		if (mapView != null) {
			switch (which) {
			case 1:
				mapView.setTraffic(false);
				mapView.setSatellite(true);
				break;

			case 2:
				mapView.setSatellite(false);
				mapView.setTraffic(true);
				break;

			default:
				mapView.setSatellite(false);
				mapView.setTraffic(false);
				break;
			}
			currentMapMode = which;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		basicScreen.onResume(this);
		// A new wrapper starts with both layers off, so the stored mode is reapplied after the
		// basic screen resumes.
		changeCurrentMapMode(currentMapMode);
	}

	@Override
	protected void onPause() {
		super.onPause();
		basicScreen.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The basic screen is torn down before the activity itself.
		basicScreen.onDestroy(this);
		super.onDestroy();
	}

	/**
	 * MapActivity requires this report, and this activity draws no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The basic screen gets each key first, and the default handling runs only when it returns
		// false.
		return basicScreen.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return basicScreen.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	public IMapView createMapView(Activity activity) {
		return new GoogleMapViewWrapper(activity);
	}

	public void onLocationChanged(Location location) {
		// Reads the field once into a local, so the null check and the call use the same
		// reference. Altitude is narrowed to float.
		final BasicMapScreen mapScreenCopy = basicScreen;
		if (mapScreenCopy != null) {
			final Coord c = new Coord(location.getLatitude(), location.getLongitude(), (float) location.getAltitude());
			mapScreenCopy.handlePositionUpdate(c, location.getAccuracy());
		}
	}

	/**
	 * Changes in provider state are not acted on.
	 */
	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	protected BasicMapScreen getBasicMapScreen() {
		return basicScreen;
	}
}
