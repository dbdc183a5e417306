/*
 * Wraps an Android map activity: it builds the map view, a row of map buttons and a search bar,
 * and hands map behaviour to a swappable overlay that is created from intent extras. The activity
 * forwards its lifecycle, menu, dialog, key and result callbacks here, and most of them pass on to
 * the current overlay. Location fixes and compass readings arrive as listener callbacks and are
 * handed to the overlay on the UI thread. Address searches run on a worker thread that calls the
 * geocoder and reports back through managed dialogs or a result handler. Recent searches, the last
 * query and its results, and the bearing are static, so they outlive any single activity instance
 * within the process.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.BasicLayout;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.overlays.MapOverlayFactory;
import com.valtevo.me.client_modules.android.social_location.ils.IlsModuleManager;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IGeoCoder;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ViewFader;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.android.AndroidStorageHandler;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * BasicMapScreen is a class that lying on top of a a map view to add some
 * basic layouting things like a search bar when it makes sense.
 * 
 */
public class BasicMapScreen implements SensorEventListener, LocationListener {

	//// CONSTANTS ///
	public static final String EXTRA_KEY_SERVICE_ID = "service";
	/**
	 * Per the name, an intent extra key; nothing shown reads it, since overlays are built from the
	 * whole extras bundle.
	 */
	public static final String EXTRA_KEY_CLEAN_ACTIVITY_STACK = "cleanActivities";
	/**
	 * Milliseconds and metres by their names; neither constant is read by the code shown.
	 */
	public static final int LOCATION_UPDATE_MIN_TIME = 7500;
	public static final int LOCATION_UPDATE_MIN_DISTANCE = 25;
	/**
	 * Attempt limit for the geocoder retry loop in SearchResultFinder; with the 2000 ms delay,
	 * four failed attempts add about 8 seconds of sleep before the missing-connection dialog
	 * appears.
	 */
	protected static final int MAX_SEARCH_GEOCODE_TRIALS = 4;
	private static final long GEOCODE_RETRIAL_DELAY = 2000;
	/**
	 * Dialog ids for Activity.showDialog. onCreateDialog builds the wait, missing-connection,
	 * result and no-results dialogs itself and asks the overlay for every other id.
	 */
	private static final int RESULT_DIALOG = 219;
	private static final int QUICK_TIP_FIRST_MAP = 221;
	private static final int QUICK_TIP_FIRST_RETURN_ID = 222;
	private static final int QUICK_TIP_FIRST_FAKE_SET_ID = 223;
	private static final int NO_RESULTS_DIALOG_ID = 233;
	public static final int WAIT_DIALOG_ID = 257;
	private static final int TIMES_TO_OPEN_BEFORE_QUICKTIP = 2;
	/**
	 * Storage key under which the recent search list is read and written, together with the byte
	 * argument 2 in both calls.
	 */
	private static final String RECENT_ADDRESS_SEARCHES_KEY = "com.valtevo.me.client_modules.android.gui.mapscrn";
	private static final int MISSING_CONNECTION_DIALOG_ID = 299;

	/////// MEMBERS ///////
	private static List<String> recentSearches = new ArrayList<String>();
	/**
	 * Set when the in-memory recent list differs from what was last written;
	 * writeRecentSearchEntries only stores while this is true.
	 */
	private static boolean recentSearchesChanged = false;
	/**
	 * Static, so the title of a rebuilt result dialog still shows the query after the activity is
	 * recreated.
	 */
	private static String lastSearchString = null;
	/**
	 * Set on the UI thread by SearchResultFinder before the result dialog is shown; the dialog's
	 * item list and click handler both index into it.
	 */
	private static IAddress[] lastResults = null;
	/**
	 * Incremented once per onCreate and never reset.
	 */
	private static int timesOpened = 0;

	//// SCREEN ELEMENTS ///
	private LinearLayout buttons;
	private FrameLayout routeButton;
	protected FrameLayout streetViewButton;
	protected Button searchButton;
	private ImageView streetViewIcon;
	protected ViewFader streetViewButtonHider;

	//// STATE ELEMENTS ///
	private static float bearing = 0;
	/**
	 * True only between onResume finding an orientation sensor and onPause; it is passed to the
	 * overlay with every bearing change.
	 */
	private boolean compassActive = false,
	/** Whether search bar and all that stuff is shown */
	showSearch = false;

	// MAIN COMPONENTS ///
	private Activity mapScreen;
	/**
	 * Used to register this object for orientation readings in onResume and to unregister it in
	 * onPause.
	 */
	private SensorManager sensorManager;
	private MenuItem navigateThere;

	protected IMapView mapView;
	protected ABasicOverlay overlay = null;
	/**
	 * History of overlay intents, newest on top; the top entry always describes the overlay now
	 * shown, and onKeyDown pops it to go back.
	 */
	private Stack<Intent> previousOverlays = new Stack<Intent>();

	/////////////////
	/// CONSTRUCT ///
	/////////////////
	public void onCreate(Activity activity, IMapViewFactory mapViewFactory,
			Bundle savedInstanceState) {
		// Must be set before anything else, because replaceOverlay, hideSearch and the listeners
		// below look up views through this activity.
		this.mapScreen = activity;

		ResourceTranslator.initExplicitly(activity);

		// INITIALIZE /////////////////////////
		this.sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);

