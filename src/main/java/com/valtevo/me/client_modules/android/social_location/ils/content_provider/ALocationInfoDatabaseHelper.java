/*
 * SQLiteOpenHelper base that builds one table of saved locations, named by the subclass. The table
 * has an autoincrement _id plus text, position, sync and timestamp columns.
 */
package com.valtevo.me.client_modules.android.social_location.ils.content_provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the table of saved locations that a provider serves.
 */
public abstract class ALocationInfoDatabaseHelper extends SQLiteOpenHelper {

	private final String tableName;

	protected ALocationInfoDatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory,
			int version, String tableName) {
		super(context, dbName, factory, version);
		this.tableName = tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// tableName is joined into the SQL unquoted, so it must be a plain identifier.
		db.execSQL("CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT,"
				+ " content TEXT, lat REAL, lon REAL, url TEXT, address TEXT, phone_number TEXT, trax_id TEXT,"
				+ " SYNC INTEGER, created INTEGER, modified INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and recreates it empty, so stored locations are lost rather
		// than migrated.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}
}
