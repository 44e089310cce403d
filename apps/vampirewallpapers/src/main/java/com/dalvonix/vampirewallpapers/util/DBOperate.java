/*
 * Stores wallpaper cover entries and pending operation-log entries in a local SQLite database with
 * two tables. The constructor opens the database through DatabaseHelper and at once runs
 * createTable, so both tables exist before any other method is called. savePhoto looks the cover
 * up with showPhoto first and inserts only when no matching row is found. Log rows are written
 * with SEND_STATUS "0", read back by showOperateLog in batches of at most 30 and removed one at a
 * time by _ID with deleteOperateLog. The data methods catch SQLException and report it as a false
 * or null return rather than throwing.
 */
package com.dalvonix.vampirewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.vampirewallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	
	public DatabaseHelper dbHelper;

	public DBOperate(Context context){
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,DATABASE_VERSION);
		createTable();
	}
	
	
	/**
	 * Runs on every construction without harm because both statements use CREATE TABLE IF NOT
	 * EXISTS; a failure in the first is only logged and does not stop the second.
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		//photo table
		StringBuffer sql = new StringBuffer(128);
		sql.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (");
		sql.append("_ID INTEGER PRIMARY KEY,");
		sql.append("COVER  VARCHAR, ");
		// Type is a text column, so savePhoto stores the int type as a string and showPhoto
		// compares it as a quoted literal; type 3 is stored and matched as '3'.
		sql.append("Type VARCHAR);");
		try {
			db.execSQL(sql.toString());
		} catch (android.database.SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		//operation log table
		 sql = new StringBuffer(128);
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("DALVONIX_OPERATION_LOG(");
		sql.append("_ID INTEGER PRIMARY KEY,");
		sql.append("ACTION VARCHAR,");
		sql.append("TIMESTAMP VARCHAR,");
		sql.append("URL VARCHAR,");
		sql.append("SEND_STATUS VARCHAR");
		sql.append(");");

		try {
			db.execSQL(sql.toString());
		} catch (android.database.SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	
	
	public boolean saveOperationLog(String action , String url) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean flag = false;

		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");

		try {
			// The timestamp is the current time in milliseconds as text, and SEND_STATUS starts at
			// "0", the value showOperateLog selects on; false comes back only when the insert
			// throws SQLException.
			db.execSQL(sql.toString(), new Object[] { action, String.valueOf(System.currentTimeMillis()), url, "0" });
			flag = true;
		} catch (SQLException ex) {
		}
		return flag;
	}
	
	public boolean deleteOperateLog(String id) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// id is matched against the _ID that showOperateLog copies into each log's id; a value
			// matching no row deletes nothing and still returns true.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
			flag = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return flag;
	}
	
	public boolean savePhoto(String cover ,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean flag = false;
		try {
			// A match counts as success without a second row, so repeated saves of the same cover
			// and type leave one row; if the lookup fails and returns null, the code goes on to
			// insert.
			ArrayList<String> photos = showPhoto(type, cover);
			if (photos != null && photos.size() >= 1) {//exist
				//ignore
				flag = true;
			}else {//not exist
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" +  sql.toString());
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				flag = true;
			}
		} catch (SQLException ex) {
		}
		return flag;
	}
	
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		// Only unsent rows are read, lowest _ID first, at most 30 per call; SEND_STATUS itself is
		// not copied into the returned objects.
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
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// A query error gives null rather than an empty list, so callers must check for both.
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}
	
	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		// Without a cover that StringUtil.isNotNull accepts, the query returns every cover of the
		// type, newest _ID first; with one it narrows to exact matches, which is how savePhoto
		// detects an existing row.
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
		} catch (SQLException ex) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	/**
	 * Removes every photo row whose Type text equals type, so the caller passes the string form,
	 * such as "3" for rows saved by savePhoto(cover, 3).
	 */
	public boolean deleteAll(String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			flag = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return flag;
	}
	
	public boolean deletePhotoByType(String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			flag = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Deletes only rows matching both cover and type; type must be the same string form used when
	 * the row was inserted.
	 */
	public boolean deletePhoto(String cover,String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
			flag = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return flag;
	}
}
