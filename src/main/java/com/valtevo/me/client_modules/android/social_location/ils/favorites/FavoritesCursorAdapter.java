/*
 * Lists saved favorite places, each row showing a title, a description, the distance from the
 * latest known location, an image and a rating. A cursor given to setCursor is read on a
 * background task, which hands over growing snapshot lists and then the full list. Each list
 * replaces the adapter's list, is sorted and redrawn, and its size is reported to the listener.
 * onLocationChanged keeps a private copy of the newest fix and re-sorts. From the first fix on,
 * rows run nearest first, because the comparator and getView both measure from that shared
 * location.
 */
package com.valtevo.me.client_modules.android.social_location.ils.favorites;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.social_location.ils.IlsModuleManager;
import com.valtevo.me.client_modules.android.social_location.ils.IlsUtilities;
import com.valtevo.me.client_modules.android.social_location.ils.images.CropImageModifier;
import com.valtevo.me.client_modules.android.social_location.ils.images.PictureLoader;
import com.valtevo.me.client_modules.android.social_location.ils.util.Favorite;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocationUtils;
import com.valtevo.me.client_modules.android.social_location.ils.util.StarBitmapRenderer;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.trax.shared.coordref.WGS84;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesCursorAdapter extends BaseAdapter implements ILocationAdapter {

    /**
     * Replaced as a whole by each loader list; only sortFavorites reorders it in place.
     */
    private List<Favorite> favorites = new ArrayList<Favorite>();
    /**
     * Null until the first fix; after that the same object is updated in place, which lets it
     * serve as a lock.
     */
    private Location currentLocation;

    private LayoutInflater inflater;
    private int textViewResourceId;

    /**
     * Loads images through the module's shared picture cache.
     */
    protected final PictureLoader pictureLoader;
    protected final CropImageModifier cropper;

    private IFavoritesUpdatedListener listener;

    private int imageWidth;
    private int imageHeight;

    private StarBitmapRenderer starBitmapRenderer;

    public FavoritesCursorAdapter(Context context, int textViewId, Cursor c, IFavoritesUpdatedListener favListUpdatedListener) {
        this.listener = favListUpdatedListener;
        this.textViewResourceId = textViewId;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.pictureLoader = new PictureLoader(IlsModuleManager.INSTANCE.getPictureCache(), null);

        // Row image size, cut to whole pixels, which the cropper uses to size favorite images.
        imageWidth = (int) ResourceTranslator.getDimension(context, "location_item_image_width");
        imageHeight = (int) ResourceTranslator.getDimension(context, "location_item_image_height");

        this.cropper = new CropImageModifier(imageWidth, imageHeight, true);

        this.starBitmapRenderer = new StarBitmapRenderer(context);

        // The list stays empty, with a count of 0, until the loader delivers its first list.
        setCursor(c);
    }

    /**
     * Each non-null cursor starts a new loader; a null cursor keeps the current rows.
     */
    public synchronized void setCursor(Cursor c) {
        if (c != null) {
            new FavoriteLoader().execute(c);
        }
    }

    /**
     * Runs on the UI thread, since AsyncTask delivers progress and results there, which
     * notifyDataSetChanged needs.
     */
    protected void setFavorites(List<Favorite> nuFavorites) {
        this.favorites = nuFavorites;
        sortFavorites();
        notifyListeners();
    }

    private void notifyListeners() {
        if (listener != null) {
            // A null list is reported as 0 favorites.
            listener.favListUpdated(favorites == null ? 0 : favorites.size());
        }
    }

    /**
     * Distance order needs a fix, so rows keep cursor order while currentLocation is null.
     */
    private synchronized void sortFavorites() {
        if (currentLocation != null) {
            synchronized (favorites) {
                Collections.sort(favorites, favoritesComparator);
            }
        }
        // Runs even without a sort, so a new list is drawn in cursor order.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Object getItem(int position) {
        return favorites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a new location re-sorts the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Favorite favorite = favorites.get(position);
        if (favorite == null)
            return null;

        View row = convertView;

        // A recycled row is reused; a new one is inflated without attaching it, because the list
        // view adds it itself.
        if (row == null) {
            row = inflater.inflate(textViewResourceId, parent, false);
        }

        ((TextView) row.findViewById(ResourceTranslator.getWidgetId("title")))
                .setText(favorite.getTitle());
        ((TextView) row.findViewById(ResourceTranslator.getWidgetId("snippet")))
                .setText(favorite.getDescription());

        TextView tv = (TextView) row.findViewById(ResourceTranslator.getWidgetId("distance"));

        if (currentLocation != null) {
            // Computed on every draw from the current fix to the favorite's coordinate.
            double distance = WGS84.getInstance().getDistance(
                    IlsUtilities.location2coord(currentLocation),
                    favorite.getCoord());
            tv.setText(IlsUtilities.buildDistanceText(currentLocation, (float)distance));
        } else {
            // Clears text left over from a recycled row.
            tv.setText("");
        }

        String imgUrl = favorite.getImageUrl();
        ImageView image = (ImageView) row.findViewById(ResourceTranslator.getWidgetId("image"));
        // A recycled row may still show another favorite's image, so a favorite without one clears it.
        if (imgUrl != null && imgUrl.length() > 0) {
            pictureLoader.loadImage(imgUrl, image, cropper);
        } else {
            image.setImageDrawable(null);
        }

        String starsUrl = favorite.getStarsUrl();
        ImageView starsImg = (ImageView) row.findViewById(ResourceTranslator.getWidgetId("rating"));
        // A rating image URL wins; otherwise the stars are drawn locally from the numeric rating.
        if (starsUrl != null && starsUrl.length() > 0)
            pictureLoader.loadImage(starsUrl, starsImg);
        else {
            Bitmap starBitmap = starBitmapRenderer.getRatingStarsBitmap(favorite.getRating());
            starsImg.setImageBitmap(starBitmap);
        }

        return row;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Later fixes are copied into the existing object under its lock. A fix that
        // Utilities.hasLocationChanged does not count as a change returns early and skips the
        // re-sort.
        if (currentLocation != null) {
            synchronized (currentLocation) {
            	if (!Utilities.hasLocationChanged(currentLocation, location)) return;
            	AqLog.d(this, "Updated location: " + location);
                currentLocation.set(location);
            }
        } else {
        	AqLog.d(this, "First location: " + location);
            // Copies the fix so that later changes the caller makes to its object do not move this
            // one.
            currentLocation = new Location(location);
        }

        sortFavorites();
    }

    /**
     * Builds Favorite objects off the UI thread and passes list snapshots back to setFavorites.
     */
    private class FavoriteLoader extends AsyncTask<Cursor, List<Favorite>, List<Favorite>> {

        @SuppressWarnings("unchecked")
        @Override
        protected List<Favorite> doInBackground(Cursor... params) {

            Cursor c = params[0];
            List<Favorite> nuFavorites = new ArrayList<Favorite>();
            // A null or closed cursor yields an empty list, which still replaces the rows and
            // reports 0.
            if (c != null && !c.isClosed()) {

                int count = 0;
                // On an empty cursor isAfterLast is already true, so the loop never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    // Checked before a row is added, so for 45 rows snapshots of 20 and 40 go out,
                    // then the final 45.
                    if(count > 0 && count % 20 == 0) {
                        // Sends a copy, since the UI sorts and reads what it gets while this list
                        // keeps growing.
                        this.publishProgress(new ArrayList<Favorite>(nuFavorites));
                    }

                    nuFavorites.add(IlsSavedLocationUtils.getFavoriteFromCursor(c));

                    count++;
                    c.moveToNext();
                }
            }

            return nuFavorites;
        }

        @Override
        protected void onProgressUpdate(List<Favorite>... progress) {
            setFavorites(progress[0]);
        }

        @Override
        protected void onPostExecute(List<Favorite> result) {
            setFavorites(result);
        }
    }

    /**
     * Called only from sortFavorites after currentLocation is set. It orders nulls first, then by
     * ascending distance from that fix.
     */
    private Comparator<? super Favorite> favoritesComparator = new Comparator<Favorite>() {

        @Override
        public int compare(Favorite f1, Favorite f2) {

            if (f2 == null && f1 == null)
                return 0;
            if (f1 == null)
                return -1;
            if (f2 == null)
                return 1;

            double dist1 = WGS84.getInstance().getDistance(
                    IlsUtilities.location2coord(currentLocation), f1.getCoord());
            double dist2 = WGS84.getInstance().getDistance(
                    IlsUtilities.location2coord(currentLocation), f2.getCoord());

            // For example, 1200 against 800 metres gives 1, so the nearer favorite sorts first.
            return (dist1 == dist2) ? 0 : dist1 > dist2 ? 1 : -1;
        }
    };
}
