/*
 * Keeps a local SQLite store of photo covers grouped by a numeric type, plus a queue of user
 * actions waiting to be sent. The constructor creates both tables, so every other method can
 * assume they exist. Actions are written with SEND_STATUS "0", read back in batches of up to 30 by
 * showOperateLog, and removed one at a time by _ID with deleteOperateLog. Photos are checked
 * against showPhoto before insert, and are removed by cover and type or by type alone.
 */
package com.dalvonix.ladygagawallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.ladygagawallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	
  private static final String DATABASE_NAME = "DALVONIX_DB.db";
  private static final int DATABASE_VERSION = 1;

  public DatabaseHelper dbHelper;

  public DBOperate(Context context) {
    // Tables are created right away so no query runs before they exist; IF NOT EXISTS makes this
    // harmless on every construction.
    this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    createTable();
  }
  
  public void createTable(){
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
	  String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO " +
	  		"(_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
	  // Each statement has its own try, so a failure on the photo table still lets the log table
	  // be created; errors are only logged.
	  try {
		db.execSQL(sql);
	  } catch (SQLException ex) {
		  AWLog.i("create table or open db err" +ex.getMessage());
	  }
	  sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG" +
		"(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
	  try {
		db.execSQL(sql);
	  } catch (SQLException ex) {
		  AWLog.i("create table or open db err" +ex.getMessage());
	  }
  }
  
  /**
   * Stores the current time in milliseconds as text and SEND_STATUS "0", the value showOperateLog
   * selects on. Returns false only if execSQL throws.
   */
  public boolean saveOperationLog(String action,String url){
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
	  StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
	  sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
	  sql.append("?,?,?,?");
	  sql.append(")");
	  
	  boolean isok = false;
	  try {
		db.execSQL(sql.toString(), new Object[] { String.valueOf(action),
				String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0" });
		isok = true;
	  } catch (SQLException e) {
	  }
	  return isok;
  }
  
  /**
   * id is the _ID string carried by a DalvonixOperateLog; returns true even when no row matched,
   * and false only on SQLException.
   */
  public boolean deleteOperateLog(String id){
	  try {
		  SQLiteDatabase db = dbHelper.getReadableDatabase();
		  db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] {  id });
		}
		catch (SQLException e) { 
			e.printStackTrace();
		  return false;
		}
		return true;
  }
  
  /**
   * Returns true both when the cover already exists for this type and when it is newly inserted,
   * and false only on SQLException. If StringUtil.isNotNull rejects cover, showPhoto matches any
   * row of that type, so one existing photo of the type counts as a match.
   */
  public boolean savePhoto(String cover,int type){
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
		  boolean isok = false;
		  try {
			 ArrayList<String> result = showPhoto(type,cover);
			 if (result != null && result.size() >= 1) {
				 isok = true;
			 } else {
				 StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				 sql.append("(COVER,Type)").append(" values (");
				 sql.append("?");
				 sql.append(",?)");
				 AWLog.i("insert sql :"+sql.toString());
				 // Type is stored as text, for example 3 becomes "3", which showPhoto's quoted
				 // Type = '3' compares against.
				 db.execSQL(sql.toString(), new Object[] { String.valueOf(cover), String.valueOf(type) });
				 isok = true;
			 }
		  } catch (SQLException e) {
		  }
		  return isok;
  }
  
  /**
   * Returns at most 30 unsent rows, lowest _ID first; an empty list when there are none, and null
   * on SQLException.
   */
  public ArrayList<DalvonixOperateLog> showOperateLog(){
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
	  ArrayList<DalvonixOperateLog> data = null;
	  StringBuffer sql = new StringBuffer();
	  sql.append("select * from DALVONIX_OPERATION_LOG where ").append("SEND_STATUS = '")
	  .append(0).append("' ").append("order by _id limit 30");
	  AWLog.i("query sql:"+sql.toString());
	  Cursor c = null;
	  try {
		data = new ArrayList<DalvonixOperateLog>();
		c = db.rawQuery(sql.toString(), null);
		if (c != null && c.moveToFirst()) {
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
		data = null;
		ex.printStackTrace();
		return data;
	} finally{
		if (c!=null) {
			c.close();
		}
	}
	return data;
  }
  
  /**
   * Newest _ID comes first. args stays null when there is no cover filter, matching a query with
   * no placeholders.
   */
  public ArrayList<String> showPhoto(int type,String cover){
	  SQLiteDatabase db = dbHelper.getReadableDatabase();
	  StringBuffer sql = new StringBuffer();
	  sql.append("select * from DALVONIX_PHOTO where ").append("Type = '").append(type).append("' ");
	  String[] args = null;
	  if (StringUtil.isNotNull(cover)) {
		  sql.append("and COVER = ? ");
		  args = new String[] { cover };
	  }
	  sql.append("order by _id desc");
	  AWLog.i("query sql:"+sql.toString());
	  ArrayList<String> data = null;
	  Cursor c = null;
	  try {
		data = new ArrayList<String>();
		c = db.rawQuery(sql.toString(), args);
		if (c != null && c.moveToFirst()) {
			do{
				data.add(c.getString(c.getColumnIndex("COVER")));
			}while(c.moveToNext());
		}
	} catch (SQLException e) {
		data = null;
		return data;
	} finally{
		if (c!=null) {
			c.close();
		}
	}
	 
	 return data;
  }
  
  /**
   * Runs the same delete as deletePhotoByType; a missing type simply deletes nothing and still
   * returns true.
   */
  public boolean deleteAll(String type) {
    try {
      SQLiteDatabase db = this.dbHelper.getReadableDatabase();
      db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  public boolean deletePhotoByType(String type){
	    try {
		      SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		      db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		    } catch (SQLException e) {
		      e.printStackTrace();
		      return false;
		    }
		    return true;
  }
  
  /**
   * type must be the text form savePhoto stored, for example "3".
   */
  public boolean deletePhoto(String cover,String type) {
    try {
      SQLiteDatabase db = this.dbHelper.getReadableDatabase();
      db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }
}
