/*
 * Stores saved photo entries and a queue of pending operation logs in one SQLite database opened
 * through DatabaseHelper. The constructor creates both tables if absent, and every other method
 * relies on them existing. savePhoto checks showPhoto before inserting, so it adds a cover and
 * type pair at most once. Log rows enter with SEND_STATUS "0", showOperateLog reads them oldest
 * first in batches of 30, and deleteOperateLog removes one by its _ID. SQL errors are caught and
 * become false or null results.
 */
package com.dalvonix.creativewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.creativewallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Holds saved photos in DALVONIX_PHOTO and a queue of operation logs in DALVONIX_OPERATION_LOG.
 */
public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes later runs leave existing tables and
		// rows untouched.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO "
				+ "(_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		// Each statement has its own try, so a failure creating the photo table still lets the log
		// table be created.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
				+ "(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		boolean success = false;
		try {
			// The timestamp is epoch milliseconds as text, and "0" is the status showOperateLog
			// filters on, so the new row appears in the next batch read.
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url,
					"0" });//not send yet
			success = true;
		} catch (SQLException e) {
		}
		return success;
	}
	
	/**
	 * Returns false only when an SQLException is caught, so deleting an id that is not present
	 * still returns true.
	 */
	public boolean deleteOperateLog(String id) {
		boolean b = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?",
					new String[] { id });
		} catch (SQLException e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}
	
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean success = false;
		try {
			ArrayList<String> result = null;;
			// If this cover already exists for this type, nothing is inserted and the call still
			// reports success. If the lookup fails it returns null, and the insert goes ahead.
			result = showPhoto(type, cover);
			if(result!=null&&result.size()>=1){
				success = true;
			}else{
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :"+sql.toString());
				// Type is written as decimal text, so 3 becomes "3". The quoted comparison in
				// showPhoto and the string arguments of the delete methods match against that
				// text.
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				success = true;
			}
		} catch (SQLException e) {
		}
		return success;
	}

	/**
	 * Returns up to 30 queued logs, an empty list when none are queued, or null on an SQL error.
	 * Nothing here changes SEND_STATUS, so a repeat call returns the same rows until they are
	 * deleted by id.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '")
			.append(0).append("' ");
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
					// The _ID is kept so the entry can later be passed to deleteOperateLog.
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
		sb.append("Type = '")
			.append(type).append("' ");
		String[] args = null;
		// Without a cover that StringUtil.isNotNull accepts, there is no COVER filter and every
		// cover of this type is returned, newest first.
		if(StringUtil.isNotNull(cover)){
			sb.append("and "
					+ "COVER = ? ");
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
		} catch (SQLException e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type) {
		boolean b = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
		} catch (SQLException e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}
	
	public boolean deletePhotoByType(String type) {
		boolean b = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
		} catch (SQLException e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}

	/**
	 * Both conditions must match, so the same cover saved under another type is kept.
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean b = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
		} catch (SQLException e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}
}
