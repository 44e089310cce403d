/*
 * Stores photo records and an operation log in a local SQLite database reached through
 * DatabaseHelper. The constructor creates both tables, so every later call can assume they exist.
 * Photo rows are keyed in practice by cover and type: savePhoto first asks showPhoto whether a
 * match exists and inserts only when none does. Log rows go in with SEND_STATUS "0",
 * showOperateLog reads back the oldest 30 rows with that status, and deleteOperateLog removes one
 * by id. Database errors are caught and turned into a false or null result instead of being
 * thrown.
 */
package com.dalvonix.lomowallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.lomowallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	/**
	 * Built once in the constructor; each method asks it for a database handle on every call
	 * instead of keeping one open.
	 */
	public DatabaseHelper dbHelper;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {

		dbHelper = new DatabaseHelper(context, DATABASE_NAME,
				null, DATABASE_VERSION);
		
		// Runs on every construction, so both tables exist before any other method touches them.
		createTable();
	}
	
	public void createTable() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO"
				+ " (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, "
				+ "Type VARCHAR);";

		// Each CREATE has its own try, so a failure on the photo table still lets the log table be
		// created.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
			+"(_ID INTEGER PRIMARY KEY,"
			+"ACTION VARCHAR,"
			+"TIMESTAMP VARCHAR,"
			+"URL VARCHAR,"
			+"SEND_STATUS VARCHAR);";
		
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
	}
	
	/**
	 * Returns false only when execSQL throws; TIMESTAMP holds epoch milliseconds as a decimal
	 * string, and SEND_STATUS "0" is the value showOperateLog selects on.
	 */
	public boolean saveOperationLog(String action, String url) {
		boolean isSave = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		
		try{
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url, "0" });
		} catch (SQLException ex) {
			isSave = false;
		}
		
		return isSave;
	}
	
	/**
	 * The id is compared as a bound string; the result is true whether or not a row matched, and
	 * false only on SQLException.
	 */
	public boolean deleteOperateLog(String id) {
		boolean flag = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?" , new String[] {id});
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * A cover already stored for this type is not inserted again, and the call still returns true.
	 * If cover is null or empty, showPhoto matches any cover of the type, so one existing row of
	 * that type is enough to skip the insert.
	 */
	public boolean savePhoto(String cover, int type) {

		boolean isSave = true;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			ArrayList<String> data = showPhoto(type, cover);

			if (data != null && data.size() >= 1) {

				isSave = true;

			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type is stored as its string form, for example 3 becomes "3", and deletePhoto
				// must pass that same string to match it.
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				isSave = true;

			}

		} catch (SQLException ex) {
			isSave = false;
		}

		return isSave;
	}
	
	/**
	 * Returns null on SQLException, otherwise a list of 0 to 30 entries, oldest _id first; the id
	 * is read back as a string for deleteOperateLog.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ").append("DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id limit 30");
		
		AWLog.i("query sql:"+sb.toString());
		
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), null);
			// On an empty result moveToFirst is false, so the method returns an empty list rather
			// than null.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					DalvonixOperateLog adl = new DalvonixOperateLog();
					
					adl.setAction(cursor.getString(cursor.getColumnIndex("ACTION")));
					adl.setTimestamp(cursor.getString(cursor.getColumnIndex("TIMESTAMP")));
					adl.setUrl(cursor.getString(cursor.getColumnIndex("URL")));
					adl.setId(cursor.getString(cursor.getColumnIndex("_ID")));
					
					data.add(adl);
				} while (cursor.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * The numeric type is written into the SQL as a quoted literal, while cover is bound as an
	 * argument only when it is present; without it every cover of the type is returned, newest _id
	 * first.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		String[] args = null;
		sb.append("select * from ").append("DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}
		sb.append("order by _id desc");
		
		AWLog.i("query sql:"+sb.toString());
		
		ArrayList<String> data = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), args);
			if (cursor != null && cursor.moveToFirst()) {
				do {

					data.add(cursor.getString(cursor
							.getColumnIndex("COVER")));

				} while (cursor.moveToNext());
			}

		} catch (SQLException ex) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * Removes every photo row whose stored Type string equals type; the count removed is ignored,
	 * so true only means no exception was thrown.
	 */
	public boolean deleteAll(String type) {
		boolean flag = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	public boolean deletePhotoByType(String type) {
		boolean flag = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Both values must match for a row to be removed; for example, cover "a.jpg" with type "3"
	 * leaves rows of "a.jpg" under other types in place.
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean flag = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();


			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

}
