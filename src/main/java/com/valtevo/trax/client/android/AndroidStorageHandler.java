/*
 * Stores and loads byte arrays by string key on Android, kept as one shared instance that init
 * creates and shutDown clears. Mode 1 uses app-private internal files, mode 2 uses files under
 * valtevo/ on external storage, and any other mode is "auto": a SQLite table of key/blob rows,
 * except on the GT-I9000 device code, where internal files are used. reset wipes all three
 * backends. The file backends sanitize keys; the SQL backend uses them unchanged.
 */
package com.valtevo.trax.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.valtevo.trax.client.IStorageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;

/**
 * Android Enabled Storage Handler. Stores in an SQLite database by default,
 * except for the galaxy S, where internal storage is used.
 * 
 * @see IStorageHandler
 */
public class AndroidStorageHandler extends SQLiteOpenHelper implements IStorageHandler {

	/**
	 * Compared against Build.DEVICE, the device code name, to pick internal storage for auto mode.
	 */
	private static final String DEVICE_SAMSUNG_GT_I9000 = "GT-I9000";
	/**
	 * Positions within a row from a query with a null projection, which returns the columns in
	 * table order: key first, then data.
	 */
	private static final int COLUMN_INDEX_KEY = 0;
	private static final int COLUMN_INDEX_DATA = 1;
	private static final String DATA_TABLE = "data_table";
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_BIN_DATA = "data";
	private static final String DB_NAME = "valtevo_me_DB";
	/**
	 * Relative to the external storage root; each file path is this prefix plus the sanitized key.
	 */
	public static final String SD_CARD_DIRECTORY = "valtevo/";
	private Context context;
	/**
	 * Set by the first init call and cleared by shutDown; instance() returns null outside that
	 * span.
	 */
	private static AndroidStorageHandler instance = null;

	/**
	 * Only the first call creates the instance; later calls return it and ignore their context.
	 * Version 2 is what triggers onUpgrade on databases made as version 1. The result of mkdir is
	 * not checked.
	 */
	public static AndroidStorageHandler init(Context context) {
		if (instance == null) {
			instance = new AndroidStorageHandler(context, DB_NAME, null, 2);
			File valtevoDirectory = new File(Environment.getExternalStorageDirectory(), SD_CARD_DIRECTORY);
			if (!valtevoDirectory.exists()) {
				valtevoDirectory.mkdir();
			}
		}
		return instance;
	}

	public static AndroidStorageHandler instance() {
		return instance;
	}

