/*
 * Keeps a local SQLite store of photo covers grouped by a numeric type, plus a log of actions with
 * URLs and a send status. The constructor opens the database through DatabaseHelper and creates
 * both tables, so each instance is ready for the other methods. savePhoto checks for an existing
 * row through showPhoto before it inserts. showOperateLog reads rows that saveOperationLog wrote
 * with status "0", and deleteOperateLog removes one by the id it returned. Failures are caught and
 * reported as false or null instead of being thrown.
 */
package com.dalvonix.quoteswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.quoteswallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * @ClassName: DBOperate
 * @Description:操作数据库
 */

public class DBOperate {

	public DatabaseHelper dbHelper;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes repeats harmless, so existing rows
		// survive.
		createTable();
	}

	public void createTable() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Type is a text column, so the integer from savePhoto is stored and matched as its
		// decimal string, e.g. 2 becomes "2".
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean saveOperationLog(String action, String url) {
		boolean result = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer(
				"insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		try {
			// TIMESTAMP holds the insert time in epoch milliseconds as a string; SEND_STATUS
			// starts at "0", the only value showOperateLog selects.
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url, "0" });
		} catch (SQLException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * SQLite column names are case-insensitive, so _id matches the _ID column. Returns true even
	 * when no row had this id, since the delete count is not checked.
	 */
	public boolean deleteOperateLog(String id){
		boolean result = true;
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean savePhoto(String cover, int type) {
		boolean result = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql;
		try {
			// A row with the same type and cover returns true without inserting, so each pair is
			// stored once. A null from showPhoto, meaning the query failed, falls through to the
			// insert.
			ArrayList<String> backgrounds = showPhoto(type, cover);
			if(backgrounds!=null&&backgrounds.size()>=1){
				return result;
			}
			sql = new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (?,?)");
			AWLog.i("insert sql :" + sql.toString());
			db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
		} catch (SQLException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns at most 30 rows whose status is still "0", oldest first by _id. The list is empty
	 * when none match and null when the query throws; the cursor is closed in finally after the
	 * list is built.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		Cursor c = null;
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		try {
			c = db.rawQuery(sb.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c
							.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				} while (c.moveToNext());

			}
			return data;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns the COVER values of one type, newest first. When StringUtil.isNotNull accepts cover,
	 * only that exact cover is kept: type 2 and "a.jpg" query Type = '2' and COVER = ? with
	 * "a.jpg" bound. Empty list on no match, null on SQLException.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		String[] args = null;
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());
		Cursor c = null;
		ArrayList<String> data = new ArrayList<String>();
		try {
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {

					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());

			}
			return data;
		} catch (SQLException e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}

	}

	/**
	 * type is compared with the stored text, so pass the decimal string of the number given to
	 * savePhoto.
	 */
	public boolean deleteAll(String type) {
		boolean result = true;
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean deletePhotoByType(String type) {
		boolean result = true;
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Both values must match; type is the text form, e.g. "2".
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean result = true;
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

}
