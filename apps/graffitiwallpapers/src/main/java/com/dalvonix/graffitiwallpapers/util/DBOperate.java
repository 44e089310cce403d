/*
 * Keeps a local SQLite store of photo covers grouped by an integer type, plus a log of actions
 * with their URLs. The constructor opens the database through the helper and creates both tables
 * if they are absent. savePhoto first asks showPhoto whether the cover and type pair is already
 * stored, so it inserts a row only when none exists. The delete methods take the type as text,
 * which matches how savePhoto stores it. Errors in the SQL statements are caught: the write and
 * delete methods return false, and showPhoto returns null.
 */
package com.dalvonix.graffitiwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public    DatabaseHelper dbHelper ;

	public DBOperate(Context ctx){
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}

	public void createTable(){
		SQLiteDatabase db ;
		db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
			+ "COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,"
			+ "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	
	/**
	 * Stores the current time in milliseconds as text and SEND_STATUS "0", and returns false only
	 * if the insert throws SQLException.
	 */
	public boolean saveOperationLog(String action , String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean sucess = false;
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		try {
			db.execSQL(sql.toString(), new Object[]{action, String.valueOf(System.currentTimeMillis()), url, "0"});
			sucess = true;
		} catch (SQLException e) {
		}
		return sucess ;
	}
	
	public boolean savePhoto(String cover,int type){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean sucess = false;
		try {
			  // A non-empty result means the cover is already stored for this type, so the call
			  // counts as a success and adds no second row. A null result from a failed query
			  // falls through to the insert.
			  ArrayList<String> result = showPhoto(type,cover);
			  if(result != null && result.size() >= 1){
				 // already saved
				 sucess = true;
			  }else{
			  		StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
					sql.append("(COVER,Type)").append(" values (");
					sql.append("?");
					sql.append(",?)");
					AWLog.i("insert sql :"+sql.toString());
					db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
					sucess = true;
			  }
		} catch(SQLException e){
			
		}

		return sucess ;
	}
	
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		String[] args;
		// Without a cover that passes StringUtil.isNotNull, the query lists every cover of the
		// type, newest _id first. For example, type 2 binds the args {"2"}.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[]{String.valueOf(type), cover};
		}else{
			args = new String[]{String.valueOf(type)};
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		Cursor c = null ;
		ArrayList<String> data = new ArrayList<String>();
		try {
			c  = db.rawQuery(sb.toString(),args);
			if(c != null && c.moveToFirst()){
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				}while(c.moveToNext());
			}
		} catch (SQLException ex) {
			// A null result, not an empty list, tells callers such as savePhoto that the query
			// failed.
			data = null;
		} finally{
			if(c != null){
				c.close();
			}
		}
		return data;
	}
	

	public boolean deleteAll(String type){
		boolean success = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Type is compared as text, matching the String.valueOf(type) that savePhoto stores,
			// so pass "2" to delete type 2.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	
	public boolean deletePhoto(String cover,String type){
		boolean success = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	
}
