/*
 * Runs the map screen where a location is chosen for attaching. buildMapMarkers puts three kinds
 * of marker into one array, in this order: a manual-position marker, an optional marker for the
 * location the screen was started with, and, in search mode, the search results. Taps, drags,
 * trackball releases and picks from the address list all end in changeIndex, which centers the
 * map, opens one bubble and writes the choice into IlsSessionController. Data that arrives later
 * comes back through ilsSessionChanged and handleLocationStringFound, and each search runs on its
 * own thread whose outcome is dropped if a newer search has started. onResume registers with the
 * session and onPause unregisters; attaching waits, in a dialog the user may override, until the
 * chosen fetch unit is complete, then stores it in recents and finishes the activity.
 */
package com.valtevo.me.client_modules.android.social_location.ils.map2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ISearchResultHandler;
import com.valtevo.me.client_modules.android.gui_client.map_screen.overlays.AMultiMarkerOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.overlays.IMapMarker;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.search.LocalSearch;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.search.LocalSearchResult;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants;
import com.valtevo.me.client_modules.android.social_location.ils.IlsFetchUnit;
import com.valtevo.me.client_modules.android.social_location.ils.IlsModuleManager;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.IlsUtilities;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.IAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ILocationStringWaiter;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.ITitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddress;
import com.valtevo.me.client_modules.android.social_location.ils.geocoder.TitledAddressWrapper;
import com.valtevo.me.client_modules.android.social_location.ils.main_screen.IlsMain;
import com.valtevo.me.client_modules.android.social_location.ils.map.FastMarkerDistanceComparator;
import com.valtevo.me.client_modules.android.social_location.ils.map.list.AddressListScreen;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocationUtils;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.HideRow;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Arrays;

public class IlsOverlay extends AMultiMarkerOverlay implements ILocationStringWaiter, IlsSessionController.IIlsSessionListener, HideRow.IAnimationStepListener {
	/**
	 * Upper bound on the search results kept after the distance sort in PlacesSearchRunner;
	 * buildMapMarkers adds the manual and picked markers on top of these.
	 */
	private static final int MAX_MAP_MARKER_COUNT = 20;

	/**
	 * Request code for the AddressListScreen started by onGoToListClicked; onActivityResult acts
	 * only when the screen returns with this code and RESULT_OK.
	 */
	public static final int ACTIVITY_ADDRESS_RESULT_ID = 50;

	/**
	 * Dialog ids built in onCreateDialog; ids it does not know are passed to the superclass.
	 */
	public static final int DIALOG_ID_FINDING_CONTACT_COORD = 101; 
	public static final int DIALOG_ID_FINDING_CONTACT_FAILED = 102; 
	
	private static final int DIALOG_ID_NO_COORD_YET = 103;

	/**
	 * Shown by attachClicked while the chosen fetch unit is incomplete; updateWaitingDialog
	 * rewrites its message and attaches by itself once the address and short URL are both FETCHED.
	 */
	public static final int DIALOG_ID_WAITING_FOR_DATA = -45433;
	/**
	 * Milliseconds, so 25 seconds, that onResume waits after showing the contact dialog before
	 * aborting the reverse-geocode wait for an incomplete contact unit.
	 */
	private static final long CONTACT_ADDRESS_FETCHING_ABORT_DELAY = 25000L;
    
	protected static final IMapMarker[] EMPTY_MARKER_ARRAY = new IMapMarker[0];

	protected ISearchResultHandler resultHandler = null;
	
	/**
	 * One of the IlsSessionController location types. It decides whether search results become
	 * markers, whether the search bar stays visible, which marker onResume selects and which
	 * session updates create pickedLocationMarker, so setStartMode must run before onResume. It is
	 * 0 until then.
	 */
	private byte startMode;
	
	/**
	 * Replaced as a whole by PlacesSearchRunner rather than filled in place. When it is null it is
	 * taken from the session's last results, so results reappear after the screen is rebuilt.
	 */
	protected ITitledAddress[] searchResults = null;
	public String lastSuccessfulSearchString;
	/**
	 * Marker for the location the screen was started with, created in onResume or once the session
	 * reports that location's coordinate as FETCHED. It comes right after the manual marker in the
	 * marker array.
	 */
	private BubbleAddressMarker pickedLocationMarker;
	/**
	 * Created lazily by buildManualPositionMarker, so most methods check it for null. When present
	 * it is entry 0 of the marker array.
	 */
	private BubbleAddressMarker manualPickedPositionMarker;
	/**
	 * False while the manual marker follows the real position; set during a drag and cleared when
	 * a drag ends on myPosDrawPoint. It also picks the marker title, chosen_position or
	 * your_position.
	 */
	private boolean manuallyPickedPosition = false;
	/**
	 * Its reference location follows the manual marker in setManualPickedPosition; the search
	 * thread copies that reference before sorting.
	 */
	private FastMarkerDistanceComparator markerDistanceComp = new FastMarkerDistanceComparator();
	
	/**
	 * Set when the contact progress dialog is created and cleared when it is dismissed;
	 * contactDialogHider does nothing while it is false.
	 */
	protected boolean findContactPosDialogShowing = false;
	
	private ImageButton listButton;
	/**
	 * Set when a list pick is applied in onActivityResult. The next onResume then keeps that
	 * selection instead of opening the manual marker's bubble, and resets the flag.
	 */
	private boolean returnedFromListScreen = false;
	
	private FrameLayout noPositionAvailableRow;
	private HideRow noPositionAvailableRowContainer;
	private FrameLayout noConnectionAvailableRow;
	private HideRow noConnectionAvailableRowContainer;
	private LinearLayout warningRowSpacer;
	
	/**
	 * Last connection state shown. Starting at true keeps the no-connection row hidden until a
	 * check first finds the network missing.
	 */
	private boolean connectionWasAvailable = true;
	
	/**
	 * Points at the most recently created waiting dialog. The dialog is removed when dismissed, so
	 * each showDialog builds a new one and replaces this reference.
	 */
	private ProgressDialog waitingForDataDialog;
	/**
	 * Shown in place of the spinner by WaitingDialogUpdater when a fetch has failed.
	 */
	private Drawable waitingForDataFailedDrawable;
	
