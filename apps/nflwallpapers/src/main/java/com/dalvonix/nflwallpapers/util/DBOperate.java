/*
 * Stores wallpaper cover entries and pending operation-log rows in a local SQLite database opened
 * through DatabaseHelper. Construction creates both tables if they are absent, so the other
 * methods can assume they exist. savePhoto queries through showPhoto before inserting, so each
 * cover and type pair is stored once. Log rows are written with SEND_STATUS 0, and showOperateLog
 * reads them back in batches of 30 that deleteOperateLog removes by _id.
 */
package com.dalvonix.nflwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.nflwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "DALVONIX_DB" + ".db";

	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; the IF NOT EXISTS clauses leave existing tables and their
		// rows untouched on later runs.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS " + "DALVONIX_PHOTO"
				+ " (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

		sql = "CREATE TABLE IF NOT EXISTS "
				+ "DALVONIX_OPERATION_LOG"
				+ "(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";

		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * Inserts a pending row with TIMESTAMP set to the current time in milliseconds as text and
	 * SEND_STATUS "0", the value showOperateLog filters on. String.valueOf stores a null action or
	 * url as the text "null". Returns false only when the insert raises SQLException.
	 */
	public boolean saveOperationLog(String action, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into "
				+ "DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		 
		boolean result = false;
		try {
			db.execSQL(sql.toString(), new Object[] { String.valueOf(action),
					String.valueOf(System.currentTimeMillis()),
					String.valueOf(url), String.valueOf(0) });
			result = true;
		} catch (SQLException ex) {

		}
		return result;
	}
	

	/**
	 * Returns true even when no row had this _id, since only an SQLException makes it false.
	 */
	public boolean deleteOperateLog(String id) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?",
					new String[] { id });
			result = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		return result;
	}	
	
	/**
	 * Returns true without inserting when showPhoto already finds the cover under this type. When
	 * StringUtil.isNotNull rejects the cover, that lookup matches by type alone, so any existing
	 * row of the type counts as found.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		try {
			
			ArrayList<String> array = showPhoto(type,cover);			
			if(array != null && array.size()>=1){
				return true;
			}
			
			StringBuffer sql = new StringBuffer("insert into " + "DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (");
			sql.append("?").append(",?")
					.append(")");
			AWLog.i("insert sql :"+sql.toString());
			db.execSQL(sql.toString(), new Object[] { String.valueOf(cover),
					String.valueOf(type) });
			result = true;
		} catch (SQLException ex) {
		}
		return result;
	}
    
	/**
	 * Returns up to 30 rows still at SEND_STATUS 0, lowest _id first, with each _id kept as a
	 * string for deleteOperateLog. An empty list means nothing is pending; null means the query
	 * raised SQLException.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from " + "DALVONIX_OPERATION_LOG" + " where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id limit 30");		
		AWLog.i("query sql:"+sb.toString());
		
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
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
			if (c != null)
				c.close();
		}

		return data;
	}
	
	/**
	 * Returns COVER values for the type, newest _id first. The type is written into the SQL as a
	 * quoted literal, while the cover is bound as an argument. Returns null on SQLException and an
	 * empty list when nothing matches.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from " + "DALVONIX_PHOTO" + " where ");
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		// also match the cover when one is given
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}
		sb.append("order by _id desc");		
		AWLog.i("query sql:"+sb.toString());
		
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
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
			if (c != null)
				c.close();
		}

		return data;
	}


	/**
	 * Compares Type as text, matching savePhoto, which stores the type through String.valueOf.
	 */
	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
			result = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		return result;
	}
	/**
	 * Performs the same delete as deleteAll.
	 */
	public boolean deletePhotoByType(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
			result = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Removes only rows that match both the cover and the type.
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			result = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		return result;
	}
	
}
