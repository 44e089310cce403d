/*
 * Wraps SQLiteOpenHelper with empty create and upgrade callbacks, so opening the database makes or
 * versions the file but never adds or alters a table.
 */
package com.dalvonix.taylorswiftwallpapers.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database; DBOperate.createTable creates the tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * A raised version number runs this empty hook, after which the helper records the new version
	 * with every table left unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
