package com.valtevo.me.client_modules.android.social_location.ils.recents;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.social_location.ils.IlsModuleManager;
import com.valtevo.me.client_modules.android.social_location.ils.IlsUtilities;
import com.valtevo.me.client_modules.android.social_location.ils.favorites.ILocationAdapter;
import com.valtevo.me.client_modules.android.social_location.ils.images.CropImageModifier;
import com.valtevo.me.client_modules.android.social_location.ils.images.PictureLoader;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocation;
import com.valtevo.me.client_modules.android.social_location.ils.util.IlsSavedLocationUtils;
import com.valtevo.me.client_modules.android.social_location.ils.util.TextUtils;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.coordref.WGS84;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a {@link ResourceCursorAdapter} showing a list of recently searched and/or
 * linked locations (which one depends on the {@link Cursor} given to the constructor).
 * <p>
 * This adapter does not update location on its own, so the provider activity must make sure
 * that this adapter (or rather {@link #onLocationChanged(Location)}) is notified about
 * changing locations.
 */
public class RecentsCursorAdapter extends ResourceCursorAdapter implements ILocationAdapter {
	
	/** Map keeping all locations in one place for easier processing. */
	private Map<Integer, IlsSavedLocation> favorites = new HashMap<Integer, IlsSavedLocation>();

	/** Tool to have images be loaded to the UI. */
	protected final PictureLoader pictureLoader;
	
	/**
	 * Target image size in pixels, read from dimension resources and handed to the cropper.
	 */
	private int imageWidth;
	private int imageHeight;
	
	/** Tool that crops images shown */
	protected final CropImageModifier cropper;
	
	/** Current location, saved to rate display of distances between here and saved positions. */
	private Location currentLocation;
	
	/**
	 * May be null, in which case notifyListeners does nothing.
	 */
	private IRecentsUpdatedListener listener;
	
	/**
	 * Constructor for this adapter.
	 * @param context context used to access application resources.
	 * @param layout view results will be based on.
	 * @param c cursor returned by the content provider managing the DB with all recents.
	 * @param autoRequery if cursor will autorequery data again when data is added to the DB.
	 * @param listener listener receiving notifications when the data set of this adapter changed.
	 */
	public RecentsCursorAdapter(Context context, int layout, Cursor c, boolean autoRequery, IRecentsUpdatedListener listener) {
		super(context, layout, c, autoRequery);
		
		this.listener = listener;
		
		pictureLoader = new PictureLoader(IlsModuleManager.INSTANCE.getPictureCache(), null);
		
		imageWidth = (int) ResourceTranslator.getDimension(context, "location_item_image_width");
		imageHeight = (int) ResourceTranslator.getDimension(context, "location_item_image_height");
		cropper = new CropImageModifier(imageWidth, imageHeight, true);
		
		// Every notifyDataSetChanged, including the one from onLocationChanged, reaches the
		// listener with the current count. Only onChanged is forwarded, not onInvalidated. A
		// re-queried cursor may hold other rows at each position, so the row cache is emptied.
		registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				favorites.clear();
				notifyListeners();
			}
		});
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Rows are cached by cursor position, so a position's location is built from the cursor
		// once and reused on later binds.
		IlsSavedLocation favorite = getSavedLocation(cursor, cursor.getPosition());
		if (favorite == null) {
            AqLog.d(this, "Could not get information from cursor");
        } else {
        	
        	TextView title = (TextView) view.findViewById(ResourceTranslator.getWidgetId("title"));
        	if (!TextUtils.isEmpty(favorite.getTitle())) {
        		title.setText(favorite.getTitle());
        		title.setVisibility(View.VISIBLE);
        	} else {
        		title.setVisibility(View.GONE);
        	}
        	
        	TextView snippet = (TextView) view.findViewById(ResourceTranslator.getWidgetId("snippet"));
        	// The address takes priority over the description. The snippet is hidden when neither
        	// is set.
        	if (favorite.getAddress() != null) {
        		snippet.setText(Utilities.buildAddressString(favorite.getAddress()));
        		snippet.setVisibility(View.VISIBLE);
        	} else if (favorite.getDescription() != null) {
        		snippet.setText(favorite.getDescription());
        		snippet.setVisibility(View.VISIBLE);
        	} else {
        		snippet.setVisibility(View.GONE);
        	}
        	
        	// Without a known location the text is cleared, because a recycled row view may still
        	// show another row's distance.
        	TextView distanceView = (TextView) view.findViewById(ResourceTranslator.getWidgetId("distance"));
        	if (currentLocation != null) {
        		double distance = WGS84.getInstance().getDistance(
    					IlsUtilities.location2coord(currentLocation), favorite.getCoord());
        		distanceView.setText(IlsUtilities.buildDistanceText(currentLocation, (float) distance));
        	} else {
        		distanceView.setText("");
        	}
        	
	        String imageUrl = favorite.getImageUrl();
	        // Only non-empty URLs are loaded. Otherwise the image is cleared, because a recycled row
	        // view may still show another row's image.
	        ImageView imageView = (ImageView) view.findViewById(ResourceTranslator.getWidgetId("image"));
	        if (imageUrl != null && imageUrl.length() > 0) {
	            pictureLoader.loadImage(imageUrl, imageView, cropper);
	        } else {
	            imageView.setImageDrawable(null);
	        }
        }
	}

	/**
	 * Returns the location at position <code>position</code>, caching it by that position. If it is
	 * not cached yet, it is built from the entry <code>cursor</code> currently points to.
	 * 
	 * @param cursor cursor to get the data for the location with.
	 * @param position position used as key to cache the locations saved here.
	 * @return corresponding location, or <code>null</code> if the data here is somehow invalid.
	 */
	private IlsSavedLocation getSavedLocation(Cursor cursor, int position) {
        // A null result is not cached, so a row that fails is rebuilt again on its next bind.
        IlsSavedLocation ilsSavedLocation = favorites.get(position);
        if (ilsSavedLocation == null) {
            ilsSavedLocation = IlsSavedLocationUtils.getSavedLocationFromCursor(cursor);
            if (ilsSavedLocation == null) {
                AqLog.w(this, "Could not create Favorite!");
                return null;
            }
            favorites.put(position, ilsSavedLocation);
        }
        return ilsSavedLocation;
    }
	
	/**
	 * A later fix is copied into the held object under its lock. If hasLocationChanged reports no
	 * change, it returns without a redraw. The first fix is copied into a new Location, so later
	 * changes to the caller's object do not leak in.
	 */
	@Override
    public void onLocationChanged(Location location) {
        if (currentLocation != null) {
        	synchronized (currentLocation) {
        		if (com.valtevo.me.client_modules.android.tools.Utilities.hasLocationChanged(currentLocation, location)) {
        			AqLog.d(this, "Updated location: " + location);
                    currentLocation.set(location);
        		} else {
        			return;
        		}
        	}
        } else {
        	AqLog.d(this, "First location: " + location);
            currentLocation = new Location(location);
        }
        // Redraws rows so distances follow the new location. Through the observer, this also
        // notifies the listener.
        notifyDataSetChanged();
    }
	
	private void notifyListeners() {
		if (this.listener != null) {
			// getCount is the cursor's row count, or zero when there is no cursor.
			this.listener.recentListUpdated(this.getCount());
		}
	}

}
