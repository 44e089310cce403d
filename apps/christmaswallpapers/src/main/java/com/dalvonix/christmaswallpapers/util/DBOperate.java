package com.dalvonix.christmaswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.christmaswallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Stores saved photo covers and a queue of user actions in one SQLite database.
 */
public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;
	
	public DBOperate(Context context){
		dbHelper = new DatabaseHelper(context,DATABASE_NAME, null, DATABASE_VERSION);
		//在打开数据库的时候就创建相关的表
		createTable();
	}
	
	/**
	 * create databse if databse is not exist and create all table that client need to use 
	 */
	 public void createTable(){
		SQLiteDatabase mSqliteDatabase = dbHelper.getWritableDatabase();
		String schema;
		schema = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER " +
		" VARCHAR, Type VARCHAR);";
		try {
			mSqliteDatabase.execSQL(schema);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		//create operation log table
		schema = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION" +
				" VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
				try {
					mSqliteDatabase.execSQL(schema);
				} catch (SQLException ex) {
					AWLog.i("create table or open db err" + ex.getMessage());
				}
		
	 }
	 
	 /**
	  * insert operate log that user action
	  * @param action - the user action
	  * @param url is current photo cover url
	  * @return true on success, false on error
	  */
	 public boolean saveOperationLog(String action,String url){
		 SQLiteDatabase mSqliteDatabase = dbHelper.getWritableDatabase();
		 StringBuffer sb = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
			sb.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		 try{
			 // Null action or url is stored as the text "null"; timestamp is epoch milliseconds as
			 // text; "0" marks the row as not yet sent.
			 mSqliteDatabase.execSQL(sb.toString(), new Object[]{
					 String.valueOf(action),
					 String.valueOf(System.currentTimeMillis()),
					 String.valueOf(url),
					 "0"});
			 return true;
		 }catch (SQLException ex) {
			 return false;
		 }
	 }
	 
	 /**
	  *  delete operation log by id
	  * @param id - the log row id
	  * @return true on success, false on error
	  */
	 public boolean deleteOperateLog(String id){
		 try{
				SQLiteDatabase mSqliteDatabase = dbHelper.getReadableDatabase();
				// SQLite column names ignore case, so "_id" matches the _ID column.
				mSqliteDatabase.delete("DALVONIX_OPERATION_LOG"," _id = ?", new String[]{id});
				return true;
		 }catch (SQLException ex) {
			 ex.printStackTrace();
			 return false;
		 }
	 }
	 
    /**
     * save the current picture cover url to database 
     * @param cover - picture cover url
     * @param type  - picture type
     * @return true is success,false is error
     */
	public boolean savePhoto(String cover,int type){
		SQLiteDatabase mSqliteDatabase = dbHelper.getWritableDatabase();
		try {
			// The duplicate check queries by type and cover; if that query fails and returns null,
			// the insert still runs.
			ArrayList<String> al = showPhoto(type,cover);
			//if cover already exists ,don't  insert
			if(al==null||al.size()<1){
			StringBuffer sb = new StringBuffer("insert into DALVONIX_PHOTO");
				sb.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :"+sb.toString());
			// Type is stored as text, matching the quoted comparison in showPhoto.
			mSqliteDatabase.execSQL(sb.toString(), new Object[]{String.valueOf(cover), String.valueOf(type)});
			}
		} catch (SQLException ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * show opertation log, fetch at most 30 logs whose send status = 0
	 * @return the logs, or null on error
	 */
	 public ArrayList<DalvonixOperateLog>showOperateLog(){
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuffer sb = new StringBuffer();
			sb.append("select * from ").append("DALVONIX_OPERATION_LOG where ");
			sb.append("SEND_STATUS = '").append(0).append("' ").append("order by _id limit 30");
			AWLog.i("query sql:"+sb.toString());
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
				return null;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		 return data;
	 }
	
	/**
	 * get the photo list from table that DALVONIX_PHOTO
	 * @return List<String> that the element of list  is the string of  cover url
	 */
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ").append("DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[]{cover};
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		Cursor c = null;
		//get all cover photo
		ArrayList<String> data = new ArrayList<String>();
		try {
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {
					//just set cover field to client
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
	 * Same effect as deletePhotoByType.
	 */
	public boolean deleteAll(String type){
		try{
			//delete all cover photos of the given type
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				db.delete("DALVONIX_PHOTO"," Type = ? ", new String[]{type});
				return true;
		}catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 
	 * delete all photos of the given type from database
	 * @param type - the photo type
	 * @return true on success, false on error
	 */
	public boolean deletePhotoByType(String type){
		try{
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				db.delete("DALVONIX_PHOTO"," Type = ? ", new String[]{type});
				return true;
		}catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	public boolean deletePhoto(String cover,String type){
		try{
			//delete the given cover photo of the given type
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				db.delete("DALVONIX_PHOTO"," COVER = ? and Type = ? ", new String[]{cover,type});
				return true;
		}catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
