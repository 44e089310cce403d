/*
 * Stores wallpaper cover entries and a queue of pending operation records in a local SQLite
 * database. The constructor opens the database through DatabaseHelper and runs createTable, so
 * both tables exist before any other method runs. Photo rows are keyed by a cover string and a
 * type, and savePhoto asks showPhoto first so the same pair is not stored twice. Log rows are
 * written with SEND_STATUS '0', read back in batches by showOperateLog and removed one at a time
 * by id with deleteOperateLog.
 */
package com.dalvonix.taylorswiftwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.taylorswiftwallpapers.data.DalvonixOperateLog;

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
	
	/**
	 * Both statements use IF NOT EXISTS, so running this on every construction leaves existing
	 * tables and rows as they are. A failure is only logged, and the second table is still
	 * attempted.
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql;
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";

		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		//operation status record
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
				+ "(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
	}
	
	/**
	 * Inserts one pending record with the current epoch time in milliseconds, stored as text.
	 * SEND_STATUS is the literal '0' that showOperateLog filters on. Returns false only when
	 * SQLite raises SQLException.
	 */
	public boolean saveOperationLog(String action, String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
			sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
			sql.append("?,");
			sql.append("?,");
			sql.append("?,");
			sql.append("'").append(0).append("'");
			sql.append(")");
			db.execSQL(sql.toString(), new Object[] { action, String.valueOf(System.currentTimeMillis()), url });
			
		} catch (SQLException e) {

			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Removes the log row whose _ID equals id, which is the value showOperateLog puts into each
	 * record. An id that matches no row still returns true.
	 */
	public boolean deleteOperateLog(String id) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * An existing row for the same type and cover makes this a no-op that still returns true. When
	 * cover fails StringUtil.isNotNull, showPhoto drops the cover filter, so any row of that type
	 * blocks the insert.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ArrayList<String> result = showPhoto(type, cover);
			if (result != null && result.size() >= 1) {

			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",'").append(type).append("')");
				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[] { cover });
			}
		} catch (SQLException e) {

			return false;
		}

		return true;
	}
	
	
	/*
	 * For Log
	 * */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		// Returns up to 30 pending records (SEND_STATUS '0'), oldest _ID first. The list is empty
		// when nothing is pending, and the method returns null when the query throws SQLException.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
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
		} 
		catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Lists covers of the given type, newest first. The type is quoted in the query, so it is
	 * compared as text. When cover fails StringUtil.isNotNull, every cover of the type is listed;
	 * otherwise only rows equal to cover are listed. Returns null on SQLException.
	 */
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		
		String[] args = null;
		if(StringUtil.isNotNull(cover)) {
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
			if (c != null) {
				c.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Deletes every photo row of the given type. The string must match the text savePhoto stored,
	 * for example "2" for type 2.
	 */
	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean deletePhotoByType(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Only rows that match both cover and type are removed.
	 */
	public boolean deletePhoto(String cover,String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
			
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
