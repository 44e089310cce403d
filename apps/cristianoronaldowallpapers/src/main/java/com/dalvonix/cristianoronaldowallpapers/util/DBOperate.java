/*
 * Stores app data in a local SQLite database through DatabaseHelper: a table of photo cover
 * strings grouped by a type, and a log of actions with URLs. The constructor opens the database
 * and creates both tables, so the other methods can assume they exist. savePhoto calls showPhoto
 * first so the same cover is not inserted twice for one type. Log rows are written with a send
 * status of "0", and showOperateLog reads back only rows with that status. Every method that
 * catches SQLException reports it by returning false or null instead of throwing.
 */
package com.dalvonix.cristianoronaldowallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.cristianoronaldowallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;
	
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context,DATABASE_NAME,null,DATABASE_VERSION);
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db =dbHelper.getWritableDatabase();
		// _ID INTEGER PRIMARY KEY aliases SQLite's rowid, so inserts that omit it get the next id
		// automatically; Type holds the int type as text.
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		// SEND_STATUS is text; saveOperationLog writes "0" and showOperateLog selects only rows
		// with that value.
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	 }

	/**
	 * 保存操作日志
	 */
	public boolean saveOperationLog(String action,String url){
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		try {
			// Values are bound through the ? placeholders; the timestamp is stored as epoch
			// milliseconds in decimal text.
			db.execSQL(sql.toString(), new Object[] { action, String.valueOf(System.currentTimeMillis()), url, "0" });
			return true;
		} catch (SQLException e) {
			return false;		
		}
	}
	
	/**
	 * 删除日志
	 * @param id log row id
	 */
	public boolean deleteOperateLog(String id){
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// SQLite column names ignore case, so _id matches the _ID column; deleting an id that
			// does not exist still returns true.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Inserts the cover unless it is already stored for the type.
	 */
	public boolean savePhoto(String cover,int type){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// If the lookup hits SQLException it returns null, and the insert below still runs.
			ArrayList<String> result = showPhoto(type,cover);
			if(result!=null&&result.size()>=1){
				return true;
			}
			StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (?,?)");
			AWLog.i("insert sql :"+sql.toString());
			// The type is stored as its decimal string so it compares equal to the quoted literal
			// that showPhoto builds.
			db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
			return true;
		} catch (SQLException e) {
			return false;		
		}
	}
	
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '"+0+"' ");
		// Ascending _id returns the oldest matching entries first, at most 30 per call.
		sb.append("order by _id limit 30");
		AWLog.i("query sql:"+sb.toString());
		
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
			if(c != null&& c.moveToFirst()){
				do{
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				}while(c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// Returning null rather than an empty list tells callers that the query failed, not
			// that nothing was found.
			data =null;
		} finally {
			if (c != null) {
				c.close();
			}
		}	
		return data;
	}
	
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		// The type is an int, so concatenating it only ever adds digits and a minus sign; cover
		// goes through a bound argument instead.
		sb.append("Type = '"+type+"' ");
		String[] args = null;
		// When cover passes StringUtil.isNotNull the match narrows to that cover; otherwise every
		// cover of the type is returned, highest _id first.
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
			if(c != null&& c.moveToFirst()){
				do{
					data.add(c.getString(c.getColumnIndex("COVER")));
				}while(c.moveToNext());
			}
		} catch (SQLException ex) {
			data =null;
		} finally {
			if (c != null) {
				c.close();
			}
		}	
		return data;
	}

	
	/**
	 * The type is compared as text, so pass the decimal string that savePhoto stored, e.g. "3";
	 * deletePhotoByType runs the same delete.
	 */
	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean deletePhotoByType(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean deletePhoto(String cover,String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Removes only rows that match both the cover and the type.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type});
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
}
