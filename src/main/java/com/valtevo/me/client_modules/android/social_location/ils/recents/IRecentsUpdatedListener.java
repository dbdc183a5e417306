package com.valtevo.me.client_modules.android.social_location.ils.recents;

/**
 * Interface that must be implemented by listeners of {@link RecentsCursorAdapter}.
 * The adapter will only update the data shown by the providing app, but not alter the UI, so it
 * is the responibility of the given activity to alter the UI (e.g. hide error message or show
 * list) when the underlying data changed (e.g. when data was added).
 */
public interface IRecentsUpdatedListener {
	
	/**
	 * Called when the data underlying the adapter has been updated, which e.g. added some
	 * data. Note that the given number pretty much only indicates how much items are still
	 * shown in the list if the list isn't quering some arbitrary number of them from the DB.
	 * So it pretty much signals only if there are items available or not.
	 * 
	 * The UI should be updated to reflect the data changes.
	 * 
	 * @param itemCount number of items displayed by this listener (albeit not necessarily items
	 * 					added to the underlying DB).
	 */
	public void recentListUpdated(int itemCount);

}
