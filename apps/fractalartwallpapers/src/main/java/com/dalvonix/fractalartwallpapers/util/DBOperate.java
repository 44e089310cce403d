/*
 * Owns one DatabaseHelper for a single SQLite file and keeps both tables ready by running CREATE
 * TABLE IF NOT EXISTS from the constructor, so an instance can be used as soon as it is built.
 * Photo rows are cover/type pairs; savePhoto asks showPhoto first and skips the insert when a
 * matching row is already there, and the delete methods remove rows by type or by cover and type.
 * Log rows go in through saveOperationLog with status '0' and the current time. showOperateLog
 * reads back up to 30 of those rows with their _ID, and deleteOperateLog removes one by that id.
 */
package com.dalvonix.fractalartwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.fractalartwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * One SQLite file with two tables: cover/type pairs in DALVONIX_PHOTO, and logged actions in
 * DALVONIX_OPERATION_LOG, which are queued with SEND_STATUS '0'.
 */
public class DBOperate {
	private final static String DATABASE_NAME = "DALVONIX_DB.db";
	private final static int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;
	
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS leaves existing tables and their rows
		// untouched.
		createTable();
	}

	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql="";
		sql="CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		// Each statement has its own try, so a failure on the first table still lets the second be
		// created. Errors only go to AWLog.i and are silent unless debug logging is on.
		try{
			db.execSQL(sql);
		}catch(SQLException ex){
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		
		sql="CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try{
			db.execSQL(sql);
		}catch(SQLException ex){
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	
	/**
	 * Returns true when the insert ran without an SQLException.
	 */
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql=new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		boolean success=false;
		try{
			// TIMESTAMP is the decimal text of the wall-clock milliseconds, e.g. "1400000005321",
			// and SEND_STATUS "0" is the value showOperateLog selects on.
			db.execSQL(sql.toString(), new Object[]{action, String.valueOf(System.currentTimeMillis()), url, "0"});
			success=true;
		}catch(SQLException e){
			success=false;
		}
		return success;
	}
	
	/**
	 * Returns true whenever no SQLException is thrown, also when no row had that id, because the
	 * count from delete is not checked. SQLite column names ignore case, so "_id" matches _ID.
	 */
	public boolean deleteOperateLog(String id){
		boolean success=false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
			success=true;
		}catch(SQLException e){	 
			e.printStackTrace();
			success=false;
		}
		return success;
	}
	
	/**
	 * The type is stored as text, e.g. 3 becomes "3". The method returns true both after inserting
	 * and when a matching row already exists.
	 */
	public boolean savePhoto(String cover,int type){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean		success=false;
		try{
			// With a null or empty cover, showPhoto filters on type alone, so any photo of that
			// type makes this skip the insert.
			ArrayList<String> result=showPhoto(type, cover);
			// A null result means the lookup failed; the insert is still attempted.
			if(result==null||result.size()<1){
				StringBuffer sql=new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :"+sql.toString());
				db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
				success=true;
			}else{
				success=true;
			}
		}catch(SQLException e){	 	
			success=false;
		}
		return success;
	}
	
	/**
	 * load operate log
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb=new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// At most 30 unsent rows, in ascending _id order.
		sb.append("order by _id limit 30");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try{
			c = db.rawQuery(sb.toString(), null);
			if(c!=null&&c.moveToFirst()){
				do{
					DalvonixOperateLog log=new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				}while(c.moveToNext());
			}
		}catch (SQLException ex) {
			ex.printStackTrace();
			// Callers get null on a query error but an empty list when no row matched, so the two
			// cases must be told apart.
			data = null;
		}finally{
			if(c!=null) c.close();
		}
		return data;
	}
	
	/**
	 * Returns the COVER values of matching rows, highest _id first, an empty list when none match,
	 * or null on an SQL error.
	 */
	public ArrayList<String> showPhoto(int type, String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb=new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		String[] args;
		// The cover condition is added only for a non-null, non-empty cover; otherwise every row
		// of the type matches.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[]{String.valueOf(type), cover};
		}else{
			args = new String[]{String.valueOf(type)};
		}
		
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try{
			c = db.rawQuery(sb.toString(), args);
			if(c!=null&&c.moveToFirst()){
				do{
					data.add(c.getString(c.getColumnIndex("COVER")));
				}while(c.moveToNext());
			}
		}catch (SQLException ex) {
			data = null;
		}finally{
			if(c!=null) c.close();
		}
		return data;
	}
	
	/**
	 * Removes every photo row whose Type equals the given text.
	 */
	public boolean deleteAll(String type){		
		boolean success=false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			success=true;
		}catch(SQLException e){	 
			e.printStackTrace();
			success=false;
		}
		return success;
	}
	/**
	 * Same statement as deleteAll: every row of the type is removed.
	 */
	public boolean deletePhotoByType(String type){
		boolean success=false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			success=true;
		}catch(SQLException e){	 
			e.printStackTrace();
			success=false;
		}
		return success;
	}
	
	
	/**
	 * Removes only rows where both cover and type match.
	 */
	public boolean deletePhoto(String cover, String type){		
		boolean success=false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover, type});
			success=true;
		}catch(SQLException e){	 
			e.printStackTrace();
			success=false;
		}
		return success;
	}
	
	
}