		// SDK 11 is Honeycomb, where the action bar that carries the menu lives in the title area,
		// so the title is only removed on older versions.
		if (Build.VERSION.SDK_INT < 11) {
			// Remove title bar
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Set contents.
		activity.setContentView(ResourceTranslator.getLayoutId("aq_map"));

		// Setup map
		this.mapView = mapViewFactory.createMapView(activity);
		((FrameLayout) activity.findViewById(ResourceTranslator
				.getWidgetId("content_spacer"))).addView(mapView.getView());

		// Create map buttons
		buttons = (LinearLayout) activity.getLayoutInflater().inflate(
				ResourceTranslator.getLayoutId("aq_map_buttons"), null);
		// The route button starts out visible; replaceOverlay and onResume hide it when the
		// overlay does not want it.
		this.routeButton = (FrameLayout) buttons.findViewById(ResourceTranslator
				.getWidgetId("map_route_button"));
		this.routeButton
				.setBackgroundResource(android.R.drawable.btn_default_small);
		this.routeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				routeButtonClicked();
			}
		});
		((ImageView) this.routeButton.findViewById(ResourceTranslator
				.getWidgetId("map_route_icon"))).setImageResource(android.R.drawable.ic_menu_directions);

		this.streetViewButton = (FrameLayout) buttons
				.findViewById(ResourceTranslator.getWidgetId("map_street_view"));
		this.streetViewButton
				.setBackgroundResource(android.R.drawable.btn_default_small);
		this.streetViewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				streetViewClicked();
			}
		});
		this.streetViewButton.setVisibility(View.GONE);
		this.streetViewButtonHider = new ViewFader(this.streetViewButton);
		this.streetViewIcon = (ImageView) buttons.findViewById(ResourceTranslator
				.getWidgetId("map_street_view_icon"));

		// The button row is only attached when the map view supplies layout params; with null
		// params it stays detached, but buttons added through addButton are still kept in it.
		RelativeLayout.LayoutParams buttonParams = this.mapView
				.getMapButtonsLayout();
		if (buttonParams != null) {
			RelativeLayout pane = (RelativeLayout) activity
					.findViewById(ResourceTranslator.getWidgetId("content_pane"));
			pane.addView(this.buttons, buttonParams);
		}

		// Set search layout
		final AutoCompleteTextView searchBox = (AutoCompleteTextView) activity
				.findViewById(ResourceTranslator.getWidgetId("search_input"));
		// Kept in a field so the text watcher below and outside callers through getSearchButton
		// reach the same button.
		this.searchButton = (Button) activity.findViewById(ResourceTranslator
				.getWidgetId("search_button"));
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable txt) {
				// Search needs at least two characters: one typed character leaves the button
				// disabled, two enable it.
				searchButton.setEnabled(txt.length() > 1);
			}
		});
		searchBox.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is handled, so one press of Enter starts exactly one
				// search. Back hides the bar but returns false so the activity still gets the key.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {

						startSearch();
						return true;
					}
					else if (keyCode == KeyEvent.KEYCODE_BACK) {
						hideSearch();
					}
				}
				return false;
			}
		});
		searchBox.setHint(ResourceTranslator.getString(mapScreen,
				"enter_address"));
		this.searchButton.setText(ResourceTranslator.getString(mapScreen,
				"search"));
		this.searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startSearch();
			}
		});

		// The filler covers the map while the search bar is open, so any touch on the map first
		// closes the search instead of panning.
		activity.findViewById(ResourceTranslator.getWidgetId("overlay_filler"))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						hideSearch();
						return true;
					}
				});

		// Show first overlay
		if (overlay == null) {
			// The first overlay comes from the activity's own launch intent, which also becomes
			// the bottom of the overlay history.
			Intent intent = mapScreen.getIntent();
			replaceOverlay(intent);
		}

		// Reload persisted instance.
		Object lastInstance = activity.getLastNonConfigurationInstance();
		// onRetainNonConfigurationInstance returns the search-bar state as a Boolean. Only a
		// retained true keeps the bar open after a configuration change; null, another type or
		// false hide it. This has to come after replaceOverlay because hideSearch does nothing
		// without an overlay.
		if (lastInstance == null || !(lastInstance instanceof Boolean)
				|| !(Boolean) lastInstance) {
			// Hide search bar only if it has not to be shown.
			hideSearch();
		}

		// A failed read only logs; the screen keeps working with an empty recent list.
		try {
			// Load list of recent searches.
			loadRecentSearchEntries();
		}
		catch (IOException e) {
			Log.w("Ils", "[MapScreen] reading of recent searches failed: "
					+ e.getMessage(), null);
		}

		timesOpened++;
		// Cleared in onPause, so only the first onResume after creation fits the map to the
		// overlay content.
		noInteractionYet = true;
	}

	/**
	 * resets the {@link ABasicOverlay} from the given {@link Intent}.
	 * 
	 * @param intent
	 *            The {@link Intent} that defines the new {@link ABasicOverlay}
	 *            to be used.
	 */
	public void replaceOverlay(Intent intent) {
		// The old overlay stays installed until the new one is known to exist, so a failed
		// creation can fall back to it.
		ABasicOverlay oldOverlay = overlay;

		// The footer and both corner spacers are emptied so that views added by the old overlay
		// (for example through setContentFooter) do not stay when the new one adds its own.
		FrameLayout overlayFooter = (FrameLayout) mapScreen
				.findViewById(ResourceTranslator.getWidgetId("map_content_footer"));
		overlayFooter.removeAllViews();

		((FrameLayout) mapScreen.findViewById(ResourceTranslator
				.getWidgetId("top_right_button_spacer"))).removeAllViews();
		((FrameLayout) mapScreen.findViewById(ResourceTranslator
				.getWidgetId("top_left_button_spacer"))).removeAllViews();

		// Remember.
		previousOverlays.push(new Intent(intent));

		// Replace.
		overlay = MapOverlayFactory.createOverlay(this, mapView,
				intent.getExtras());

		// Without an overlay the screen cannot work, so the activity is finished. The previous
		// overlay is kept and not cleaned up here; onDestroy does that.
		if (overlay == null) {
			// The failed intent was already pushed onto the history, so the history is one entry
			// ahead of the overlay restored here.
			overlay = oldOverlay;
			Log.e("Valtevo", "[BasicMapScreen] No matching overlay created. Abort screen.");
			mapScreen.finish();
		}
		else {
			// The old overlay is cleaned up only after the map points at the new one.
			mapView.setOverlay(overlay);
			mapScreen.findViewById(
					ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(
					View.GONE);
			// Each overlay decides whether routing to its navigation target is offered.
			routeButton.setVisibility(overlay.showRouteButton() ? View.VISIBLE
					: View.GONE);

			if (oldOverlay != null) {
				oldOverlay.cleanUp();
			}
		}
	}

	/**
	 * Reads entries of recently used searches from storage.
	 * 
	 * @throws IOException
	 *             If reading fails.
	 */
	private void loadRecentSearchEntries() throws IOException {
		// Loads only into an empty list. Because the list is static, later activity instances
		// reuse the copy already in memory rather than reading storage again.
		if (recentSearches.size() <= 0) {
			IStorageHandler storageHandler = AndroidStorageHandler.instance();
			if (storageHandler != null) {
				// The stored record is a four-byte entry count followed by that many strings in
				// the format of Util.readShortLenString.
				byte[] storedRecent = storageHandler.read(
						RECENT_ADDRESS_SEARCHES_KEY, (byte) 2);
				if (storedRecent != null && storedRecent.length >= 1) {
					DataInputStream in = new DataInputStream(
							new ByteArrayInputStream(storedRecent));
					// The count is trusted as written; a record with fewer strings than it claims
					// ends in an IOException, which onCreate logs.
					int count = in.readInt();
					for (int o = 0; o < count; o++) {
						recentSearches.add(Util.readShortLenString(in));
					}

					// Marks the list as changed right after loading, so the next onPause writes it
					// back even when no new search was made.
					recentSearchesChanged = true;
					in.close();
				}
			}
		}
	}

	/**
	 * Writes entries of recently used searches into storage.
	 * 
	 * @throws IOException
	 *             If writing fails.
	 */
	private void writeRecentSearchEntries() throws IOException {
		if (recentSearchesChanged) {
			// Writes through the storage handler of IlsModuleManager; if that handler is null
			// nothing is written and the changed flag stays set for a later attempt.
			IStorageHandler storageHandler = IlsModuleManager.INSTANCE
					.getStorageHandler();
			if (storageHandler != null) {
				ByteArrayOutputStream byteTray = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteTray);

				// Same layout that loadRecentSearchEntries reads: count first, then each entry as
				// a short-length string, newest first.
				out.writeInt(recentSearches.size());
				int size = recentSearches.size();
				for (int o = 0; o < size; o++) {
					Util.writeShortLenString(out, recentSearches.get(o));
				}
				out.flush();

				// The bytes are taken after the flush, so everything buffered by the
				// DataOutputStream is included.
				storageHandler.store(RECENT_ADDRESS_SEARCHES_KEY,
						byteTray.toByteArray(), (byte) 2);

				out.close();
				// Cleared only after a successful store; an IOException leaves it set so the next
				// onPause tries again.
				recentSearchesChanged = false;
			}
		}
	}

	/** Shows UI elements for an ongoing search */
	protected void showSearch(boolean showKeyboard) {
		// This flag is what onRetainNonConfigurationInstance hands across a configuration change.
		showSearch = true;

		// Show search bar
		mapScreen.findViewById(
				ResourceTranslator.getWidgetId("search_overlay_input_row")).setVisibility(
				View.VISIBLE);

		// Overlays that always show the search bar get no touch-blocking filler, so the map stays
		// usable under the bar.
		if (!overlay.alwaysShowSearchBar()) {
			mapScreen.findViewById(
					ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(
					View.VISIBLE);
		}

		AutoCompleteTextView inputBox = (AutoCompleteTextView) mapScreen
				.findViewById(ResourceTranslator.getWidgetId("search_input"));
		// Same two-character rule as the text watcher in onCreate, applied again because the text
		// may have changed while the bar was hidden.
		mapScreen.findViewById(ResourceTranslator.getWidgetId("search_button"))
				.setEnabled(inputBox.getText().length() < 2 ? false : true);

		inputBox.requestFocus();
		// Called with false from onResume, so an always-visible bar takes focus without popping up
		// the keyboard; the Go-to menu item passes true.
		if (showKeyboard) {
			InputMethodManager mgr = (InputMethodManager) mapScreen
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
		}

		// Initialize recent searches button.
		if (recentSearches.size() > 0) {
			// The adapter wraps the static list, which gives auto-completion over earlier queries.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					mapScreen,
					ResourceTranslator.getLayoutId("aq_recent_searches"),
					recentSearches);
			inputBox.setAdapter(adapter);
		}
	}

	/** Hides UI elements for a search */
	protected void hideSearch() {
		// Does nothing without an overlay or when the overlay wants the bar shown at all times, so
		// in those cases showSearch stays as it was.
		if (overlay != null && overlay.alwaysShowSearchBar() == false) {
			showSearch = false;
			View inputRow = mapScreen.findViewById(
					ResourceTranslator.getWidgetId("search_overlay_input_row"));
			inputRow.setVisibility(View.GONE);

			mapScreen.findViewById(
					ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(
					View.GONE);

			// Hide soft keyboard.
			InputMethodManager sofInput = (InputMethodManager) mapScreen
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The input row's window token is used to close the soft keyboard, which may still be
			// open from typing.
			sofInput.hideSoftInputFromWindow(inputRow.getWindowToken(), 0);
		}
	}

	/**
	 * The activity returns this value to keep the search bar open across a configuration change;
	 * onCreate reads it back through getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance() {
		return new Boolean(showSearch);
	}

	/**
	 * Starts the search.
	 * It means: Get the string from text box and transmit it to the geocoder.
	 */
	public void startSearch() {
		// Nothing here checks the query length; the button and the Enter key handler call this
		// whenever the search button is enabled or the box has focus.
		AutoCompleteTextView inputBox = (AutoCompleteTextView) mapScreen
				.findViewById(ResourceTranslator.getWidgetId("search_input"));
		// Stored statically so the result dialog title, getLastSearchString and a rebuilt dialog
		// after recreation all see this query.
		lastSearchString = inputBox.getText().toString();

		// hide the keyboard
		InputMethodManager imm = (InputMethodManager) mapScreen
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);

		// Remember recent search.
		if (!recentSearches.contains(lastSearchString)) {
			// New queries go to the front. Duplicates are not re-added or moved. Trimming keeps
			// indices 0 to MAX_RECENT_SEARCH_TERMS, so at most MAX_RECENT_SEARCH_TERMS + 1 entries.
			recentSearches.add(0, lastSearchString);
			// Walks down from the last index so each removal leaves the indices still to visit
			// unchanged.
			for (int o = recentSearches.size() - 1; o > GuiSettings.MAX_RECENT_SEARCH_TERMS; o--) {
				recentSearches.remove(o);
			}
			// The trimmed list is persisted on the next onPause.
			recentSearchesChanged = true;
		}

		// Initialize recent searches button.
		if (recentSearches.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					mapScreen,
					ResourceTranslator.getLayoutId("aq_recent_searches"),
					recentSearches);
			inputBox.setAdapter(adapter);
		}

		// Show progress dialog and do hard work in another thread.
		tryShowDialog(WAIT_DIALOG_ID);
		// The wait dialog is shown before either path. An overlay with its own finder runs the
		// search itself and must dismiss WAIT_DIALOG_ID; otherwise the geocoder runs on a new
		// thread so the UI thread never blocks on the network.
		if (overlay.hasSearchResultFinder()) {
			overlay.doSearch(lastSearchString);
		}
		else {
			// When the overlay supplies a result handler, it gets the raw results in place of the
			// default dialog or jump.
			SearchResultFinder finder;
			if (overlay.getSearchResultHandler() != null) {
				finder = new SearchResultFinder(lastSearchString,
						overlay.getSearchResultHandler());
			}
			else {
				finder = new SearchResultFinder(lastSearchString);
			}
			new Thread(finder).start();
		}
	}

	//////////////////////////////
	/// LISTENER IMPLEMENTIONS ///
	//////////////////////////////
	@Override
	public void onLocationChanged(Location location) {
		// Converts the platform fix into the app's coordinate type; the altitude is narrowed to
		// float and the accuracy is passed on unchanged.
		Coord crd = new Coord(location.getLatitude(),
				location.getLongitude(), (float) location.getAltitude());
		handlePositionUpdate(crd, location.getAccuracy());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/** Tries to show the dialog with the specified id. */
	protected void tryShowDialog(int dialogId) {
		// Activity.showDialog caches each dialog id after onCreateDialog first builds it.
		// Exceptions, for example when the activity is already going away, are logged and never
		// thrown on.
		try {
			mapScreen.showDialog(dialogId);
		}
		catch (Exception e) {
			Log.e("Valtevo", "[MapScreen] Caught Exception when showing dialog "
					+ dialogId + ": " + e);
		}
	}

	/** Tries to dismiss the dialog with the given id */
	public void tryDismissDialog(int dialogId) {
		// dismissDialog throws for an id that was never shown; this is caught and logged, so
		// callers may dismiss without knowing whether the dialog is up.
		try {
			mapScreen.dismissDialog(dialogId);
		}
		catch (Exception e) {
			Log.e("Valtevo", "[MapScreen] Caught illegal state exception for dialog "
					+ dialogId + ". Aborted.");
		}
	}

	/////////////////////////////////
	/// RETRIEVE THE MENU //////////
	//////////////////////////////
	/** Called by the menu button */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Built once per menu; the activity calls onPrepareOptionsMenu afterwards, which relies on
		// navigateThere having been assigned here.
		MenuItem goTo;

		// The Go-to entry only exists while an overlay asks for it at the time the menu is built.
		if (overlay != null && overlay.showGotoMenu()) {
			goTo = menu.add(ResourceTranslator.getString(mapScreen, "go_to"));
			goTo.setIcon(android.R.drawable.ic_menu_search);
			goTo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Show the search bar with keyboard.
					showSearch(true);
					return true;
				}
			});
		}

		// Always added; its visibility is decided each time the menu opens, in
		// onPrepareOptionsMenu.
		this.navigateThere = menu.add(ResourceTranslator.getString(mapScreen,
				"navigate_there"));
		this.navigateThere.setIcon(android.R.drawable.ic_menu_directions);
		this.navigateThere
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						navigateToCurrentTarget();
						return true;
					}
				});

		MenuItem myLocationButton = menu.add(ResourceTranslator.getString(
				mapScreen, "my_location"));
		myLocationButton.setIcon(android.R.drawable.ic_menu_mylocation);
		myLocationButton
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Set zoom to my own position, or 'preview'
						// position.
						zoomOnMyLocation();
						return true;
					}
				});

		// The overlay adds its own entries after the three standard ones.
		if (overlay != null) {
			overlay.enrichMenu(mapScreen, menu);
		}

		return true;
	}

	/** Called when the menu button is pressed to update the menu */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides navigation while no overlay exists or the current one offers no navigation target.
		navigateThere.setVisible(overlay != null
				&& overlay.showNavigateToMenuItem());
		return true;
	}

	/**
	 * Subclasses may override this hook; the default routes to the overlay's navigation target.
	 */
	protected void routeButtonClicked() {
		routeToCurrentTarget();
	}

	/**
	 * Empty by default; the street-view button starts hidden and only subclasses act on clicks.
	 */
	protected void streetViewClicked() {
	}

	/**
	 * Navigation and routing both take their target and its name from the current overlay, so
	 * neither works before an overlay is installed.
	 */
	protected void navigateToCurrentTarget() {
		mapView.navigateTo(this, overlay.getNavigationTarget(),
				overlay.getNavigationTargetName());
	}

	protected void routeToCurrentTarget() {
		mapView.routeTo(this, overlay.getNavigationTarget(),
				overlay.getNavigationTargetName());
	}

	/////////////////////////////////
	/// DIALOG STUFF ///////////////
	//////////////////////////////
	public Dialog onCreateDialog(int dialogType) {
		// The overlay may override any id, including the standard ones, by returning a dialog;
		// only a null result falls through to the defaults.
		Dialog result = overlay.onCreateDialog(dialogType);
		if (result == null) {
			// The spinner has no cancel handling here; it is closed by tryDismissDialog from the
			// search thread or from an overlay's own search.
			if (dialogType == WAIT_DIALOG_ID) {
				ProgressDialog progressDialog = new ProgressDialog(mapScreen);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(ResourceTranslator.getString(
						mapScreen, "searching"));
				result = progressDialog;
			}
			else if (dialogType == MISSING_CONNECTION_DIALOG_ID) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen);
				builder.setTitle(ResourceTranslator.getString(mapScreen,
						"error"));
				builder.setMessage(ResourceTranslator.getString(mapScreen,
						"error_search_no_connection"));

				builder.setPositiveButton(mapScreen.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
							}
						});
				result = builder.create();
			}
			else if (dialogType == RESULT_DIALOG) {
				// Built from lastResults and lastSearchString as they are when the dialog is
				// created. Because managed dialogs are cached, SearchResultFinder removes
				// RESULT_DIALOG before showing it so that a new search gets a new list.
				AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen);
				builder.setTitle(ResourceTranslator.getString(mapScreen,
						"results_for")
						+ " " + lastSearchString + ":");

				// PRETTY PRINTING ///
				String[] addrs = new String[lastResults.length];
				// One entry per result: the display address when present, otherwise the address
				// line and country code. Line "Main St 1" with code "DE" gives "Main St 1, DE";
				// with no country code it gives "Main St 1, ".
				int addrCount = addrs.length;
				for (int i = 0; i < addrCount; i++) {
					IAddress currentResult = lastResults[i];
					String currentString = "";
					if (currentResult.displayAddress() != null) {
						currentString = currentResult.displayAddress();
					}
					else {
						if (currentResult.getAddressLine() != null) {
							currentString += currentResult.getAddressLine()
									+ ", ";
						}
						if (currentResult.getCountryCode() != null) {
							currentString += currentResult.getCountryCode();
						}
					}

					addrs[i] = currentString;
				}

				// SET UP ///
				builder.setItems(addrs, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (overlay != null) {
							// Clamps the tapped index into 0 to length minus 1, so with three
							// results an index of 5 selects the third.
							which = Utilities.clamp(which, 0,
									lastResults.length - 1);
							overlay.handleSearchResult(lastResults[which]);
						}
						dialog.dismiss();
						hideSearch();
					}
				});

				result = builder.create();
			}
			else if (dialogType == NO_RESULTS_DIALOG_ID) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen);
				builder.setMessage(ResourceTranslator.getString(mapScreen,
						"error_no_search_results"));

				builder.setPositiveButton(mapScreen.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
							}
						});
				result = builder.create();
			}
			else {
				// Quick tips and all other dialogs: ask the overlay once more.
				result = overlay.onCreateDialog(dialogType);
				if (result == null) {
					// PART OF THE UNCRITICAL ERROR DEFENSE
					AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen);
					builder.setMessage("Uncritical error! Please try again.");
					result = builder.create();
				}
			}
		}
		return result;
	}

	/////////////////////////////////
	/// LIFECYCLE //////////////////
	///////////////////////////
	public void onResume(Activity activity) {
		// Reapplies the shared layout with the application context.
		BasicLayout.applyLayout(getMapView().getContext().getApplicationContext());

		// Start listening to location updates
		IlsModuleManager.INSTANCE.getLocationProvider().addLocationListener(
				this);

		// The listener is registered first, then the latest known location is replayed at once, so
		// the user marker appears without waiting for a new fix.
		IlsSessionController.startListeningForPositions(activity);
		// When called on the UI thread, Activity.runOnUiThread runs the update straight away, so
		// on the first resume zoomOnMyLocation can run here before the zoom-to-content at the end.
		Location location = IlsModuleManager.INSTANCE.getLocationProvider()
				.getLatestLocation();
		if (location != null) {
			this.onLocationChanged(location);
		}

		// Update search button state.
		final Button searchButton = (Button) mapScreen
				.findViewById(ResourceTranslator.getWidgetId("search_button"));
		final AutoCompleteTextView inputBox = (AutoCompleteTextView) mapScreen
				.findViewById(ResourceTranslator.getWidgetId("search_input"));
		// Same two-character rule as the text watcher, refreshed after the activity comes back.
		searchButton.setEnabled(inputBox.getText().length() < 2 ? false : true);

		// The overlay is dereferenced without a null check here and again below, so onResume needs
		// an overlay from replaceOverlay.
		if (overlay.alwaysShowSearchBar()) {
			showSearch(false);
			mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input")).requestFocus();
		}

		// Some special handling for route button and bearing.
		if (this.overlay == null || !this.overlay.showRouteButton()) {
			this.routeButton.setVisibility(View.GONE);
		}
		// Only the first orientation sensor is used; devices without one keep the compass off and
		// the overlay never gets bearing updates.
		List<Sensor> sensors = this.sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (sensors.size() > 0) {
			this.compassActive = true;
			this.sensorManager.registerListener(this, sensors.get(0),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		// The overlay resumes after the location and compass listeners are registered.
		this.overlay.onResume();

		// Show everything if its the first time.
		if (noInteractionYet) {
			zoomToShowEverything();
		}
	}

	/** Zooms map center on users current location. */
	protected void zoomOnMyLocation() {
		// In manual-positioning mode the view must show both the set position and the real one, so
		// a box is built around the two.
		boolean manuallyPositioning = IlsModuleManager.INSTANCE.isManuallyPositioning();
		Coord fakePos = IlsModuleManager.INSTANCE.getLatestFakePosition();
		if (manuallyPositioning && fakePos != null
				&& this.currentUserPosition != null) {
			// Upper-left takes the larger latitude and smaller longitude, lower-right the
			// opposite. Fake (48.2, 11.5) and real (48.1, 11.6) give corners (48.2, 11.5) and
			// (48.1, 11.6).
			Coord fileCoord = new Coord();
			Coord bigCoord = new Coord();
			fileCoord.setLat(Math.max(fakePos.getLat(),
					currentUserPosition.getLat()));
			fileCoord.setLon(Math.min(fakePos.getLon(),
					currentUserPosition.getLon()));
			bigCoord.setLat(Math.min(fakePos.getLat(),
					currentUserPosition.getLat()));
			bigCoord.setLon(Math.max(fakePos.getLon(),
					currentUserPosition.getLon()));

			mapView.animateTo(fileCoord, bigCoord);
			overlay.updateUserPosition(currentUserPosition, currentAccuracy);

		}
		else {
			// Without manual positioning, or before a real fix exists, the map is centered on the
			// last known user position alone.
			mapView.animateTo(currentUserPosition);
			overlay.updateUserPosition(currentUserPosition, currentAccuracy);
		}
	}

	/** Zooms map center to show everything. */
	public void zoomToShowEverything() {
		// Both corners start as default coordinates and are filled by the overlay.
		Coord leftUpperCornerCoord = new Coord();
		Coord rightLowerCornerCoord = new Coord();

		// Get bounding box for content
		overlay.getContentBoundingCoordinates(leftUpperCornerCoord,
				rightLowerCornerCoord);
		// Identical corners, such as content of a single point, would make a zero-sized view, so
		// the lower-right longitude is moved by 0.01 degrees to give the box a width.
		if (leftUpperCornerCoord.equals(rightLowerCornerCoord)) {
			// Avoid an empty bounding box.
			rightLowerCornerCoord.setLon(rightLowerCornerCoord.getLon() + 0.01);
		}

		// Adjust viewport to that bounding box.
		mapView.animateTo(leftUpperCornerCoord, rightLowerCornerCoord);
		overlay.updateUserPosition(currentUserPosition, currentAccuracy);
	}

	/**
	 * Unregisters the compass and location listeners registered in onResume, so no updates arrive
	 * while the screen is hidden.
	 */
	public void onPause(Activity activity) {
		// Stop listening for compass readings
		sensorManager.unregisterListener(this);
		this.compassActive = false;

		// Stop listening for location updates
		IlsModuleManager.INSTANCE.getLocationProvider().removeLocationListener(
				this);

		// Paired with startListeningForPositions in onResume.
		IlsSessionController.stopListeningForPositions();

		// Try to save recent search.
		try {
			// Recent searches are persisted on every pause, as the activity may be killed
			// afterwards without another callback.
			writeRecentSearchEntries();
		}
		catch (IOException e) {
			Log.d("Ils", "[MapScreen] Writing of recent searches failed: "
					+ e.getMessage(), null);
		}

		if (overlay != null) {
			overlay.onPause();
		}

		hideSearch();

		// From now on, resuming keeps the current view and does not fit it to the content again.
		this.noInteractionYet = false;
	}

	/**
	 * Releases the overlay and map view and drops the activity reference; work posted later checks
	 * for a null activity and does nothing.
	 */
	public void onDestroy(Activity activity) {
		if (overlay != null) {
			overlay.cleanUp();
			overlay = null;
		}
		if (mapView != null) {
			mapView.cleanUp();
		}
		mapView = null;
		mapScreen = null;
	}

	/**
	 * Action when hardware keys are pressed.
	 * 
	 * If the user presses the back button, the previous overlay is restored.
	 * If there is none, the key is not handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The overlay gets the key first; only keys it does not consume are handled here.
		boolean result = false;
		if (overlay.onKeyDown(keyCode, event)) {
			result = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With history [A, B], B is shown: both pops leave the stack empty, and replaceOverlay
			// pushes A again, giving [A] with A shown. With a single entry Back is left to the
			// activity, which normally closes it.
			if (previousOverlays.size() > 1) {
				previousOverlays.pop();
				Intent intentNew = previousOverlays.pop();
				replaceOverlay(intentNew);
				result = true;
			}
			else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Key releases go only to the overlay; a null overlay is not checked for here.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return overlay.onKeyUp(keyCode, event);
	}

	/**
	 * Redraws the content of the map on the UI thread.
	 */
	private void invalidateOverlayContent() {
		// Takes a local copy of the activity so a concurrent onDestroy cannot null it between the
		// check and the call; the overlay is checked again on the UI thread for the same reason.
		Activity mapScreenCopy = this.mapScreen;
		if (mapScreenCopy != null) {
			mapScreenCopy.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (overlay != null) {
						overlay.invalidateContentSynch();
					}
				}
			});
		}
	}

	//////////////////////////////////
	/// POSITION AND CENTERING ///////
	//////////////////////////////////
	private Coord currentUserPosition;
	/**
	 * Accuracy of the last fix, passed unchanged to the overlay each time the user position is
	 * given to it.
	 */
	private float currentAccuracy;
	/**
	 * True from onCreate until the first onPause; read by onResume.
	 */
	private boolean noInteractionYet;

	/**
	 * entry point for positioning. its fed by the current location interface
	 * implementation
	 * 
	 * @param nuPosition
	 */
	public void handlePositionUpdate(final Coord nuPosition,
			final float accuracy) {
		// Make sure we are on UI thread as this might be updated from other
		// thread.
		this.mapScreen.runOnUiThread(new Runnable() {
			// Position updates may come from location threads, so all state changes and overlay
			// calls happen on the UI thread.
			@Override
			public void run() {
				// remember if this is the first position we ever received
				boolean firstFixed = currentUserPosition == null;

				// world coordinates update (geodetic)
				currentUserPosition = nuPosition;
				// The position is stored even without an overlay, so zoom calls made later can use
				// it.
				currentAccuracy = accuracy;

				// Local copy so the overlay used here cannot change between the null check and the
				// calls.
				ABasicOverlay overlayCp = overlay;
				if (overlayCp != null) {
					// Overlay coordinates update
					overlayCp.updateUserPosition(nuPosition, accuracy);

					// trigger the paint process
					overlayCp.requestRepaint();

					// Only the very first fix of this screen moves the map; later fixes update the
					// marker but leave the view where the user put it.
					if (firstFixed) {
						// zoom the map to the first received position
						zoomOnMyLocation();
					}
				}

			}
		});
	}

	/////////////////////////////
	// OVERLAY-/LAYER-ZUGRIFFE //
	/////////////////////////////
	public void setContentFooter(final View legend) {
		// Adds to the footer that replaceOverlay clears, so each overlay adds its footer view
		// again after it is installed.
		FrameLayout overlayFooter = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("map_content_footer"));
		overlayFooter.addView(legend);
	}

	public IMapView getMapView() {
		return mapView;
	}

	public ABasicOverlay getOverlay() {
		return overlay;
	}

	public String getLastSearchString() {
		return lastSearchString;
	}

	public Activity getMapScreen() {
		return mapScreen;
	}

	public Button getSearchButton() {
		return searchButton;
	}

	/**
	 * Appends to the map button row built in onCreate.
	 */
	public void addButton(View button) {
		buttons.addView(button);
	}

	/**
	 * Delegate method of superior activity to allow receiving intent results.
	 * 
	 * @param requestCode Passed on to the overlay.
	 * @param resultCode Passed on to the overlay.
	 * @param data Intent giving result details.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of activities started by the overlay go straight back to it; with no overlay
		// they are dropped.
		if (overlay != null) {
			overlay.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Search Queue Class */
	private class SearchResultFinder implements Runnable {
		/**
		 * Runs one geocoder search on a background thread and reports to the UI thread or to a
		 * supplied result handler.
		 */
		private final String searchString;
		/**
		 * Stays null for the one-argument constructor, which selects the default result handling
		 * below.
		 */
		private ISearchResultHandler resultHandler;

		/** Constructor */
		public SearchResultFinder(String search) {
			this.searchString = search;
		}

		/** Constructor with SearchResultHandler */
		public SearchResultFinder(String search,
				ISearchResultHandler resultHandler) {
			this(search);
			this.resultHandler = resultHandler;
		}

		@Override
		public void run() {
			// Results stay null and success stays false when there is no geocoder or every attempt
			// fails.
			boolean success = false;
			IAddress[] results = null;

			// A null geocoder skips the loop entirely, which is reported the same way as a lost
			// connection.
			IGeoCoder geoCoder = IlsModuleManager.INSTANCE.getGeoCoder();

			int trialCount = 0;
			// Any exception counts as a failed attempt; after it the thread sleeps 2000 ms before
			// the next one, up to four attempts.
			while (geoCoder != null && trialCount < MAX_SEARCH_GEOCODE_TRIALS) {
				try {
					results = geoCoder.loadCoordCandidatesToFreeQuery(searchString);
					success = true;
					break;
				}
				catch (Exception e) {
					try {
						// An interrupt only shortens the wait; the next attempt still follows.
						Thread.sleep(GEOCODE_RETRIAL_DELAY);
					}
					catch (InterruptedException e1) {
					}
				}
				// Reached only after a failure, since a success breaks out first.
				trialCount++;
			}

			// Final copy so the UI-thread runnables can use the results.
			final IAddress[] resultsCpy = results;
			// Read once; if the screen was destroyed during the search, nothing is posted and the
			// handler is not called.
			Activity mapScreenCopy = BasicMapScreen.this.mapScreen;
			if (mapScreenCopy != null) {
				// On failure the wait dialog is replaced by the missing-connection dialog;
				// lastResults becomes null.
				if (!success) {
					// Propagate 'missing connection indicator' to UI thread.
					mapScreenCopy.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Store the results before any dialog can read them.
							BasicMapScreen.lastResults = resultsCpy;
							BasicMapScreen.this.tryDismissDialog(WAIT_DIALOG_ID);
							BasicMapScreen.this.tryShowDialog(MISSING_CONNECTION_DIALOG_ID);
						}
					});
				}
				else {
					mapScreenCopy.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BasicMapScreen.lastResults = resultsCpy;
							// An empty or null result shows the no-results dialog; the wait dialog
							// is dismissed in all cases.
							if (resultsCpy == null || resultsCpy.length == 0) {
								// Show no results dialog.
								BasicMapScreen.this.tryShowDialog(NO_RESULTS_DIALOG_ID);
							}
							// This runs for any successful search, so a handler or an overlay does
							// not need to close the spinner itself.
							BasicMapScreen.this.tryDismissDialog(WAIT_DIALOG_ID);
						}
					});
				}

				// Empty results can be passed to handler for further
				// processing in other threads.
				if (this.resultHandler != null) {
					// Called on this worker thread, not the UI thread, and also after a failure,
					// with success false and results null.
					this.resultHandler.handleResults(results, success);
				}
				else if (success) {
					// If there was no handler, this is the default handling.
					mapScreenCopy.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BasicMapScreen.lastResults = resultsCpy;
							// More than one result opens a selection list; exactly one is applied
							// directly; none leaves only the no-results dialog already posted.
							if (resultsCpy != null && resultsCpy.length > 1) {
								// SHOW RESULT DIALOG
								try {
									if (BasicMapScreen.this.mapScreen != null) {
										// Removing the cached dialog makes the next showDialog
										// call onCreateDialog again, so the list is rebuilt from
										// the new lastResults.
										BasicMapScreen.this.mapScreen.removeDialog(RESULT_DIALOG);
									}
								}
								catch (Exception e) {
									// Ignored.
								}
								// Goes through tryShowDialog, so a show that fails because the
								// activity is closing is only logged.
								tryShowDialog(RESULT_DIALOG);
							}
							else if (resultsCpy != null
									&& resultsCpy.length == 1) {
								// Go to first search result.
								if (overlay != null) {
									// A single match skips the list; the search bar closes once
									// the overlay has handled it.
									overlay.handleSearchResult(resultsCpy[0]);
								}

								hideSearch();
							}
						}
					});
				}
			}
		}
	}

	//////////////////
	/// COMPASS //////
	//////////////////
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Each reading is sent to the overlay as it arrives, whether or not the compass flag is set.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// For the orientation sensor, values[0] is the azimuth in degrees, from 0 to 360.
		bearing = event.values[0];
		if (overlay != null) {
			overlay.bearingChanged(compassActive, bearing);
		}
	}

	/**
	 * True only while an orientation sensor is registered, between onResume and onPause.
	 */
	public boolean isCompassActive() {
		return compassActive;
	}

	/**
	 * Static, so the last azimuth read is available without a screen instance and survives
	 * recreation.
	 */
	public static float getBearing() {
		return bearing;
	}
}
