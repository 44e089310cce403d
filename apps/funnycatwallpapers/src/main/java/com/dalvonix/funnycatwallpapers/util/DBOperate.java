/*
 * Stores photo covers grouped by a type number and a queue of operation log entries in a SQLite
 * database opened through DatabaseHelper. The constructor opens the database and runs createTable,
 * so the other methods can expect both tables to exist. savePhoto calls showPhoto first and
 * inserts only when no matching row is found. Log rows are written with SEND_STATUS "0",
 * showOperateLog reads those rows back, and deleteOperateLog removes a row by its id. Errors come
 * back as false or null, not as exceptions.
 */
package com.dalvonix.funnycatwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.funnycatwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	/**
	 * File name and schema version passed to DatabaseHelper when the database is opened.
	 */
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes the repeat calls no-ops once the tables
		// are there.
		createTable();
	}

	public void createTable() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (");

		sql.append("_ID INTEGER PRIMARY KEY,");
		sql.append("COVER  VARCHAR,");
		sql.append("Type VARCHAR");

		sql.append(");");

		// Each CREATE runs in its own try, so if the photo table fails the log table is still
		// attempted.
		try {
			db.execSQL(sql.toString());
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		// create log table
		sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(");

		sql.append("_ID INTEGER PRIMARY KEY,");
		sql.append("ACTION VARCHAR,");
		sql.append("TIMESTAMP VARCHAR,");
		sql.append("URL VARCHAR,");
		sql.append("SEND_STATUS VARCHAR");

		sql.append(");");

		try {

			db.execSQL(sql.toString());
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

	}

	public boolean saveOperationLog(String action, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();

		sql.append("insert into DALVONIX_OPERATION_LOG");

		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)");
		sql.append(" values (");

		sql.append("?,?,?,?");

		sql.append(")");
		try {

			// The timestamp is epoch milliseconds stored as text, and "0" marks the entry as
			// unsent, which is the value showOperateLog filters on.
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url, "0" });
		} catch (SQLException ex) {
			return false;
		}
		return true;

	}

	public boolean deleteOperateLog(String id) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The id is matched against the _ID column (SQLite column names ignore case); true is
			// returned even when no row matched, because the delete count is not checked.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean savePhoto(String cover, int type) {
		// 判断是否有重复数据，没有则存
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// When StringUtil.isNotNull rejects cover, showPhoto matches every row of the type, so
			// the insert is skipped whenever that type already has a row.
			ArrayList<String> result = showPhoto(type, cover);
			if (result != null && result.size() >= 1) {
				// True here means the cover is already stored; nothing is inserted twice.
				return true;
			} else {
				StringBuffer sql = new StringBuffer();

				sql.append("insert into DALVONIX_PHOTO");

				sql.append("(COVER,Type)");
				sql.append(" values (");

				sql.append("?");
				// The int type is written as a quoted literal (type 3 becomes '3'), so it is
				// stored as text and matches the string arguments used by the delete methods.
				sql.append(",'").append(type).append("'");

				sql.append(")");

				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[] { cover });
				return true;
			}
		} catch (SQLException ex) {
			return false;
		}
	}

	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		// Selects only unsent entries, oldest _id first, at most 30 per call; an empty list means
		// nothing is pending and null means the query failed.
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id").append(" limit 30");
		AWLog.i("query sql:" + sb.toString());
		Cursor c = null;
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		try {
			c = db.rawQuery(sb.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		// Type is compared as quoted text, matching how savePhoto writes it.
		sb.append("Type = '").append(type).append("' ");

		// Stays null when no placeholder is added, so the argument count always equals the number
		// of '?' in the query.
		String[] args = null;
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}

		// Newest covers come first; the cursor is closed in finally on both success and failure.
		sb.append("order by _id").append(" desc");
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

		} catch (SQLException ex) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The type string must match the stored text, e.g. "3" for rows saved with type 3.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean deletePhotoByType(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean deletePhoto(String cover, String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// A row is removed only when both cover and type match.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

}
