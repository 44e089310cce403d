/*
 * Keeps a small SQLite store: DALVONIX_PHOTO holds covers grouped by a Type string, and
 * DALVONIX_OPERATION_LOG holds timestamped actions. The constructor opens the helper and creates
 * both tables, so every other method can assume they exist. savePhoto asks showPhoto first and
 * inserts only when no row with that cover and type is found.
 */
package com.dalvonix.lilwaynewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// IF NOT EXISTS lets this run on every construction without touching existing rows.
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (android.database.SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
				+ "(_ID INTEGER PRIMARY KEY,"
				+ "ACTION VARCHAR,"
				+ "TIMESTAMP VARCHAR,"
				+ "URL VARCHAR," 
				+ "SEND_STATUS VARCHAR);";
		// Each statement has its own try, so a failure on the first table still lets the second be
		// created.
		try {
			db.execSQL(sql);
		} catch (android.database.SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean saveOperationLog(String action, String url) {
		boolean flag = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");

		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");

		try {
			// SEND_STATUS "0" marks the row as unsent. The timestamp is stored as epoch milliseconds
			// in text.
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url, "0" });

		} catch (android.database.SQLException ex) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Also returns true when the pair already exists and nothing is inserted; it returns false
	 * only on SQLException.
	 */
	public boolean savePhoto(String cover, int type) {
		boolean flag = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			ArrayList<String> result = showPhoto(type, cover);

			// A null result from a failed query counts as no match, so the insert is still tried.
			if (result != null && result.size() >= 1) {

			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(),
						new Object[] { cover, String.valueOf(type) });
			}

		} catch (android.database.SQLException ex) {
			flag = false;
		}

		return flag;
	}

	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		String[] selectionArgs = null;
		sb.append("select * from DALVONIX_PHOTO where ");
		// The type is written into the SQL as a quoted string, matching the String.valueOf(type)
		// that savePhoto stores; type 2 with cover c gives where Type = '2' and COVER = ? order by
		// _id desc.
		sb.append("Type = '").append(type).append("' ");
		// Without a cover filter, every cover of the type is listed.
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			selectionArgs = new String[] { cover };
		}
		// Newest rows come first.
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());

		Cursor c = null;
		ArrayList<String> data = new ArrayList<String>();

		try {
			c = db.rawQuery(sb.toString(), selectionArgs);
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (android.database.SQLException ex) {

			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type) {

		boolean isSucceed;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Type is compared as a string, so callers pass the same text that savePhoto stored,
			// such as "4".
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			isSucceed = true;
		} catch (SQLException e) {
			e.printStackTrace();
			isSucceed = false;
		}
		return isSucceed;
	}

	public boolean deletePhoto(String cover, String type) {

		boolean isSucceed;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			isSucceed = true;
		} catch (SQLException e) {
			e.printStackTrace();
			isSucceed = false;
		}
		return isSucceed;
	}

}
