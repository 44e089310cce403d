/*
 * Keeps picture covers, grouped by a numeric type, and a queue of action and URL log entries in
 * one SQLite database opened through DatabaseHelper. The constructor runs createTable, so the
 * other methods can assume both tables exist. Values are bound as statement parameters, and an
 * SQLException from a statement becomes a false or null return instead of being thrown. Log rows
 * are written with SEND_STATUS "0", and showOperateLog reads only those rows; deleteOperateLog
 * removes one row by the id it returned.
 */
package com.dalvonix.christmastreepics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.christmastreepics.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Opening the helper also creates DALVONIX_PHOTO and DALVONIX_OPERATION_LOG if absent. Errors are
 * only logged.
 */
public class DBOperate {

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS leaves existing tables and their rows
		// untouched on later runs.
		this.createTable();
	}
	
	public void createTable(){
		String sql = "";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO" +
				" (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try{
			db.execSQL(sql);
		}catch(SQLException ex){
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG" +
		"(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		// Each statement has its own try, so a failure creating the photo table still lets the log
		// table be attempted.
		try{
			db.execSQL(sql);
		}catch(SQLException ex){
			AWLog.i("create table or open db err" + ex.getMessage());
		}


	}
	
	public boolean saveOperationLog(String action, String url){
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		try{
			// TIMESTAMP holds the decimal text of System.currentTimeMillis(); SEND_STATUS is the
			// text "0", the only value showOperateLog selects.
			db.execSQL(sql.toString(), new Object[]{action,
					String.valueOf(System.currentTimeMillis()), url, String.valueOf(0)});
			flag = true;
		}catch (SQLException e) {
		}
		return flag;
	}
	
	public boolean deleteOperateLog(String id){
		boolean isSuccess = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// SQLite column names ignore case, so _id matches _ID; the row count from delete is
			// ignored, so a missing id still returns true.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
			isSuccess = true;
		}catch(SQLException e){
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public boolean savePhoto(String cover, int type){
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
			// Looks up the same type and cover first; a hit returns true without inserting, so a
			// pair is stored once. When StringUtil.isNotNull(cover) is false, any row of that type
			// counts as a hit.
			ArrayList<String> result = showPhoto(type, cover);
			if(result != null && result.size() >= 1){
				flag = true;
			}else{
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type is stored as decimal text (3 becomes "3"), the same form the delete methods
				// receive as a String.
				db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
				flag = true;
			}
		}catch(SQLException e){
			
		}
		return flag;
	}

	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Oldest rows first by _id, at most 30 per call.
		sb.append("order by _id limit 30");

		AWLog.i("query sql:"+sb.toString());
		Cursor c = null;
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		try{
			c = db.rawQuery(sb.toString(), null);

			if(c != null && c.moveToFirst()){
				do{
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					// The id is read as text so it can be passed unchanged to deleteOperateLog.
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				}while(c.moveToNext());
			}
		}catch(SQLException ex){
			ex.printStackTrace();
			// Null means the query failed; an empty list means no row had status "0".
			return null;
		}finally{
			if(c != null){
				c.close();
			}
		}
		return data;
	}
	
	public ArrayList<String>showPhoto(int type, String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// Without a usable cover the query returns every cover of the type.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}

		// Newest covers first.
		sb.append("order by _id desc");

		AWLog.i("query sql:"+sb.toString());
		Cursor c = null;
		ArrayList<String> data = new ArrayList<String>();
		try{
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));

			if(c != null && c.moveToFirst()){
				do{
					data.add(c.getString(c.getColumnIndex("COVER")));
				}while(c.moveToNext());
			}
		}catch(SQLException ex){
			// Null on failure, an empty list when nothing matches.
			return null;
		}finally{
			if(c != null){
				c.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type){
		boolean isSuccess = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Removes every photo row whose Type text equals the argument, with the same filter as
			// deletePhotoByType.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			isSuccess = true;
		}catch(SQLException e){
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}


	public boolean deletePhotoByType(String type){
		boolean isSuccess = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			isSuccess = true;
		}catch(SQLException e){
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public boolean deletePhoto(String cover, String type){
		boolean isSuccess = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Both cover and type must match; true is returned even when no row is removed.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover, type});
			isSuccess = true;
		}catch(SQLException e){
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

}
