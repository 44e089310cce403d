package com.dalvonix.foodwallpapers.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates its two tables, photos (favorites and history, told
 * apart by Type) and the operation log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, Type VARCHAR);");
		db.execSQL("CREATE TABLE DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,"
				+ "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
