/*
 * Stores photo entries and an operation log in one SQLite database opened through DatabaseHelper.
 * The constructor creates both tables, so later calls can assume they exist. Photo rows pair a
 * COVER url with a Type, and savePhoto calls showPhoto first so that the same url and type pair is
 * inserted at most once. Log rows are written by saveOperationLog with SEND_STATUS '0' and read
 * back in id order by showOperateLog. Each entry carries its _ID, which deleteOperateLog uses to
 * remove that row.
 */
package com.dalvonix.illusionpics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.illusionpics.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	public DatabaseHelper dbHelper;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// CREATE TABLE IF NOT EXISTS lets this run on every construction without error and leaves
		// an existing table as it is. Because _ID is an INTEGER PRIMARY KEY, SQLite assigns it
		// whenever an insert leaves it out.
		String sql =  "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO" + " (" + "_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, " + "Type VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		//operation log 
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG" +
				"(" +
				"_ID INTEGER PRIMARY KEY," +
				"ACTION VARCHAR," +
				"TIMESTAMP VARCHAR," +
				"URL VARCHAR," +
				"SEND_STATUS VARCHAR" +
				");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	/**
	 * save operation log
	 * @param action
	 * @param url
	 */
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,");
		// The timestamp and the status are written into the SQL as quoted text, while action and
		// url go in as bound arguments. Status '0' is the value showOperateLog selects as not yet
		// sent.
		sql.append("'").append(System.currentTimeMillis()).append("',");
		sql.append("?,");
		sql.append("'").append(0).append("'");
		sql.append(")");
		try {
			db.execSQL(sql.toString(), new Object[] { action, url });
		} catch (SQLException ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * del operate log
	 * 
	 * @param oid
	 * @return
	 */
	public boolean deleteOperateLog(String oid) {
		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// oid is the _ID string taken from a DalvonixOperateLog; a delete that matches no row
			// still returns true.
			database.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { oid });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean savePhoto(String url, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// showPhoto with this type and url acts as a duplicate check, and any match returns
			// true without inserting. If url fails StringUtil.isNotNull, the check matches any row
			// of that type. A null result from a query error does not block the insert.
			ArrayList<String> photos = showPhoto(type,url);
			if (photos != null && photos.size() >= 1) {
				return true;
			}
			StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (");
			sql.append("?");
			// type goes in as quoted text in the VARCHAR Type column, so the delete methods, which
			// bind type as a String, match these rows: savePhoto(u, 2) is removed by
			// deletePhoto(u, "2").
			sql.append(",'").append(type).append("')");
			AWLog.i("insert sql :" + sql.toString());
			db.execSQL(sql.toString(), new Object[] { url });
			return true;
		} catch (SQLException ex) {
			return false;
		}
	}
	/**
	 * show operate log not yet sent
	 * @return
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Returns at most 30 unsent entries, oldest _id first. An empty list means there are none;
		// null means the query threw SQLException.
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
			if (c != null) {
				if (c.moveToFirst()) {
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

	/**
	 * @param type
	 * @param url
	 * @return
	 */
	public ArrayList<String> showPhoto(int type,String url){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		// Rows are filtered by type, and by url only when one is given, with the newest _id first.
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		if(StringUtil.isNotNull(url)){
			sb.append("and COVER = ? ");
			args = new String[] { url };
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try{
		c = db.rawQuery(sb.toString(), args);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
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
	 * delete all type
	 * @param type
	 * @return
	 */
	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// Removes every photo row of the given type, the same delete as deletePhotoByType.
			database.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * delete by type
	 * @param type
	 * @return
	 */
	public boolean deletePhotoByType(String type){
		try {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		database.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * delete by url and type
	 * @param url
	 * @param type
	 * @return
	 */
	public boolean deletePhoto(String url,String type){
		try {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		database.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{url,type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
}
