/*
 * Lists recently used locations on the shared location-list base, following the same pattern as
 * IlsFavorites. The recents provider is queried in a background task, and the resulting cursor
 * backs a RecentsCursorAdapter that also gets this activity as its update listener. Unlike the
 * favorites screen, this screen does not re-query on resume. A tap reads the clicked row into an
 * IlsSavedLocation, stores it in the session controller and opens the map in history mode.
 */
package com.valtevo.me.client_modules.android.social_location.ils.recents;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;
import com.valtevo.me.client_modules.android.social_location.ils.IlsSessionController;
import com.valtevo.me.client_modules.android.social_location.ils.map2.IlsOverlayFactory;
import com.valtevo.me.client_modules.android.social_location.ils.content_provider.RecentsAPI;
import com.valtevo.me.client_modules.android.social_location.ils.favorites.ALocationContentProviderActivity;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocation;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocationUtils;
import com.valtevo.me.client_modules.android.tools.AqLog;

/**
 * 
 * This class is responsible for displaying the recent locations stored in the
 * recents content provider. Selecting a recent location opens it on the map.
 * 
 * 
 */
@SuppressWarnings("deprecation")
public class IlsRecents extends ALocationContentProviderActivity implements IRecentsUpdatedListener {

    /**
     * Despite its name, this holds the empty-list text view, not the list; recentListUpdated shows
     * or hides it.
     */
    private TextView recentsList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ResourceTranslator.getStringId("my_recents"));

        recentsList = (TextView) findViewById(ResourceTranslator.getWidgetId("no_results"));
        recentsList.setText(ResourceTranslator.getStringId("search_empty"));

        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(final Void... params) {
                return managedQuery(RecentsAPI.CONTENT_URI, null, null, null, null);
            }

            @Override
            protected void onPostExecute(final Cursor result) {
                super.onPostExecute(result);
                cursor = result;
                // The adapter and cursor are set here on the main thread, and the latest fix is
                // pushed again because the push from onResume found no adapter.
                locationsAdapter = new RecentsCursorAdapter(getApplicationContext(),
                        ResourceTranslator.getLayoutId("sl_ils_location_item"), cursor, false, IlsRecents.this);
                locationList.setAdapter(locationsAdapter);
                showLatestLocation();
            };
        };

        task.execute();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
            final long id) {

        // The adapter hands back the underlying cursor for the clicked row; this local hides the
        // inherited cursor field.
        Cursor cursor = (Cursor) locationsAdapter.getItem(position);

        // A cursor past its last row has no data to read, so the click is then ignored.
        if (!cursor.isAfterLast()) {

            IlsSavedLocation nuFav = IlsSavedLocationUtils.getSavedLocationFromCursor(cursor);
            IlsSessionController.setFromRecent(nuFav);

            Intent mapIntent = new Intent(getBaseContext(), MapScreen.class);
            mapIntent.putExtra(IlsOverlayFactory.EXTRA_KEY_ILS_OVERLAY, true);
            mapIntent.putExtra(IlsOverlayFactory.EXTRA_KEY_START_TYPE, IlsSessionController.LOCATION_TYPE_HISTORY);
            startActivity(mapIntent);
        }
    }

    @Override
    public void recentListUpdated(final int listSize) {

        boolean hasContent = true;

        // Sizes of zero or below show the empty text: 0 makes it VISIBLE, 2 makes it GONE.
        if (listSize <= 0) {
            hasContent = false;
        }

        recentsList.setVisibility(hasContent ? View.GONE : View.VISIBLE);
        AqLog.e(this, "Recents updated:  " + listSize);
    }

}
