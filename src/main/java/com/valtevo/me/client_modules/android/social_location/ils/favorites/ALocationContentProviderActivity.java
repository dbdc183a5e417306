/*
 * Shared base for list screens that show stored locations from a content provider and keep each
 * row updated with the current position. onCreate builds the list and routes item clicks to the
 * subclass; the subclass later fills the protected cursor and locationsAdapter fields once its
 * query returns. Between onResume and onPause the activity listens to the module's location
 * provider and forwards each fix to the adapter on the main thread, and onDestroy closes the
 * cursor.
 */
package com.valtevo.me.client_modules.android.social_location.ils.favorites;

import android.app.Activity;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valtevo.me.client_modules.android.BasicLayout;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants;
import com.valtevo.me.client_modules.android.social_location.ils.IlsModuleManager;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.main_screen.IlsMain;

/**
 * 
 * A common superclass of the classes that show location lists read from a
 * content provider, such as the lists of favorites/recents.
 * 
 * 
 */
@SuppressWarnings("deprecation")
public abstract class ALocationContentProviderActivity extends Activity implements AdapterView.OnItemClickListener,
        LocationListener {
    /**
     * The list of the locations.
     */
    protected ListView locationList;
    /**
     * The adapter of the list of the locations.
     */
    protected ILocationAdapter locationsAdapter;
    /**
     * The Cursor that provides the access to the content provider information.
     */
    protected Cursor cursor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceTranslator.initExplicitly(this);
        BasicLayout.applyLayout(this);
        setContentView(ResourceTranslator.getLayoutId("sl_list"));
        locationList = (ListView) findViewById(ResourceTranslator.getWidgetId("ils_favorite_list"));
        // API levels below 11 have no action bar, so the list gets a fixed background, and the
        // cache color hint is set to the same color so rows keep that color while scrolling. From
        // 11 up, the home icon acts as Up, which onOptionsItemSelected handles.
        if (Build.VERSION.SDK_INT < 11) {
            locationList.setBackgroundColor(IlsConstants.Colors.LIST_ELEMENT_BG_COLOR);
            locationList.setCacheColorHint(IlsConstants.Colors.LIST_ELEMENT_BG_COLOR);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        locationList.setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // Home is the Up button enabled in onCreate; it only closes this screen, and other
            // items fall through to the default handling.
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    protected void onResume() {
        // Both registrations happen before the isDone check, so they also happen when the screen
        // is about to finish; onPause undoes them in reverse order.
        IlsModuleManager.INSTANCE.getLocationProvider().addLocationListener(this);
        IlsSessionController.startListeningForPositions(this);

        // When IlsMain reports done, the screen closes itself on resume; super.onResume is still
        // called on both paths, as Android requires.
        if (IlsMain.isDone()) {
            super.onResume();
            finish();
        } else {
            // On the first resume the adapter is usually still null, so this push does nothing;
            // the subclass repeats it after creating the adapter.
            showLatestLocation();

            super.onResume();
        }
    }

    /**
     * Pushes the last known fix at once, so the list shows it without waiting for the next
     * update. Subclasses call it again once their adapter exists.
     */
    protected void showLatestLocation() {
        Location latestLocation = IlsModuleManager.INSTANCE.getLocationProvider().getLatestLocation();

        if (latestLocation != null) {
            onLocationChanged(latestLocation);
        }
    }

    @Override
    protected void onPause() {
        IlsSessionController.stopListeningForPositions();
        IlsModuleManager.INSTANCE.getLocationProvider().removeLocationListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The cursor is still null if the activity is destroyed before the subclass's query has
        // returned.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Fixes may arrive on any thread, but the adapter drives views, so calls from other
        // threads are posted with runOnUiThread. The null check is repeated inside the Runnable
        // because the adapter is read only when it runs.
        if (getMainLooper() == Looper.myLooper()) {
            if (locationsAdapter != null) {
                locationsAdapter.onLocationChanged(location);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (locationsAdapter != null) {
                        locationsAdapter.onLocationChanged(location);
                    }
                }
            });
        }
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }
};
