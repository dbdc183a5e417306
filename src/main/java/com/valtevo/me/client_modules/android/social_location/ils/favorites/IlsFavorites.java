/*
 * Shows the saved favorites as a list built on the shared location-list base. onCreate queries the
 * favorites provider in a background task and, once the cursor arrives, installs a
 * FavoritesCursorAdapter and pushes the latest position into it. Each later resume swaps in a
 * fresh query. favListUpdated, the listener handed to the adapter, toggles the empty-list text. A
 * tap stores the chosen Favorite in the session controller and opens the map in favorites mode.
 */
package com.valtevo.me.client_modules.android.social_location.ils.favorites;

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
import com.valtevo.me.client_modules.android.social_location.ils.main_screen.IlsMain;
import com.valtevo.me.client_modules.android.social_location.ils.util.Favorite;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.motorola.contextual.location.ils.IlsAPI;

/**
 * 
 * This class is responsible for displaying the Favorite locations stored in the
 * favorites content provider. Selecting a favorite opens it on the map.
 * 
 * 
 */
public class IlsFavorites extends ALocationContentProviderActivity implements IFavoritesUpdatedListener {
    // Shown while the favorites list is empty
    private TextView favoriteListEmpty;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(ResourceTranslator.getStringId("my_favs"));

        favoriteListEmpty = (TextView) findViewById(ResourceTranslator.getWidgetId("no_results"));
        favoriteListEmpty.setText(ResourceTranslator.getStringId("search_empty"));

        AqLog.e(this, "Favorites ContentProvider " + IlsAPI.FavoritesProviderAPI.CONTENT_URI);

        // The query runs off the main thread and onPostExecute runs on it, so the fields and list
        // adapter are set there; until then locationsAdapter is null.
        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(final Void... params) {
                return managedQuery(IlsAPI.FavoritesProviderAPI.CONTENT_URI, null, null, null, null);
            }

            @Override
            protected void onPostExecute(final Cursor result) {
                super.onPostExecute(result);
                cursor = result;
                locationsAdapter = new FavoritesCursorAdapter(getApplicationContext(),
                        ResourceTranslator.getLayoutId("sl_ils_favorite_item"), cursor, IlsFavorites.this);
                locationList.setAdapter(locationsAdapter);
                // The push made by the base onResume usually found no adapter, so the latest fix
                // is pushed again now.
                showLatestLocation();
            };
        };

        task.execute();
    }

    @Override
    protected void onResume() {
        // On the first resume the adapter does not exist yet, so updateCursor does nothing; later
        // resumes re-query. It is skipped when IlsMain is done, because the base onResume has
        // already called finish().
        super.onResume();
        if (!IlsMain.isDone()) {
            updateCursor();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {

        // The cast relies on the favorites adapter returning a Favorite for each row.
        Favorite fav = (Favorite) locationsAdapter.getItem(position);
        IlsSessionController.setFromFavorite(fav);

        Intent mapIntent = new Intent(getBaseContext(), MapScreen.class);
        mapIntent.putExtra(IlsOverlayFactory.EXTRA_KEY_ILS_OVERLAY, true);
        // The start type tells the map which list the selection came from; IlsRecents sends
        // LOCATION_TYPE_HISTORY here.
        mapIntent.putExtra(IlsOverlayFactory.EXTRA_KEY_START_TYPE, IlsSessionController.LOCATION_TYPE_FAVORITES);
        startActivity(mapIntent);
    }

    /**
     * Updates the favorites list and the corresponding list adapter.
     */
    @SuppressWarnings("deprecation")
    private void updateCursor() {

        // The instanceof check also skips the update while locationsAdapter is still null. The new
        // cursor replaces the inherited one, which is released, so only one stays open.
        if (locationsAdapter instanceof FavoritesCursorAdapter) {
            Cursor old = cursor;
            cursor = managedQuery(IlsAPI.FavoritesProviderAPI.CONTENT_URI, null, null, null, null);
            // The old cursor leaves the activity's managed set before it is closed, so the
            // activity does not deactivate or requery it again later.
            stopManagingCursor(old);
            old.close();
            ((FavoritesCursorAdapter) locationsAdapter).setCursor(cursor);
        }
    }

    @Override
    public void favListUpdated(final int listSize) {

        boolean hasContent = false;

        // Example: a size of 0 shows the empty-list text and 4 hides it; negative sizes also count
        // as empty.
        if (listSize > 0) {
            hasContent = true;
        }

        favoriteListEmpty.setVisibility(hasContent ? View.GONE : View.VISIBLE);
        AqLog.e(this, "Favorites updated:  " + listSize);
    }
};