	/**
	 * Keeps the application context, since the static instance outlives any single caller.
	 */
	private AndroidStorageHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context.getApplicationContext(), name, factory, version);
		this.context= context.getApplicationContext();
	}
	
	/**
	 * After this, init must be called again before any storage call, as the static fields are
	 * null.
	 */
	public static void shutDown() {
		if (instance!= null) {
			instance.close();
			instance.context = null;
			instance = null;
		}
	}

	/**
	 * Mode 0 falls into the auto branch of read(String, byte).
	 */
	public byte[] read(String key) {
		return read(key, (byte) 0);
	}

	public boolean store(String key, byte[] value) {
		return store(key, value, (byte) 0);
	}

	/**
	 * Runs in this order; resetSQL does not catch SQLException, so such an exception stops the
	 * SD-card and internal resets.
	 */
	public void reset() {
		resetSQL();
		resetSdCard();
		resetInternalStorage();
	}

	/**
	 * Any mode other than 1 or 2 is auto; for example mode 5 reads internal files on the GT-I9000
	 * device and the SQL table elsewhere.
	 */
	public byte[] read(String key, byte mode) {
		byte[] result;
		switch (mode) {
			case 1: // internal
				result = readFromInternal(key);
				break;
			case 2: // sd card
				result = readFromSdCard(key);
				break;
			default: // auto
				result = isDeviceSamsungGalaxyS() ? readFromInternal(key) : readFromSQL(key);
				break;
		}
		return result;
	}

	/**
	 * null data removes the entry in every backend. An empty array leaves no SQL row, so a later
	 * auto read gives null, while the file backends write an empty file.
	 */
	public boolean store(String key, byte[] data, byte mode) {
		boolean result;
		// As in read: on that device auto stores in internal storage; modes 1 and 2 are kept.
		if (isDeviceSamsungGalaxyS() && mode != 1 && mode != 2) {
			result = storeToInternal(key, data);
		} else {
			switch (mode) {
				case 1: // internal
					result = storeToInternal(key, data);
					break;
				case 2: // sd card
					result = storeOnSdCard(key, data);
					break;
				default: // auto
					result = storeInSQL(key, data);
					break;
			}
		}

		return result;
	}

	private boolean isDeviceSamsungGalaxyS() {
		return Build.DEVICE.equals(DEVICE_SAMSUNG_GT_I9000);
	}

	public void onCreate(SQLiteDatabase db) {
		// No key constraint exists; storeInSQL keeps at most one row per key by deleting before
		// inserting.
		db.execSQL("CREATE TABLE " + DATA_TABLE + " (" + COLUMN_KEY + " TEXT, " + COLUMN_BIN_DATA + " BLOB" + ");");
	}

	/**
	 * Synchronized on the instance with storeInSQL and resetSQL. Zero rows or more than one row
	 * for the key both give null; the early return still closes the cursor in finally.
	 */
	private synchronized byte[] readFromSQL(String key) {
		byte[] result;
		Cursor cursor = null;
		try {
			SQLiteDatabase database = getWritableDatabase();
			cursor = database.query(DATA_TABLE, null, COLUMN_KEY + "=?", new String[] { key }, null, null, null);
			if (cursor.getCount() <= 0 || cursor.getCount() > 1) {
				return null;
			}
			cursor.moveToFirst();
			result = cursor.getBlob(COLUMN_INDEX_DATA);
			cursor.close();
		} catch (SQLException e) {
			System.err.println("[AndroidStorageHandler] SQLite error when reading " + key);
			e.printStackTrace();
			result = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The delete runs outside the transaction, so a failed insert leaves the key absent. null or
	 * empty data only deletes and still returns true.
	 */
	private synchronized boolean storeInSQL(String key, byte[] data) {
		boolean result;
		try {
			SQLiteDatabase database = getWritableDatabase();
			database.delete(DATA_TABLE, COLUMN_KEY + "=?", new String[] { key });
			if (data != null && data.length > 0) {
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put(COLUMN_KEY, key);
				values.put(COLUMN_BIN_DATA, data);
				database.insert(DATA_TABLE, COLUMN_KEY, values);
				database.setTransactionSuccessful();
				database.endTransaction();
			}
			result = true;
		} catch (SQLException e) {
			System.err.println("[AndroidStorageHandler] SQLite error when storing " + key);
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private synchronized void resetSQL() {
		SQLiteDatabase database = getWritableDatabase();
		database.delete(DATA_TABLE, null, null);
	}

	/**
	 * Upgrading from version 1 empties the table but keeps its schema; other version steps keep
	 * all rows.
	 */
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (oldVersion == 1 && newVersion > oldVersion) {
			database.delete(DATA_TABLE, null, null);
		}
	}

	/**
	 * For example key "a/b:c" reads external root + "valtevo/a_b_c". A missing file or any
	 * exception gives null.
	 */
	private byte[] readFromSdCard(String key) {
		byte[] result;
		try {
			File file = new File(Environment.getExternalStorageDirectory(), getFileNameToKey(key));
			if (!file.exists()) {
				Log.w("Ils", "[AndroidStorageHandler] file not found for key " + key);
				result = null;
			} else {
				FileInputStream fin = new FileInputStream(file);
				long size = fin.getChannel().size();
				result = new byte[(int) size];
				fin.read(result);
				fin.close();
				Log.w("Ils", "[AndroidStorageHandler] trying to read  " + key + " from " + key + " data: " + result);
			}
		} catch (Exception e) {
			Log.w("Ils", "[AndroidStorageHandler] Exception while reading from record SDCard. Will continue as if entry wasnt set.", e);
			result = null;
		}
		return result;
	}

	/**
	 * Returns false when external storage is not mounted or any exception is thrown. A null value
	 * deletes the file and returns true even if none existed.
	 */
	private boolean storeOnSdCard(String key, byte[] data) {
		boolean result = false;
		try {
			Log.w("Ils", "[AndroidStorageHandler] trying to store " + key + " in " + key + " data: " + data);
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File file = new File(Environment.getExternalStorageDirectory(), getFileNameToKey(key));
				if (data == null) {
					file.delete();
				} else {
					file.createNewFile();
					// false opens the file for overwriting rather than appending.
					FileOutputStream fout = new FileOutputStream(file, false);
					try {
						fout.write(data);
					} finally {
						fout.close();
					}
				}
				result = true;
			} else {
				Log.w("Ils", "[AndroidStorageHandler] can't store on SD-Card, not present/available. Key " + key);
			}
		} catch (Exception e) {
			Log.w("Ils", "[AndroidStorageHandler] Exception while storing data for key " + key + "to record store. Will continue as if entry wasnt set.", e);

		}
		return result;
	}

	private String getFileNameToKey(String key) {
		return SD_CARD_DIRECTORY + sanitizeKey(key);
	}

	/**
	 * Deletes only the direct entries of the directory; File.delete fails on subdirectories that
	 * are not empty. list() returns null on an I/O error, handled as an empty list.
	 */
	private void resetSdCard() {
		File dir = new File(Environment.getExternalStorageDirectory(), SD_CARD_DIRECTORY);
		if (dir.exists() && dir.isDirectory()) {
			String[] fileList = dir.list();
			if (fileList == null) {
				fileList = new String[0];
			}
			for (int i = fileList.length - 1; i >= 0; i--) {
				new File(dir, fileList[i]).delete();
			}
		} else {
			Log.w("Ils", "[AndroidStorageHandler] Couldn't reset SD-card: base directory missing or no directory");
		}
	}

	/**
	 * Sanitizes the key so that its better used as internal key or Filename.
	 * 
	 * @param key
	 * @return
	 */
	private static String sanitizeKey(String key) {
		// Six characters become '_', so different keys can share one name: "a/b" and "a:b" both
		// map to "a_b".
		key = key.replace('\\', '_').replace('/', '_').replace(':', '_').replace('{', '_').replace('}', '_').replace('$', '_');
		return key;
	}

	/**
	 * Reads a value from internal storage.
	 * 
	 * @param key
	 * @return a bytearray of stored data or null
	 */
	public byte[] readFromInternal(String key) {
		return readFromInternal(key, context);
	}

	/**
	 * Reads a value from internal storage.
	 * 
	 * @param key
	 * @param context
	 * @return a bytearray of stored data or null
	 */
	public static byte[] readFromInternal(String key, Context context) {
		// openFileInput rejects names with path separators, and sanitizing replaces '/' before
		// that call.
		key = sanitizeKey(key);
		byte[] result;
		try {
			try {
				FileInputStream fin = context.openFileInput(key);
				long size = fin.getChannel().size();
				result = new byte[(int) size];
				fin.read(result);
				fin.close();
			} catch (FileNotFoundException fnfe) {
				result = null;
			} catch (ClosedChannelException cce) {
				result = null;
			} catch (IOException ioe) {
				result = null;
			}
			Log.w("Ils", "[AndroidStorageHandler] trying to read  " + key + " from " + key + " data: " + result);
		} catch (Exception e) {
			Log.w("Ils", "[J2SEStorageHandler] Exception while reading from record store. Will continue as if entry wasnt set.", e);
			result = null;
		}
		return result;
	}
	
	/**
	 * Stores the given data using internal storage.
	 * 
	 * @param key
	 * @param data
	 * @param context
	 * @return
	 */
	public static boolean storeToInternal(String key, byte[] data, Context context) {
		boolean result = false;
		key= sanitizeKey(key);
		try {
			Log.w("Ils", "[AndroidStorageHandler] trying to store " + key + " in " + key + " data: " + data);
			if (data == null) {
				context.deleteFile(key);
			}  else {
				// MODE_PRIVATE replaces any existing file of that name.
				FileOutputStream fout = context.openFileOutput(key, Context.MODE_PRIVATE);
				try {
					fout.write(data);
				} finally {
					fout.close();
				}
			}
			result = true;
		} catch (Exception e) {
			Log.w("Ils", "Exception while storing data for key " + key + "to record store. Will continue as if entry wasnt set.", e);
		}
		return result;
	}
	
	/**
	 * Stores a value in internal storage.
	 * 
	 * @param key
	 * @param data
	 * @return true on successfull write
	 */
	public boolean storeToInternal(String key, byte[] data) {
		return storeToInternal(key, data, context);
	}

	/**
	 * Resets all files in internal storage.
	 */
	public void resetInternalStorage() {
		// fileList lists every file in the app's private files directory, so this also deletes
		// files not written through this class.
		String[] tmp = context.fileList();
		for (int i=0; i<tmp.length;i++) {
			context.deleteFile(tmp[i]);
		}
	}
}
