/*
 * Stores photo covers and user action logs in a local SQLite database opened through
 * DatabaseHelper. The constructor creates both tables if they are absent, so later methods can
 * assume they exist. Action logs are written with SEND_STATUS "0". showOperateLog returns up to 30
 * of those, lowest id first, and deleteOperateLog removes one by id. Photo rows pair a COVER
 * string with a Type held as text; savePhoto asks showPhoto first to skip duplicates, and the
 * delete methods match on those same columns. Failed statements are caught and reported as false
 * or null, or logged during table creation.
 */
package com.dalvonix.catwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.catwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

	public DatabaseHelper dbHelper;
	
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context,DATABASE_NAME, null,DATABASE_VERSION);
		// Tables are created as soon as the helper exists, so a new instance is ready for inserts
		// and queries.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// _ID is declared INTEGER PRIMARY KEY, which SQLite fills in itself; the inserts below
		// leave it out.
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO"
				+ " (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		// SEND_STATUS is text: saveOperationLog writes "0" and showOperateLog selects only that
		// value.
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
			+ "(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,"
			+ "URL VARCHAR,SEND_STATUS VARCHAR);";
		
		// This statement has its own try, so a failure creating DALVONIX_PHOTO does not stop this
		// table from being created.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
	}


	/**
	 * @category user action --- saveOperationLog
	 * @param String
	 * @return boolean
	 */
	public boolean saveOperationLog(final String action, final String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("insert into DALVONIX_OPERATION_LOG");

		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append("?");
		sql.append(")");
		boolean result = true;
		try {
			// The timestamp is stored as milliseconds in decimal text, and "0" marks the entry as
			// not yet sent.
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url, "0" });
		} catch (SQLException ex) {
			result = false;
		}
		return result;
	}
	/**
	 * @category user action --- delete record after send finish.
	 * @param String
	 * @return boolean
	 */
	public boolean deleteOperateLog(final String id){
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The count returned by delete is ignored, so an id that matches no row still yields
			// true.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
		}catch(SQLException ex){
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * @category add new record to db.
	 * @param String
	 * @return boolean
	 */
	public boolean savePhoto(final String cover,final int type){
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			//如果已存在就不再保存
			ArrayList<String> list = showPhoto(type,cover);
			// A null from showPhoto means the lookup failed; it is not treated as a duplicate, so
			// the insert still runs.
			if(list!= null&&list.size()>=1) return true;
			StringBuffer sql = new StringBuffer();
			sql.append("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (");
			sql.append("?");
			sql.append(",?)");
			AWLog.i("insert sql :"+sql.toString());
			// Type is stored as decimal text, e.g. 3 becomes "3", and the string-typed delete
			// methods must pass that same text to match.
			db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
			result  = true;
		} catch (SQLException ex) {
			result = false;
		}
		return result;
	}

	/**
	 * @category operate log --- showOperateLog
	 * @param
	 * @return ArrayList<DalvonixOperateLog>, or null on a database error
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase  db = dbHelper.getWritableDatabase();
		final StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		// With ascending _id and limit 30, this returns the 30 oldest unsent entries; the rest
		// wait for a later call.
		sb.append("SEND_STATUS = '"+0+"' ");
		sb.append("order by _id limit 30");
		
		AWLog.i("query sql:"+ sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(cursor.getString(cursor
							.getColumnIndex("ACTION")));
					log.setTimestamp(cursor.getString(cursor
							.getColumnIndex("TIMESTAMP")));
					log.setUrl(cursor.getString(cursor
							.getColumnIndex("URL")));
					// The id is kept as a string so it can go straight to deleteOperateLog.
					log.setId(cursor.getString(cursor.getColumnIndex("_ID")));
					data.add(log);
				} while (cursor.moveToNext());
			}
		} catch (SQLException ex) {
			// Null, unlike an empty list, tells the caller the query failed.
			data = null;
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return data;
	}
	/**
	 * @category photo core logic --- showPhoto
	 * @param
	 * @return ArrayList<String>, or null on a database error
	 */
	public ArrayList<String> showPhoto(final int type,final String url) {
		SQLiteDatabase  db = dbHelper.getReadableDatabase();

		final StringBuffer sb = new StringBuffer();
		final String[] args;
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		// Without a url the filter is Type alone, so every cover of that type comes back, newest
		// _id first.
		if(StringUtil.isNotNull(url)) {
			sb.append("and COVER = ? ");
			args = new String[] { String.valueOf(type), url };
		} else {
			args = new String[] { String.valueOf(type) };
		}
		sb.append("order by _id desc");
		
		AWLog.i("query sql:"+ sb.toString());
		ArrayList<String> data = new ArrayList<String>();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), args);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					data.add(cursor.getString(cursor.getColumnIndex("COVER")));
				} while (cursor.moveToNext());
			}
		} catch (SQLException ex) {
			// Null on error, which savePhoto then treats as no existing match.
			data = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return data;
	}

	/**
	 * Removes every photo row whose Type text equals the argument, e.g. "3" for rows saved with
	 * type 3.
	 */
	public boolean deleteAll(final String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
		} catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * @category photo dblogic --- deletePhotoByType
	 * @param
	 * @return boolean
	 */
	public boolean deletePhotoByType(final String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
		} catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * @category photo dblogic --- deletePhoto
	 * @param
	 * @return boolean
	 */
	public boolean deletePhoto(final String url,final String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Both columns must match, so the same cover saved under another type is kept.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { url,type });
		} catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}


}
