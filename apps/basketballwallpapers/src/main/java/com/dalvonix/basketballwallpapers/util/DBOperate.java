/*
 * Keeps a local SQLite store of saved photo covers keyed by an integer type, plus a queue of
 * operation log entries waiting to be sent. The constructor builds the helper and creates both
 * tables, so every other method can assume they exist. saveOperationLog writes log entries with
 * status "0", showOperateLog reads them back in batches, and deleteOperateLog removes them one at
 * a time by _id. Photo rows are added through savePhoto, which first asks showPhoto whether the
 * same cover and type are already stored.
 */
package com.dalvonix.basketballwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.basketballwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction, and IF NOT EXISTS makes repeat runs harmless.
		createTable();
	}

	/**
	 * create table
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY," + "COVER  VARCHAR" + ", Type VARCHAR" + ");";
		try {
			// Errors are only logged and swallowed, so the constructor never fails because of
			// table creation.
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY," + "ACTION VARCHAR"
				+ ",TIMESTAMP VARCHAR" + ",URL VARCHAR" + ",SEND_STATUS VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean saveOperationLog(String action, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into ");
		sql.append("DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		boolean result = false;
		try {
			// String.valueOf turns a null action or url into the text "null" rather than SQL NULL.
			// TIMESTAMP is epoch milliseconds stored as text, and SEND_STATUS starts at "0", the
			// value showOperateLog selects.
			db.execSQL(sql.toString(), new Object[] { String.valueOf(action),
					String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0" });
			result = true;
		} catch (SQLException ex) {

		}
		return result;
	}

	/**
	 * Returns true whenever delete raises no SQLException, even when no row had that _id.
	 */
	public boolean deleteOperateLog(String id) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
			result = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		try {
			// For a cover that passes StringUtil.isNotNull, this matches that exact pair.
			// Otherwise it matches any row of the type, so an existing row of that type makes this
			// return true with no insert. A null result from a query error falls through to the
			// insert.
			ArrayList<String> photos = showPhoto(type, cover);
			if (photos != null && photos.size() >= 1) {
				result = true;
			}else{
				StringBuffer sql = new StringBuffer("insert into ");
				sql.append("DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type is stored as text, so 3 becomes "3", and that is the form the String-typed
				// delete methods must pass.
				db.execSQL(sql.toString(), new Object[] { String.valueOf(cover), String.valueOf(type) });
				result = true;
			}
		} catch (SQLException ex) {

		}
		return result;
	}

	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sql = new StringBuffer();
		sql.append("select * from DALVONIX_OPERATION_LOG where ");
		sql.append("SEND_STATUS = '").append(0).append("' ");
		// Returns the oldest entries first, at most 30 rows per call; SEND_STATUS itself is not
		// copied into the log objects.
		sql.append("order by _id limit 30");

		AWLog.i("query sql:" + sql.toString());
		ArrayList<DalvonixOperateLog> info = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql.toString(), null);
			if ((c != null) && (c.moveToFirst())) {
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					info.add(log);
				} while (c.moveToNext());
			}
			return info;
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		// Reached only after an SQLException; an empty table gives an empty list, not null.
		return null;
	}
	
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuffer sql = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sql.append("select * from DALVONIX_PHOTO where ");
		sql.append("Type = ? ");
		args.add(String.valueOf(type));
		if (StringUtil.isNotNull(cover)) {
			sql.append("and COVER = ? ");
			args.add(cover);
		}
		// Newest covers come first.
		sql.append("order by _id desc");
		AWLog.i("query sql:" + sql.toString());

		ArrayList<String> info = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
			if ((c != null) && (c.moveToFirst())) {
				do {
					info.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
			return info;
		} catch (SQLException ex) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Removes every photo row whose Type text equals type and returns true unless delete throws;
	 * deletePhotoByType runs the same statement.
	 */
	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public boolean deletePhotoByType(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Both values are compared as text, so type must be given in its stored string form.
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover, type });
			result = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