	/**
	 * Wires the attach and cancel buttons, sets the position icon hot spots, and adds the two
	 * warning rows and the hidden list button to the map screen. It then restores the last picked
	 * position and the chosen location type from IlsSessionController. A manual marker is placed
	 * on the current user location only if the last picked position did not already produce one.
	 */
	public IlsOverlay(BasicMapScreen mapScreen_in, Button btn_cancel, Button btn_attach, IMapView mapView) {
		super(mapScreen_in, mapView);
		
		btn_attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachClicked();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelClicked();
			}
		});
		
		Context context = mapScreen.getMapScreen();
		
		Resources res = context.getResources();
		Drawable myPosDrawable = res.getDrawable(ResourceTranslator.getDrawableId("ic_maps_indicator_current_position"));
		setMyPositionDrawable(myPosDrawable);
		
		// Hot spots at the icon center, so the icon is centered on its coordinate; a 48 by 48 icon
		// gives 24, 24.
		setMyPositionDrawableHotSpot(myPosDrawable.getIntrinsicWidth()/2, myPosDrawable.getIntrinsicHeight()/2);
		setMyPositionManualDrawableHotSpot(myPosDrawable.getIntrinsicWidth()/2, myPosDrawable.getIntrinsicHeight()/2);
		setRealPositionDrawableHotSpot(myPosDrawable.getIntrinsicWidth()/2, myPosDrawable.getIntrinsicHeight()/2);
		
		
		//Warning row for missing position sources
		noPositionAvailableRow = (FrameLayout)mapScreen.getMapScreen().getLayoutInflater().inflate(ResourceTranslator.getLayoutId("sl_warning_row"), null);
		noPositionAvailableRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLocationSettingsScreen();
			}
		});
		// The inflated row loses its own background; the update methods put the warning tint on
		// its content child instead.
		noPositionAvailableRow.setBackgroundDrawable(null);

		noPositionAvailableRow.findViewById(ResourceTranslator.getWidgetId("hide")).setBackgroundResource(android.R.drawable.arrow_up_float);
		noPositionAvailableRow.findViewById(ResourceTranslator.getWidgetId("hide")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noPositionAvailableRowContainer.hide();
			}
		});
		// The row sits in a HideRow that animates appearing and hiding; each animation step calls
		// onAnimationStep here.
		noPositionAvailableRowContainer = new HideRow(context);
		
		noPositionAvailableRowContainer.setContentView(noPositionAvailableRow);
		noPositionAvailableRowContainer.setAnimationStepListener(this);
		
		// Both warning rows go into this spacer, whose height drawScale also reads.
		warningRowSpacer = (LinearLayout)mapScreen.getMapScreen().findViewById(ResourceTranslator.getWidgetId("warn_rows_spacer")); 
		warningRowSpacer.addView(noPositionAvailableRowContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		
		//warning row for Connection
		noConnectionAvailableRow = (FrameLayout)mapScreen.getMapScreen().getLayoutInflater().inflate(ResourceTranslator.getLayoutId("sl_warning_row"), null);
		noConnectionAvailableRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openConnectionSettingsScreen();
			}
		});
		noConnectionAvailableRow.setBackgroundDrawable(null);
		
		noConnectionAvailableRow.findViewById(ResourceTranslator.getWidgetId("hide")).setBackgroundResource(android.R.drawable.arrow_up_float);
		noConnectionAvailableRow.findViewById(ResourceTranslator.getWidgetId("hide")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noConnectionAvailableRowContainer.hide();
			}
		});
		noConnectionAvailableRowContainer = new HideRow(context);
		
		noConnectionAvailableRowContainer.setContentView(noConnectionAvailableRow);
		noConnectionAvailableRowContainer.setAnimationStepListener(this);
		
		
		warningRowSpacer.addView(noConnectionAvailableRowContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		//button that shows the search results as a list
		waitingForDataFailedDrawable = res.getDrawable(android.R.drawable.ic_delete);
		listButton = new ImageButton(context);
		
		// Below API level 11 the button gets an explicit small default-button background.
		if (Build.VERSION.SDK_INT < 11) {
			listButton.setBackgroundResource(android.R.drawable.btn_default_small);
		}
		
		listButton.setImageResource(ResourceTranslator.getDrawableId("sl_to_list"));
		
		listButton.setClickable(true);
		// Hidden until onResume or updateSearchResults finds search results to list.
		listButton.setVisibility(View.GONE);
		listButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onGoToListClicked();
			}
		});
		
		mapScreen.addButton(listButton);	

		byte chosenType = IlsSessionController.getChosenLocationType();

		
		// With focus false this places the marker, looks up its address and stores the position
		// without selecting a marker. A stored 0,0 coordinate creates no marker.
		if (IlsSessionController.getLastPickedPosition() != null) {
			setManualPickedPosition(IlsSessionController.getLastPickedPosition(), false);
		}
		
		IlsSessionController.changeSelectedFetchUnit(chosenType);
		
		// isSet treats a null location, or a latitude or longitude of zero, as unset.
		if (manualPickedPositionMarker == null && isSet(IlsSessionController.getCurrentUserLocation())) {
			buildManualPositionMarker();
			Coord coord = IlsUtilities.location2coord(IlsSessionController.getCurrentUserLocation());
			
			manualPickedPositionMarker.setCoord(coord);
		}
	}
	
	/**
	 * Opens the system location source settings through their intent action; nothing happens if
	 * the map screen is gone.
	 */
	protected void openLocationSettingsScreen() {
		if (mapScreen != null && mapScreen.getMapScreen() != null) {
			Intent settingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
			mapScreen.getMapScreen().startActivity(settingsIntent);
		}
	}
	
	/**
	 * Opens the general system settings screen; the no-connection row's button calls this.
	 */
	protected void openConnectionSettingsScreen() {
		if (mapScreen != null && mapScreen.getMapScreen() != null) {
			Intent settingsIntent = new Intent("android.settings.SETTINGS");
			mapScreen.getMapScreen().startActivity(settingsIntent);
		}
	}
	
	/**
	 * Builds the manual marker with small and big icons anchored at their bottom center, so the
	 * lower middle of the icon sits on the coordinate: a 40 by 60 icon gets the offset -20, -60.
	 * It sets no coordinate; callers do that. Marking the markers dirty lets buildMapMarkers put
	 * the new marker first.
	 */
	private void buildManualPositionMarker() {
		Context appContext = mapScreen.getMapScreen().getApplicationContext();
		
		Resources res = appContext.getResources();
		
		manualPickedPositionMarker = new BubbleAddressMarker(mapScreen.getMapScreen());
		
		Drawable bigDrawable = res.getDrawable(ResourceTranslator.getDrawableId("sl_map_marker_manual_big"));
		Point bigDrawPoint = new Point(-bigDrawable.getIntrinsicWidth()/2, -bigDrawable.getIntrinsicHeight());
		Drawable smallDrawable = res.getDrawable(ResourceTranslator.getDrawableId("sl_map_marker_manual_small"));
		Point smallDrawPoint = new Point(-smallDrawable.getIntrinsicWidth()/2, -smallDrawable.getIntrinsicHeight());
		
		manualPickedPositionMarker.setCustomIcons(smallDrawable, smallDrawPoint, bigDrawable, bigDrawPoint);

		setMapMarkersDirty();
	}
	
	/**
	 * Shows the position warning row in one of two forms, chosen from the flags returned by
	 * Utilities.getAvailablePositionSources. Both flags false gives the dark red
	 * no_position_source_available message, only the second flag false gives the dark yellow
	 * gps_is_not_activated message, and otherwise the row hides. onResume calls it each time,
	 * which covers coming back from the settings screen that the row's button opens.
	 */
	private void updatePositionMissingRow() {
		boolean [] sources = Utilities.getAvailablePositionSources(mapScreen.getMapScreen());
		
		if (!sources[0] && !sources[1]) {
			// Half-transparent tints: alpha 128 with dark red here and dark yellow in the next
			// branch.
			noPositionAvailableRow.findViewById(ResourceTranslator.getWidgetId("content")).setBackgroundColor(Color.argb(128, 64, 0, 0));
			
			TextView message = (TextView)noPositionAvailableRow.findViewById(ResourceTranslator.getWidgetId("message"));
			message.setText(mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("no_position_source_available")));
			noPositionAvailableRowContainer.appear();
			noPositionAvailableRowContainer.setVisibility(View.VISIBLE);
		} else if (!sources[1]) {
			noPositionAvailableRow.findViewById(ResourceTranslator.getWidgetId("content")).setBackgroundColor(Color.argb(128, 64, 64, 0));
			
			TextView message = (TextView)noPositionAvailableRow.findViewById(ResourceTranslator.getWidgetId("message"));
			message.setText(mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("gps_is_not_activated")));
			noPositionAvailableRowContainer.appear();
			noPositionAvailableRowContainer.setVisibility(View.VISIBLE);
		} else {
			noPositionAvailableRowContainer.hide();
		}
	}
	
	/**
	 * Posted with runOnUiThread from ilsSessionChanged so the row's views change on the UI thread.
	 */
	private Runnable connectionRowUpdater = new Runnable() {
		
		@Override
		public void run() {
			updateNoConnectionRow();
		}
	};
	
	private void updateNoConnectionRow() {
		boolean connectionIsAvailable = IlsModuleManager.INSTANCE.isMobileNetworkAccessAvailable();
		
		// Acting only on a change keeps the appear and hide animations from restarting on every
		// session callback.
		if (connectionIsAvailable != connectionWasAvailable) {
			if (!connectionIsAvailable) {
				noConnectionAvailableRow.findViewById(ResourceTranslator.getWidgetId("content")).setBackgroundColor(Color.argb(128, 64, 0, 0));
				
				TextView message = (TextView)noConnectionAvailableRow.findViewById(ResourceTranslator.getWidgetId("message"));
				message.setText(mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("connection_to_server_failed")));
				noConnectionAvailableRowContainer.appear();
				noConnectionAvailableRowContainer.setVisibility(View.VISIBLE);
			} else {
				noConnectionAvailableRowContainer.hide();
			}
			
			connectionWasAvailable = connectionIsAvailable;
		}
	}
	
	public void setStartMode(byte startMode) {
		this.startMode = startMode;
	}

	protected void cancelClicked() {
		// Cancel reports done with false as the second flag, while a completed attach in
		// AttachAndFinish passes true.
		IlsMain.setDone(true, false);
		mapScreen.getMapScreen().finish();
	}
	
	protected void attachClicked() {
		// No usable location has been set yet
		IlsFetchUnit iu = IlsSessionController.getChosenFetchUnit();
		
		// The current location needs a usable fix before anything can be attached.
		if (iu.getLocationType() == IlsSessionController.LOCATION_TYPE_CURRENT_LOCATION && !isSet(iu.getLocation())) {
			mapScreen.getMapScreen().showDialog(DIALOG_ID_NO_COORD_YET);
			
			return;
		}
		
		// An incomplete unit opens the waiting dialog and fills its message at once. Later session
		// callbacks update the message until updateWaitingDialog attaches by itself, or the user
		// presses proceed or cancel.
		if (!iu.isComplete()) {
			mapScreen.getMapScreen().showDialog(DIALOG_ID_WAITING_FOR_DATA);
			updateWaitingDialog(IlsSessionController.getChosenFetchUnit());
						
			return;
		}
			
		reportAnalyticsEvent();
		
		doAttachAndFinish();
	}
	
	private void reportAnalyticsEvent() {
	}

	/**
	 * Rebuilds the marker array in slot order: manual marker, picked marker, then the search
	 * results in search mode. Each marker's channel index is set to its slot. Example: a manual
	 * marker, no picked marker and three results give length 4, with the manual marker at 0 and
	 * the results at 1 to 3. Search-result markers from the previous array are reused when their
	 * address is equal.
	 */
	@Override
	protected IMapMarker[] buildMapMarkers() {		
		if (searchResults == null && IlsSessionController.getLastSearchResults() != null) {
			searchResults = IlsSessionController.getLastSearchResults();
		}
		
		IMapMarker[] oldMarkers = mapMarkers;
		
		// Read once into a local so that a search thread replacing the field cannot change the
		// array between counting and filling.
		ITitledAddress[] searchResults = this.searchResults;
		
		if (searchResults == null) {
			searchResults = new ITitledAddress[0];
		}
		
		int markerCount = 0;
		
		if (manualPickedPositionMarker != null) {
			++ markerCount;
		}

		if (pickedLocationMarker != null) {
			++ markerCount;
		}
		
		// Search results are shown only when started for a search; otherwise stored results are
		// ignored and only the fixed markers appear.
		if (startMode == IlsSessionController.LOCATION_TYPE_SEARCH_RESULT) {
			markerCount += searchResults.length;
		}
		
		
		IMapMarker[] ret = new IMapMarker[markerCount];
		
		int curIndex = 0;
		
		if (manualPickedPositionMarker != null) {
			ret[0] = manualPickedPositionMarker;
			manualPickedPositionMarker.setChannelIndex(curIndex);
			++ curIndex;
		}
		
		if (pickedLocationMarker != null) {
			ret[curIndex] = pickedLocationMarker;
			pickedLocationMarker.setChannelIndex(curIndex);
			++ curIndex;
		}
		
		// Runs only when results were counted; otherwise ret.length equals curIndex and the loop
		// body never runs.
		for (int i = curIndex; i < ret.length; ++ i) {
			ITitledAddress addr = searchResults[i - curIndex];
			ret[i] = findMarkerWithAddress(oldMarkers, addr);
			
			if (ret[i] == null) {
				// The last argument is int arithmetic, 50000000 times the slot. Slot 42 gives
				// 2100000000, which stays below Integer.MAX_VALUE, while slot 43 would overflow.
				ret[i] = new BubbleAddressMarker(mapScreen.getMapScreen(), addr, 50000000 * i);
			}
			ret[i].setChannelIndex(i);
		}
		
		return ret;
	}

	/**
	 * Linear search of the previous array for a BubbleAddressMarker whose address equals addr. It
	 * returns null when there is no previous array, no address or no match.
	 */
	private IMapMarker findMarkerWithAddress(IMapMarker[] oldMarkers, ITitledAddress addr) {
		if (oldMarkers == null || addr == null) {
			return null;
		}
		
		for (IMapMarker m : oldMarkers) {
			if (m instanceof BubbleAddressMarker && addr.equals(((BubbleAddressMarker)m).getAddress())) {
				return m;
			}
		}
		
		return null;
	}

	@Override
	public boolean alwaysShowSearchBar() {
		return startMode == IlsSessionController.LOCATION_TYPE_SEARCH_RESULT;
	}

	@Override
	public boolean showRouteButton() {
		return false;
	}


	@Override
	public boolean showNavigateToMenuItem() {
		return false;
	}

	@Override
	public boolean shouldShowQuicktip(byte quickTipFirstMap) {
		return false;
	}

	@Override
	public boolean hasSearchResultFinder() {
		return true;
	}
	
	@Override
	protected boolean draggingUserPosition() {
		return false;
	}
	

	@Override
	protected void onInteractionStateSwitched(byte interactionStateOld, byte nuInteractionState) {
		//do nothing!
				
	}
	
	/**
	 * Selection entry point for taps, drags, list picks and search results. After centering on the
	 * marker and opening its bubble, it writes the choice to the session. The manual marker sets a
	 * map or user position depending on manuallyPickedPosition. The picked marker re-selects the
	 * fetch unit for the favorites, contacts and history start modes. Any other marker is treated
	 * as a search result.
	 */
	@Override
	public void changeIndex(int newIndex, boolean focus) {
		currentMarkerIndex = newIndex;
		
		hideAllBubbles();
		
		IMapMarker cur = getCurrentMarker();
		
		// A marker without a coordinate is selected but is neither centered nor written to the
		// session. buildMapMarkers creates only BubbleAddressMarker instances, and the cast used
		// to show the bubble relies on that.
		if (cur != null && cur.getCoord() != null) {
			Coord coord = cur.getCoord();
			
			IMapView mapView = this.mapView;
			
			if (mapView != null) {
				mapView.animateTo(coord);
			}
			
			((BubbleAddressMarker) cur).showBubble();
			
			if (cur == manualPickedPositionMarker) {
				if (manuallyPickedPosition) {
					IlsSessionController.setFromMapPosition(cur.getCoord());
				} else {
					IlsSessionController.setFromUserPosition();
				}
			} else if (cur == pickedLocationMarker) {
				if (startMode == IlsSessionController.LOCATION_TYPE_FAVORITES) {
					IlsSessionController.changeSelectedFetchUnit(IlsSessionController.LOCATION_TYPE_FAVORITES);
				} else if (startMode == IlsSessionController.LOCATION_TYPE_FROM_CONTACTS) {
					IlsSessionController.changeSelectedFetchUnit(IlsSessionController.LOCATION_TYPE_FROM_CONTACTS);
				} else if (startMode == IlsSessionController.LOCATION_TYPE_HISTORY) {
					IlsSessionController.changeSelectedFetchUnit(IlsSessionController.LOCATION_TYPE_HISTORY);
				}
			} else {
				IlsSessionController.setFromSearchResult(((BubbleAddressMarker)cur).getAddress());
			}
		}
		
		mapView.postInvalidate();
	}
	
	@Override
	protected void drawScale(Canvas canvas, IMapView mapView) {
		// Pushes the scale down by twice the light shadow width plus the current height of the
		// warning rows, so the scale moves along as the rows animate and onAnimationStep redraws.
		scaleTopPadding = 2 * (IlsConstants.Layout.SHADOW_WIDTH_LIGHT) + warningRowSpacer.getHeight();
		
		super.drawScale(canvas, mapView);
	}

	/**
	 * Ends a drag. A drop closer than MAP_MAX_HIT_DISTANCE to myPosDrawPoint snaps to myPoint and
	 * clears manuallyPickedPosition; for example, dx 3 and dy 4 give a distance of 5 pixels. Any
	 * other drop converts the pixel into a coordinate. Either way the manual marker is then
	 * selected.
	 */
	@Override
	protected void draggingDone(MotionEvent event) {
		IMapView mapView = this.mapView;
		
		if (mapView != null) {
			float dx = myPosDrawPoint.x - event.getX();
			float dy = myPosDrawPoint.y - event.getY();
			double distance = Math.sqrt(dx * dx + dy * dy);

			if (distance < GuiSettings.MAP_MAX_HIT_DISTANCE) {
				manuallyPickedPosition = false;
				setManualPickedPosition(myPoint, true);
			} else {
				// tmpCoord is shared scratch space; setManualPickedPosition copies its argument
				// first and keeps no reference to it.
				setManualPickedPosition(mapView.pixels2Coord((int)event.getX(), (int)event.getY(), tmpCoord), true);				
			}
			
			if (manualPickedPositionMarker != null) {
				changeIndex(manualPickedPositionMarker.getChannelIndex(), true);
			}
		}
	}
	
	/**
	 * During a drag only the marker moves; the address lookup and storing the position wait for
	 * draggingDone.
	 */
	@Override
	protected void moveDragObject(Coord fromPixels) {
		if (manualPickedPositionMarker == null) {
			buildManualPositionMarker();
		}

		changeIndex(manualPickedPositionMarker.getChannelIndex(), false);
		
		this.manuallyPickedPosition = true;

		hideAllBubbles();
		
		manualPickedPositionMarker.setCoord(fromPixels);
	}
	
	@Override
	public void doSearch(String searchString) {
		// The new id makes any PlacesSearchRunner still running drop its results at its next id
		// check.
		++ currentSearchID;
		
		new Thread(new PlacesSearchRunner(searchString, currentSearchID)).start();
	}
	
	@Override
	public boolean handleTap(float x, float y) {
		// Returns true in both cases, so every tap is consumed: a hit selects the marker, and a
		// miss only closes the bubbles.
		IMapMarker marker = findClosestMarker(x, y, GuiSettings.MAP_MAX_HIT_DISTANCE, true);
		
		if (marker != null) {
			changeIndex(marker.getChannelIndex(), true);
		} else {
			hideAllBubbles();
		}
		
		return true;
	}

	private void hideAllBubbles() {
		IMapMarker[] markers = getMapMarkers();
		
		if (markers != null) {
			for (IMapMarker item : markers) {
				if (item instanceof BubbleAddressMarker) {
					((BubbleAddressMarker)item).hideBubble();
				}
			}
		}
	}
	
	@Override
	protected boolean shouldRevertToRealPosition() {
		return false;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event, IMapView mapView) {
		boolean consumed = true;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Releasing the trackball picks the coordinate at the center of tmpClipBounds. A press
			// is consumed with no action, and other actions are passed on.
			setManualPickedPosition(mapView.pixels2Coord(tmpClipBounds.width() / 2, tmpClipBounds.height() / 2, null), true);
		} else {
			consumed = false;
		}
		
		return consumed;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This registration pairs with the removals in onPause and updateWaitingDialog.
		IlsSessionController.addIlsSessionListener(this);
		
		// Same lazy restore of the session's last results as in buildMapMarkers.
		if (searchResults == null && IlsSessionController.getLastSearchResults() != null) {
			searchResults = IlsSessionController.getLastSearchResults();
		}
		
		// The list button shows only after a search with at least one result.
		if (startMode == IlsSessionController.LOCATION_TYPE_SEARCH_RESULT && searchResults != null && searchResults.length > 0) {
			listButton.setVisibility(View.VISIBLE);
		} else {
			listButton.setVisibility(View.GONE);
		}
		
		if (manualPickedPositionMarker == null && isSet(IlsSessionController.getCurrentUserLocation())) {
			buildManualPositionMarker();
			Coord coord = IlsUtilities.location2coord(IlsSessionController.getCurrentUserLocation());
			
			manualPickedPositionMarker.setCoord(coord);
		}
		
		// Any of these skips the default of showing the manual marker's bubble: a start other than
		// the current location or a search, a selection returned from the list, a non-zero index,
		// or a missing manual marker.
		if ((startMode != IlsSessionController.LOCATION_TYPE_CURRENT_LOCATION && startMode != IlsSessionController.LOCATION_TYPE_SEARCH_RESULT) || returnedFromListScreen || currentMarkerIndex != 0 || manualPickedPositionMarker == null) {
			// Choose the picked location as selected!
			IlsFetchUnit unit = IlsSessionController.getChosenFetchUnit();
			
			// Favorites and recents show the chosen fetch unit at index 1 directly.
			if (startMode == IlsSessionController.LOCATION_TYPE_FAVORITES || startMode == IlsSessionController.LOCATION_TYPE_HISTORY) {
				// Slot 1 is the slot that follows the manual marker in buildMapMarkers.
				currentMarkerIndex = 1;
				
				IAddress address = unit.getAddress();
				
				hideAllBubbles();
				// The long argument is passed to the marker constructor as given.
				pickedLocationMarker = new BubbleAddressMarker(mapScreen.getMapScreen(), (ITitledAddress)address, new Long(1000000L));
				pickedLocationMarker.setCoord(IlsUtilities.location2coord(unit.getLocation()));
				pickedLocationMarker.showBubble();
				setMapMarkersDirty();
				changeIndex(currentMarkerIndex, true);
			} else if (startMode == IlsSessionController.LOCATION_TYPE_FROM_CONTACTS) {
				currentMarkerIndex = 1;
				
				// For a contact the position may still be unknown. Coordinate state FETCHED means
				// it is there; otherwise a progress dialog waits and ilsSessionChanged fills the
				// marker in later.
				if (unit.getCoordState() == IlsSessionController.FETCHED) {
					hideAllBubbles();
					IAddress tmp = unit.getAddress();
					
					if (!(tmp instanceof ITitledAddress)) {
						tmp = new TitledAddressWrapper(unit.getLocationName(), tmp);
					}
					
					pickedLocationMarker = new BubbleAddressMarker(mapScreen.getMapScreen(), (ITitledAddress)tmp, new Long(1000000L));
					pickedLocationMarker.setCoord(IlsUtilities.location2coord(unit.getLocation()));
					pickedLocationMarker.setChannelIndex(1);
					pickedLocationMarker.showBubble();
					setMapMarkersDirty();
				} else {
					// Shown before any session callback arrives; dismissing it clears
					// findContactPosDialogShowing.
					mapScreen.getMapScreen().showDialog(DIALOG_ID_FINDING_CONTACT_COORD);
					// The lookup may have ended before this screen listened: act on its state now.
					contactDialogHider.run();
					Handler h = new Handler();
					// Stop waiting for the contact's address after a while
					h.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							IlsFetchUnit unit = IlsSessionController.getFetchUnit(IlsSessionController.LOCATION_TYPE_FROM_CONTACTS);
							
							if (!unit.isComplete()) {
								IlsSessionController.abortReverseGeocodeWaiting(unit);
							}
						}
					}, CONTACT_ADDRESS_FETCHING_ABORT_DELAY);
				}
				
				changeIndex(currentMarkerIndex, true);
			}
		} else {
			// The default case: the screen started with the current location or a search, there
			// was no list pick, the index is 0 and a manual marker exists.
			manualPickedPositionMarker.showBubble();
		}
		
		//Show possible map markers
		setMapMarkersDirty();
		
		// Reset after the check above, so a list pick affects only the first resume that follows
		// it.
		returnedFromListScreen = false;
		
		IMapMarker cur = getCurrentMarker();
		
		updatePositionMissingRow();
		updateNoConnectionRow();
		
		if (cur != null && cur.getCoord() != null) {
			Coord coord = cur.getCoord();
			
			IMapView mapView = this.mapView;
			
			if (mapView != null) {
				mapView.animateTo(coord);
			}
			
			((BubbleAddressMarker) cur).showBubble();
		}
	}
	
	/**
	 * Unregisters while paused; onResume registers again.
	 */
	@Override
	protected void onPause() {
		IlsSessionController.removeIlsSessionListener(this);
	}
	
	/**
	 * Callback method used by the activity if the user selects an entry from the address list
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finds the marker whose address equals the returned title, address and city, selects it,
		// and sets returnedFromListScreen so the following onResume keeps that selection. The
		// superclass is called for every request.
		if (requestCode == ACTIVITY_ADDRESS_RESULT_ID && resultCode == Activity.RESULT_OK) {
			// The user has selected an address
			String title = data.getStringExtra(AddressListScreen.RESULT_NAME);
			String address = data.getStringExtra(AddressListScreen.RESULT_ADDRESS);
			String city = data.getStringExtra(AddressListScreen.RESULT_CITY);
			
			IMapMarker[] markers = getMapMarkers();
			
			if (markers != null) {
				for (int i = 0; i < markers.length; ++ i) {
					BubbleAddressMarker marker = (BubbleAddressMarker) markers[i];
					
					if (marker != null && marker.getAddress() != null && marker.getAddress().equals(title, address, city)) {
						changeIndex(marker.getChannelIndex(), true);
						
						this.returnedFromListScreen = true;
						
						break;
					}
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the dialogs of this overlay
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// Builds four dialogs. The contact progress dialog finishes the screen on cancel and is
		// removed when dismissed. The failure dialog closes only through OK, which finishes the
		// screen. The waiting dialog attaches anyway on proceed, just closes on cancel, and is
		// removed when dismissed. The no-coordinate dialog only closes.
		Dialog dialog = null;
		
		if (id == DIALOG_ID_FINDING_CONTACT_COORD) {
			findContactPosDialogShowing = true;
			
			ProgressDialog progress = new ProgressDialog(mapScreen.getMapScreen());
			dialog = progress;
			
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			// Get the name of the contact to be localized
			IlsFetchUnit unit = IlsSessionController.getFetchUnit(IlsSessionController.LOCATION_TYPE_FROM_CONTACTS);
			
			// The contact name is read when the dialog is built; because the dialog is removed on
			// dismissal, the next showing reads the name again.
			progress.setMessage(mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("finding_location_for")) + " " + unit.getLocationName() + "...");
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mapScreen != null && mapScreen.getMapScreen() != null) {
						mapScreen.getMapScreen().finish();
					}					
				}
			});
			progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mapScreen != null && mapScreen.getMapScreen() != null) {
						findContactPosDialogShowing = false;
						mapScreen.getMapScreen().removeDialog(DIALOG_ID_FINDING_CONTACT_COORD);
					}
				}
			});
			
		} else if (id == DIALOG_ID_FINDING_CONTACT_FAILED) {
			// Inform the user that finding the position failed
			AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen.getMapScreen());
			
			// Not cancelable, so the OK button, which finishes the screen, is the only way out.
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_delete);
			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mapScreen != null && mapScreen.getMapScreen() != null) {
								mapScreen.getMapScreen().finish();
							}
						}
			});
			builder.setMessage(mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("could_not_find_location")));
			dialog = builder.create();
		} else if (id == DIALOG_ID_WAITING_FOR_DATA) {
			waitingForDataDialog = new ProgressDialog(mapScreen.getMapScreen());
			waitingForDataDialog.setCancelable(true);
			waitingForDataDialog.setMessage(mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("please_wait")));
			waitingForDataDialog.setOwnerActivity(mapScreen.getMapScreen());
			waitingForDataDialog.setButton(DialogInterface.BUTTON_POSITIVE, mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("proceed")), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					reportAnalyticsEvent();
					
					doAttachAndFinish();
				}
			});
			// Fallback label for when the screen is gone; otherwise the platform's cancel string
			// is used.
			String cancel = "cancel";
			if(mapScreen!=null&&mapScreen.getMapScreen()!= null)
				cancel = mapScreen.getMapScreen().getString(android.R.string.cancel);
			
			waitingForDataDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			waitingForDataDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					BasicMapScreen lMapScreen = mapScreen;
					if (lMapScreen != null && lMapScreen.getMapScreen() != null) {
						// Removing the dialog makes the next showDialog create a new one, which
						// reassigns waitingForDataDialog.
						lMapScreen.getMapScreen().removeDialog(DIALOG_ID_WAITING_FOR_DATA);
					}
				}
			});
			
			dialog = waitingForDataDialog;
		} else if (id == DIALOG_ID_NO_COORD_YET) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen.getMapScreen());
			builder.setCancelable(true);
			builder.setMessage(mapScreen.getMapScreen().getString(
					ResourceTranslator.getStringId("please_select_location_first")));
			builder.setPositiveButton(mapScreen.getMapScreen().getString(android.R.string.ok), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}

					});
			
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected boolean shouldDrawUserLocationOnTop() {
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	

	@Override
	protected boolean drawContent(Canvas canvas, IMapView view) {
		// While dragging, the marker is drawn by drawOnTop at the drag point, so normal
		// painting pauses to avoid drawing it twice. Painting resumes right after this pass.
		if (getInteractionState() == INTERACTION_STATE_DRAGGING && manualPickedPositionMarker != null) {
			manualPickedPositionMarker.pausePainting(true);
		}

		boolean ret = super.drawContent(canvas, view);
		
		// Painting is resumed whether or not it was paused above.
		if (manualPickedPositionMarker != null) {
			manualPickedPositionMarker.pausePainting(false);
		}
		
		return ret;
	}

	@Override
	public void doCleanUp() {
		// Drops the warning row views before the superclass cleanup; the row update methods read
		// these fields, so they must not run after this.
		noPositionAvailableRow = null;
		noPositionAvailableRowContainer = null;
		noConnectionAvailableRow = null;
		noConnectionAvailableRowContainer = null;
		warningRowSpacer = null;

		super.doCleanUp();
	}
	
	@Override
	protected boolean drawOnTop(Canvas canvas, IMapView mapView) {
		boolean ret = false;
		
		// Counterpart of drawContent: draws the selected manual marker at dragPaintPoint while
		// dragging.
		if (manualPickedPositionMarker != null && manualPickedPositionMarker.isSelected() && getInteractionState() == INTERACTION_STATE_DRAGGING) { 
			// ORs in the result of drawYourself, so the method returns true only if the marker
			// drew.
			ret |= manualPickedPositionMarker.drawYourself(canvas, dragPaintPoint);
		}
		
		return ret;
	}

	@Override
	protected boolean realPosLongClicked() {
		return false;
	}
	
	/**
	 * Returns false only when the long click is not within MAP_MAX_HIT_DISTANCE of the manual
	 * marker and some other marker lies within half that distance; otherwise it returns true. With
	 * no manual marker the distance is Float.MAX_VALUE, so only the second test decides.
	 */
	@Override
	protected boolean longClickHit(PointF clickPos) {
		float dist;
		
		if (manualPickedPositionMarker == null) {
			dist = Float.MAX_VALUE;
		} else {
			dist = (float)Math.sqrt(manualPickedPositionMarker.getSquaredTapDistance(clickPos.x, clickPos.y));
		}
		
		if(!(dist < GuiSettings.MAP_MAX_HIT_DISTANCE)){
			IMapMarker closestMarker = findClosestMarker(clickPos.x, clickPos.y, GuiSettings.MAP_MAX_HIT_DISTANCE/2.0F, true);

			if(closestMarker != null)
				return false;
		}

		return true;
	}

	@Override
	public int getLegendFrameCount() {
		return 0;//no legend in iLS
	}

	/**
	 * Moves the manual marker to a copy of newCoord, re-centers the distance comparator and asks
	 * the location string cache for an address, passing 10 and this as the waiter. A cached
	 * address is applied at once. Otherwise the marker shows a placeholder title with
	 * finding_address until handleLocationStringFound receives a result for the same coordinate.
	 * The position is then stored in the session, and focus selects slot 0.
	 */
	private void setManualPickedPosition(Coord newCoord, boolean focus) {
		newCoord = new Coord(newCoord);

		if (manualPickedPositionMarker == null) {
			// Without a marker, a 0,0 coordinate counts as no position and creates nothing.
			if (newCoord.getLat() == 0.0 && newCoord.getLon() == 0.0) {
				return;
			}
			
			buildManualPositionMarker();
		}
		
		// A second copy, so the marker does not share the instance handed to the comparator, the
		// cache and the session.
		manualPickedPositionMarker.setCoord(new Coord(newCoord));
		
		markerDistanceComp.setRefLocation(newCoord);
		
		IAddress addr = IlsModuleManager.INSTANCE.getLocationStringCache().getAddress(newCoord, 10, this);
		
		if (addr != null) {
			handleLocationStringFound(newCoord, addr);
		} else {
			ITitledAddress tmp = new TitledAddress(manuallyPickedPosition ?
					mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("chosen_position")) : 
						mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("your_position")));
			
			tmp.setAddressLine(mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("finding_address")));
			
			manualPickedPositionMarker.setAddress(tmp);
		}
		
		IlsSessionController.setLastPickedPosition(newCoord);
		
		if (focus) {
			changeIndex(0, true);
		}
	}
	
	/**
	 * Runs on the UI thread through doAttachAndFinish, as AsyncTask.execute requires. It shows a
	 * progress dialog and adds the chosen unit to recents in the background, where an exception is
	 * printed and not propagated. It then closes the dialog, reports done with true and finishes
	 * the activity.
	 */
	private class AttachAndFinish implements Runnable {
		@Override
		public void run() {
			// The chosen unit is read when the task runs, not when the attach was requested.
			IlsFetchUnit unit = IlsSessionController.getChosenFetchUnit();
			
			final Activity screen = mapScreen.getMapScreen();

			AsyncTask<Void, Void, Void> routeTask = new AsyncTask<Void, Void, Void>() {
				private ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					progressDialog = new ProgressDialog(screen);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setMessage(ResourceTranslator.getString(screen, "please_wait"));
					progressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						IlsSavedLocationUtils.addToRecents(unit, screen);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					progressDialog.dismiss();

					IlsMain.setDone(true, true);
					mapScreen.getMapScreen().finish();
				}
			};

			routeTask.execute();		
		}
	}
	
	/**
	 * A single instance is reused: updateWaitingDialog overwrites its message and icon and then
	 * posts it. It changes the dialog only while the dialog is showing, and a null icon leaves the
	 * current indicator in place.
	 */
	private class WaitingDialogUpdater implements Runnable {
		protected String message;
		protected Drawable icon;
		
		@Override
		public void run() {
			if (waitingForDataDialog != null && waitingForDataDialog.isShowing()) {
				if (icon != null) {
					waitingForDataDialog.setIndeterminateDrawable(icon);
				}
				
				waitingForDataDialog.setMessage(message);
			}
		}	
	}
	
	private AttachAndFinish attachAndFinishTask = new AttachAndFinish();
	private WaitingDialogUpdater waitingDialogUpdater;
	/**
	 * Incremented by doSearch; each PlacesSearchRunner keeps the value it started with and
	 * compares it against this field.
	 */
	private int currentSearchID = 0;
	
	/**
	 * Called on the search thread; the results are applied on the UI thread.
	 */
	protected void onSearchFinished() {
		BasicMapScreen currentMapScreen = mapScreen;
		
		if (currentMapScreen != null) {
			Activity activity = currentMapScreen.getMapScreen();
			
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateSearchResults();
					}
				});
			}
		}
	}
	
	/**
	 * Redraws, closes the wait dialog and zooms to show all markers. With results, slot 1 is
	 * selected, which is the first result when a manual marker holds slot 0, and the list button
	 * appears. With no results a toast appears, the list button hides and slot 0 is selected. The
	 * results and the search term are stored in the session so a later screen can restore them.
	 */
	private void updateSearchResults() {
		BasicMapScreen currentMapScreen = mapScreen;
		
		if (currentMapScreen != null) {
			invalidateContentSynch();
			
			currentMapScreen.tryDismissDialog(BasicMapScreen.WAIT_DIALOG_ID);
			currentMapScreen.zoomToShowEverything();
			
			// Never null here, because PlacesSearchRunner assigns it before calling
			// onSearchFinished.
			if (searchResults.length > 0) {
				changeIndex(1, true);
				listButton.setVisibility(View.VISIBLE);
			} else {
			    Toast.makeText(mapScreen.getMapScreen().getApplicationContext(), ResourceTranslator.getStringId("search_empty"), Toast.LENGTH_SHORT).show();		    				
				listButton.setVisibility(View.GONE);
				changeIndex(0, true);
			}
			
			mapView.getView().requestFocus();
			
			IlsSessionController.setLastSearchResults(searchResults);
			IlsSessionController.setLastSearchTerm(lastSuccessfulSearchString);
		}
	}

	/**
	 * Background search in three steps: a local search around the manual marker, then a free-text
	 * geocoder query whose hits are skipped when containsPositionDistanceBased finds them among
	 * the local results, then the distance sort and the 20-result cap before publishing. The
	 * search id is checked after each slow step, so a newer doSearch discards this run.
	 */
	private class PlacesSearchRunner implements Runnable {
		private final String searchString;
		private final int searchId;

		public PlacesSearchRunner(String searchString, int currentSearchID) {
			this.searchString = searchString;
			this.searchId = currentSearchID;
		}
		
		@Override
		public void run() {
			BasicMapScreen localMapScreen = mapScreen;
			
			if (localMapScreen == null) {
				return;
			}
			
			Activity mapActivity = localMapScreen.getMapScreen();

			if (mapActivity != null) {
				LocalSearchResult[] searchResults = null;			
				
				// Without a manual marker no local search runs, and only geocoder results can
				// appear.
				BubbleAddressMarker managedMapPositon = manualPickedPositionMarker;
				
				if (managedMapPositon != null) {
					Coord marker = managedMapPositon.getCoord();
					
					// The arguments 10 and 0 are passed as given.
					searchResults = LocalSearch.search(mapActivity, (float)marker.getLat(), (float)marker.getLon(), searchString, 10, 0);
				}
				
				if (searchResults == null) {
					searchResults = new LocalSearchResult[0];
				}
				
				if (searchId != currentSearchID) {
					return;
				}
				
				Log.w("Ils", "PlacesSearchRunner: Got " + searchResults.length + " geocoder results for search term \"" + searchString + "\"");
				
				
				
				ITitledAddress[] toBeSorted;
				int markerCount = searchResults.length;
				
				try {
					IAddress[] addresses = IlsModuleManager.INSTANCE.getGeoCoder().loadCoordCandidatesToFreeQuery(searchString);
					
					if (addresses == null) {
						addresses = new IAddress[0];
					}
					
					if (searchId != currentSearchID) {
						return;
					}
					
					// Sized for all results. Geocoder hits go after the local ones, at
					// searchResults.length + j, and the slots of skipped duplicates stay null at
					// the end, which is why the sort covers only markerCount entries.
					toBeSorted = new ITitledAddress[searchResults.length + addresses.length];
					
					int j = 0;
					
					for (int i = 0; i < addresses.length; ++ i) {
						// skip geocoder results that are already among the local results
						if (!IlsUtilities.containsPositionDistanceBased(searchResults, addresses[i].getPosition().getLat(), addresses[i].getPosition().getLon())) {
							toBeSorted[searchResults.length + j] = new TitledAddressWrapper(null, addresses[i]);
							++ j;
						}
					}
					
					markerCount = searchResults.length + j;
					
					Log.w("Ils", "GeocodeSearchRunner: Got " + addresses.length + " geocoder results for search term \"" + searchString + "\"");
				} catch (IOException e) {
					Log.w("Ils", "GeocodeSearchRunner: IO Exception: " + e.getMessage());
					
					// After an IO failure only the local results are kept.
					toBeSorted = new ITitledAddress[markerCount];
				}
				
				// Local results fill the front of the array, which the geocoder loop left free.
				System.arraycopy(searchResults, 0, toBeSorted, 0, searchResults.length);
				
				// Sorts only the filled part by distance to the reference set in
				// setManualPickedPosition, then keeps the nearest 20. Example: 8 local and 15
				// geocoded with 3 duplicates give 20 entries, all kept; 8 local and 20 new
				// geocoded give 28, of which the 20 nearest stay. The sort uses its own copy of
				// the reference, which a new position may replace meanwhile.
				FastMarkerDistanceComparator sortComp = new FastMarkerDistanceComparator();
				sortComp.setRefLocation(markerDistanceComp.getRefLocation());
				Arrays.sort(toBeSorted, 0, markerCount, sortComp);
				
				markerCount = Math.min(MAX_MAP_MARKER_COUNT, markerCount);
				
				if (searchId != currentSearchID) {
					return;
				}
				
				// A new array is assigned instead of filling the old one, so a reader that copied
				// the field keeps a complete array.
				IlsOverlay.this.searchResults = new ITitledAddress[markerCount];
				IlsOverlay.this.lastSuccessfulSearchString = searchString;
				
				System.arraycopy(toBeSorted, 0, IlsOverlay.this.searchResults, 0, markerCount);
				
				onSearchFinished();
			}
		}
	}
	
	/**
	 * The pick comes back through onActivityResult under ACTIVITY_ADDRESS_RESULT_ID.
	 */
	protected void onGoToListClicked() {
		Intent i = new Intent(mapScreen.getMapScreen().getApplicationContext(), AddressListScreen.class);
		
		mapScreen.getMapScreen().startActivityForResult(i, ACTIVITY_ADDRESS_RESULT_ID);
	}
	
	/**
	 * Converts the view's center pixel into a new coordinate; a 480 by 800 view uses the pixel
	 * 240, 400.
	 */
	protected Coord getCenterCoord() {
		Coord userCoord = new Coord();
		
		return mapView.pixels2Coord(mapView.getView().getWidth() / 2, mapView.getView().getHeight() / 2, userCoord);
	}
	
	/**
	 * Run at once from onResume and posted to the UI thread from ilsSessionChanged; it returns
	 * without doing anything once mapView is null.
	 */
	private Runnable contactDialogHider = new Runnable() {
		
		@Override
		public void run() {
			IMapView mapView = IlsOverlay.this.mapView;
			
			if (mapView == null) {
				return;
			}
			
			// Acts only while the contact progress dialog is up. Coordinate state FETCHED selects
			// the contact and zooms, FAILED replaces the dialog with the failure dialog, and other
			// states keep waiting.
			if (findContactPosDialogShowing) {
				IlsFetchUnit unit = IlsSessionController.getFetchUnit(IlsSessionController.LOCATION_TYPE_FROM_CONTACTS);
				
				if (unit.getCoordState() == IlsSessionController.FETCHED) {
					// The contact's fetched address becomes the session choice before the dialog
					// closes and the map zooms out to show all markers.
					IlsSessionController.setFromContact(unit.getAddress());

					mapScreen.getMapScreen().dismissDialog(DIALOG_ID_FINDING_CONTACT_COORD);
					
					mapScreen.zoomToShowEverything();
				} else if (unit.getCoordState() == IlsSessionController.FAILED) {
					mapScreen.getMapScreen().dismissDialog(DIALOG_ID_FINDING_CONTACT_COORD);
					mapScreen.getMapScreen().showDialog(DIALOG_ID_FINDING_CONTACT_FAILED);
				}
			}
		}
	};
	
	/**
	 * The first usable user location creates the manual marker there and moves the map to it.
	 * After the superclass update, the marker follows realPoint until the user picks a position by
	 * hand.
	 */
	@Override
	public void updateUserPosition(Coord pos, float precision) {

		if (manualPickedPositionMarker == null && isSet(IlsSessionController.getCurrentUserLocation())) {
			buildManualPositionMarker();
			Coord coord = IlsUtilities.location2coord(IlsSessionController.getCurrentUserLocation());
			
			manualPickedPositionMarker.setCoord(coord);
			
			IMapView mapViewCopy = mapView;
			
			if (mapViewCopy != null) {
				mapViewCopy.animateTo(coord);
			}
		}
		
		super.updateUserPosition(pos, precision);
		
		if (!manuallyPickedPosition) {
			setManualPickedPosition(realPoint, false);
		}
	}
	
	/**
	 * Treats null and any zero latitude or longitude as unset: latitude 0.0 with longitude 13.4
	 * counts as no location.
	 */
	private static boolean isSet(Location loc) {
		return loc != null && loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0;
	}

	/**
	 * Callback from the location string cache and from ilsSessionChanged. A result is dropped when
	 * there is no manual marker or no coordinate, or when the marker has moved since the lookup,
	 * which is checked with Coord.equals. Otherwise the address gets the chosen_position or
	 * your_position title and the map redraws.
	 */
	@Override
	public void handleLocationStringFound(Coord coord, IAddress address) {
		AqLog.i(this, "Geocoded Address: " + (address != null ? address.displayAddress() : "null"));
		
		if (manualPickedPositionMarker == null) {
			Log.e("Ils", "## ... but manualMarker is null!");
			return;
		}
					
		if (coord == null) {
			Log.e("Ils", "## ... but coord is null!");
			return;
		}
	
		if (!coord.equals(manualPickedPositionMarker.getCoord())) {
			Log.e("Ils", "## ... but position already changed!");
			return;
		}
		
		ITitledAddress tmp = new TitledAddressWrapper(manuallyPickedPosition ?
				mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("chosen_position")) : 
					mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("your_position")), address);
		
		manualPickedPositionMarker.setAddress(tmp);

		mapView.postInvalidate();
	}

	/**
	 * Session callback for one location type. It refreshes the connection row, keeps the picked
	 * marker in step with the start mode's unit, passes finished lookups for the manual position
	 * on, and refreshes the waiting dialog if it is showing.
	 */
	@Override
	public void ilsSessionChanged(byte locationType) {
		IMapView mapViewCopy = mapView;
		BasicMapScreen mapScreenCopy = mapScreen;
		
		if (mapViewCopy != null) {
			IlsFetchUnit unit = IlsSessionController.getFetchUnit(locationType);
			
			// A fetch has just ended or started: show whether the connection still holds.
			if (mapScreenCopy != null && mapScreenCopy.getMapScreen() != null) {
				mapScreenCopy.getMapScreen().runOnUiThread(connectionRowUpdater);
			}
			
			// Only updates for the start mode's own type count here, and none in current-location
			// or search mode.
			if (locationType == startMode && startMode != IlsSessionController.LOCATION_TYPE_CURRENT_LOCATION && startMode != IlsSessionController.LOCATION_TYPE_SEARCH_RESULT) {
				// The marker is created once, when the unit's coordinate first reaches FETCHED;
				// later updates only refresh its address.
				if (pickedLocationMarker == null && unit.getCoordState() == IlsSessionController.FETCHED) {
					IAddress tmp = unit.getAddress();
					
					// A missing, untitled or empty-titled address is wrapped with the unit's
					// location name as its title.
					if (tmp == null || !(tmp instanceof ITitledAddress) || ((ITitledAddress) tmp).getTitle() == null || ((ITitledAddress) tmp).getTitle().length() < 1) {
						tmp = new TitledAddressWrapper(unit.getLocationName(), tmp);
					}
	
					pickedLocationMarker = new BubbleAddressMarker(mapScreenCopy.getMapScreen(), (ITitledAddress)tmp, new Long(1000000L));
					pickedLocationMarker.setCoord(IlsUtilities.location2coord(unit.getLocation()));
					pickedLocationMarker.setChannelIndex(1);
					
					changeIndex(1, true);
					
					pickedLocationMarker.showBubble();
					setMapMarkersDirty();
					mapViewCopy.postInvalidate();
				}
	
				if (startMode == IlsSessionController.LOCATION_TYPE_FROM_CONTACTS) {
					Activity screen = mapScreenCopy.getMapScreen();
					
					if (screen != null) {
						screen.runOnUiThread(contactDialogHider);
					}
				}
				
				ITitledAddress locMarkAddress = pickedLocationMarker == null? null : pickedLocationMarker.getAddress();
				
				// When the unit has a location name, a changed address takes that name. A
				// TitledAddress is retitled in place; any other address is wrapped with the name
				// and phone number and stored back into the unit. The marker then takes the unit's
				// address.
				if (locMarkAddress == null || !locMarkAddress.equals(unit.getAddress())) {
					if (unit.getLocationName() != null && unit.getLocationName().length() > 0) {
						IAddress tmp = unit.getAddress();

						if (tmp instanceof TitledAddress) {
							((TitledAddress) tmp).setTitle(unit.getLocationName());
						} else {
							tmp = new TitledAddressWrapper(unit.getLocationName(), tmp);
							((TitledAddressWrapper) tmp).setPhoneNumber(unit.getPhoneNumber());
							unit.setAddress((ITitledAddress) tmp);
						}
					}
					
					if (pickedLocationMarker != null) {
						pickedLocationMarker.setAddress(unit.getAddress());
					}
					
					mapViewCopy.postInvalidate();
				}
			}
			
			// The current location and a spot found on the map describe the manual position. Once
			// both address and coordinate are in, the address is passed on, and
			// handleLocationStringFound drops it if the marker has moved.
			if ((locationType == IlsSessionController.LOCATION_TYPE_CURRENT_LOCATION || locationType == IlsSessionController.LOCATION_TYPE_FIND_ON_MAP) 
					&& unit.getAddressState() == IlsSessionController.FETCHED && unit.getCoordState() == IlsSessionController.FETCHED) {
				AqLog.i(this, "update for manually picked position");
				handleLocationStringFound(IlsUtilities.location2coord(unit.getLocation()), unit.getAddress());
			}
	
			// The unit passed here is the one for the type that changed.
			if (waitingForDataDialog != null && waitingForDataDialog.isShowing()) {
				updateWaitingDialog(unit);
			}
		}
	}

	/**
	 * Derives the waiting dialog's state from the unit's address and short-URL states. Both
	 * FETCHED means done: the listener is removed so later callbacks do not run this again, the
	 * dialog closes and the attach runs. Any FAILED state gives failure messages and the failure
	 * icon; otherwise the messages name what is still pending. Example: address FETCHED and URL
	 * pending shows only creating_short_url.
	 */
	private void updateWaitingDialog(IlsFetchUnit unit) {
		boolean complete;
		boolean hasError;
		String addrMsg;
		String urlMsg;
		
		byte addrState = unit.getAddressState();
		byte urlState = unit.getUrlState();
		
		complete = addrState == IlsSessionController.FETCHED && urlState == IlsSessionController.FETCHED;
		hasError = addrState == IlsSessionController.FAILED || urlState == IlsSessionController.FAILED;
		addrMsg = "";
		urlMsg = "";
		
		if (complete) {
			IlsSessionController.removeIlsSessionListener(this);
			
			BasicMapScreen mapScreenCopy = mapScreen;
			
			if (mapScreenCopy != null) {
				mapScreenCopy.getMapScreen().dismissDialog(DIALOG_ID_WAITING_FOR_DATA);
			}
			
			reportAnalyticsEvent();
			
			doAttachAndFinish();
		} else if (hasError) {
			if (addrState == IlsSessionController.FAILED) {
				addrMsg = mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("could_not_find_address_to_chosen_place"));
			}
			
			if (urlState == IlsSessionController.FAILED) {
				urlMsg = mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("could_not_create_short_url_for_chosen_place"));
			}
		} else {
			if (addrState != IlsSessionController.FETCHED) {
				addrMsg = mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("finding_address"));
			}
			
			if (urlState != IlsSessionController.FETCHED) {
				urlMsg = mapScreen.getMapScreen().getString(ResourceTranslator.getStringId("creating_short_url"));
			}
		}	

		if (waitingDialogUpdater == null) {
			waitingDialogUpdater = new WaitingDialogUpdater();
		}
		
		// Joins the two messages with a newline after the address message: A and B give A,
		// newline, B, while an empty address message leaves just B.
		waitingDialogUpdater.message = addrMsg + (addrMsg.length() > 0 ? "\n" : "") + urlMsg;
		// The failure icon replaces the spinner only when a state is FAILED; otherwise the current
		// indicator is kept.
		waitingDialogUpdater.icon = hasError ? waitingForDataFailedDrawable : null;
		
		// Posted to the UI thread, where it updates the dialog only if the dialog is still
		// showing.
		mapScreen.getMapScreen().runOnUiThread(waitingDialogUpdater);
	}
	
	@Override
	public void ilsSessionChanged() {
		//nothing
	}

	@Override
	public boolean showGotoMenu() {
		return false;
	}

	/**
	 * Posts the shared AttachAndFinish to the UI thread, so it can be called from session
	 * callbacks and dialog buttons alike.
	 */
	private void doAttachAndFinish() {
		// We are done here
		mapScreen.getMapScreen().runOnUiThread(attachAndFinishTask);
	}
	
	/**
	 * Each HideRow animation step redraws the map, so drawScale follows the changing height of the
	 * warning rows.
	 */
	@Override
	public void onAnimationStep(HideRow hideRow) {
		IMapView mapView = this.mapView;
		
		if (mapView != null) {
			mapView.postInvalidate();
		}
	}
	
	/**
	 * Text watcher that displays a clear button if content is given
	 */
	class SearchBarchTouchListener implements View.OnTouchListener, TextWatcher {
		private final EditText input;
		private final Drawable buttonDrawable;

		public SearchBarchTouchListener(EditText input, Drawable buttonDrawable) {
			this.input = input;
			this.buttonDrawable = buttonDrawable;
		}
		
		@Override	
		public boolean onTouch(View v, MotionEvent event) {
			// Clears the text when a press lands on the right compound drawable. With a width of
			// 300, right padding of 10 and a 24-pixel icon, any x above 266 counts. Only then is
			// the touch reported as handled.
			boolean handled = false;
			EditText editText = ((EditText) v);
			Drawable xButton = editText.getCompoundDrawables()[2];
			if (xButton != null && event.getAction() == MotionEvent.ACTION_DOWN
			        && event.getX() > editText.getMeasuredWidth() - editText.getPaddingRight() - xButton.getIntrinsicWidth()) {
			    editText.setText("");
			    handled = true;
			}

			return (handled);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// count is the number of characters just inserted, so a pure deletion removes the
			// clear icon and any insertion shows it. setCompoundDrawables uses the drawable's own
			// bounds, so buttonDrawable needs its bounds set beforehand.
			if(count == 0) {
				input.setCompoundDrawables(null, null, null, null);
			} else {
				input.setCompoundDrawables(null, null, buttonDrawable, null);			
			}
		}
	}
}
