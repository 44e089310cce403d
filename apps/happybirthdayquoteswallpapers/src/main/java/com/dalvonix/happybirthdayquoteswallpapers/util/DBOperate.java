/*
 * Stores photo entries and a queue of operation logs in one SQLite database through
 * DatabaseHelper. The constructor opens the database and creates both tables, so every method can
 * run right after construction. savePhoto asks showPhoto first and inserts only when no match
 * comes back. Log rows are written with SEND_STATUS "0". showOperateLog reads them back in
 * batches, and deleteOperateLog removes them by the id each returned entry carries. SQLException
 * is caught inside each method and reported as false or null, not thrown.
 */
package com.dalvonix.happybirthdayquoteswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate{
	
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	
	public DatabaseHelper dbHelper;
	
	public DBOperate( Context context ){
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS leaves existing tables and their rows
		// untouched.
		createTable();
	}
	
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Type is a text column, so savePhoto writes String.valueOf(type) and every query binds
		// type as a string, e.g. type 3 is stored and matched as "3".
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
	    try{
	    	db.execSQL(sql);
	    }catch( SQLException ex ){
	    	AWLog.i("create table or open db err"+ex.getMessage());
	    }
	    
	    sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,"
	    		+ "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
	    try{
	    	db.execSQL(sql);
	    }catch( SQLException ex ){
	    	AWLog.i("create table or open db err"+ex.getMessage());
	    }
	}

	/**
	 * save operate log
	 * @param action
	 * @param url
	 * @return
	 */
	public boolean saveOperationLog( String action , String url ){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");

		boolean sCode = false;
		  try{
		    // The timestamp is epoch milliseconds as text, and "0" is the SEND_STATUS value that
		    // showOperateLog selects on.
		    db.execSQL(sql.toString(), new Object[]{ action, String.valueOf(System.currentTimeMillis()), url, "0" });
		    sCode = true;
		  }catch( SQLException ex ){
			  sCode = false;
		  }
		return sCode;
	}
	
	/**
	 * delete operate log by id
	 * @param id
	 * @return
	 */
	public boolean deleteOperateLog( String id ){
	  boolean sCode = false;
	  try{
		  SQLiteDatabase db = dbHelper.getReadableDatabase();
		  // The delete count is not checked, so an id with no matching row still returns true.
		  db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
		  sCode = true;
	  }catch( SQLException ex ){
		  ex.printStackTrace();
		  sCode = false;
	  }
	  return sCode;
	}
	
	
	public boolean savePhoto( String cover , int type ){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
		sql.append("(COVER,Type)").append(" values (?,?)");
		
		boolean sCode = false;
		  try{
			  // If showPhoto fails it returns null, which leads to the insert. If
			  // StringUtil.isNotNull rejects cover, the lookup matches every row of that type, so
			  // any existing photo of the type skips the insert.
			  ArrayList<String> result = showPhoto(type , cover ); 
			  if( result != null && result.size() >= 1 ){
				  sCode = true;
			  }else{
				  AWLog.i("insert sql :"+sql.toString());
				  db.execSQL(sql.toString(), new Object[]{ cover, String.valueOf(type) });
				  sCode = true;
			  }
		  }catch( SQLException ex ){

		  }
		// An SQLException from the lookup or the insert leaves sCode false.
		return sCode;
	}
	
	/**
	 * show operation log
	 * @return
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Lowest _id first, so at most the 30 oldest rows with SEND_STATUS '0' are returned.
		sb.append("order by _id limit 30");

		AWLog.i("query sql:"+sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		
		Cursor cursor = null;
		  try{
			  cursor = db.rawQuery(sb.toString(), null );
			  if( cursor == null ){
			  }else{
				  if( cursor.moveToFirst() ){
					  while( true ){
						  DalvonixOperateLog log = new DalvonixOperateLog();
						  log.setAction(cursor.getString(cursor.getColumnIndex("ACTION")));
						  log.setTimestamp(cursor.getString(cursor.getColumnIndex("TIMESTAMP")));
						  log.setUrl(cursor.getString(cursor.getColumnIndex("URL")));
						  log.setId(cursor.getString(cursor.getColumnIndex("_ID")));
						  data.add( log );
						  if( cursor.moveToNext() == false ) break;
					  }
				  }
			  }
		  }catch( SQLException ex ){
			  ex.printStackTrace();
			  // Null means the query failed, while an empty list means no matching rows; callers
			  // must tell the two apart.
			  return null;
		  }finally{
			  if( cursor != null )
				  cursor.close();
		  }
		return data;
	}
	
	public ArrayList<String> showPhoto( int type , String cover ){
		  SQLiteDatabase db = dbHelper.getReadableDatabase();
		  
		  StringBuffer sb = new StringBuffer();
		  ArrayList<String> args = new ArrayList<String>();
		  sb.append("select * from DALVONIX_PHOTO where ");
		  sb.append("Type = ? ");
		  args.add(String.valueOf(type));
		  // Each placeholder appended to sb gets its value added to args in the same order,
		  // because rawQuery binds selection arguments by position.
		  if( StringUtil.isNotNull(cover) ){
			  sb.append("and COVER = ? ");
			  args.add(cover);
		  }
		  // Newest first, so index 0 is the most recently inserted cover of this type.
		  sb.append("order by _id desc");
		  
		  AWLog.i("query sql:"+sb.toString());
		  ArrayList<String> data = new ArrayList<String>();
		  
		     Cursor cursor = null;
			  try{
				  cursor = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]) );
				  if( cursor == null ){
				  }else{
					  if( cursor.moveToFirst() ){
						  while( true ){
							  data.add( cursor.getString(cursor.getColumnIndex("COVER")) );
							  if( cursor.moveToNext() == false ) break;
						  }
					  }
				  }
			  }catch( SQLException ex ){
				  return null;
			  }finally{
				  if( cursor != null )
					  cursor.close();
			  }
			  return data;
	  }
	
	public boolean deleteAll( String type ){
		  boolean sCode = false;
		  try{
			  SQLiteDatabase db = dbHelper.getReadableDatabase();
			  // Removes every photo row whose Type equals the given text, e.g. "3" for photos
			  // saved with type 3. Returns true whether or not any row matched; deletePhotoByType
			  // does the same.
			  db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type} );
			  sCode = true;
		  }catch( SQLException ex ){
			  ex.printStackTrace();
			  sCode = false;
		  }
		return sCode;
	}
	
	public boolean deletePhotoByType( String type ){
		  boolean sCode = false;
		  try{
			  SQLiteDatabase db = dbHelper.getReadableDatabase();
			  db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type} );
			  sCode = true;
		  }catch( SQLException ex ){
			  ex.printStackTrace();
			  sCode = false;
		  }
		return sCode;
	}
	
	public boolean deletePhoto( String cover , String type ){
	  boolean sCode = false;
	  try{
		  SQLiteDatabase db = dbHelper.getReadableDatabase();
		  db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
		  sCode = true;
	  }catch( SQLException ex ){
		  ex.printStackTrace();
		  sCode = false;
	  }
	  return sCode;
	}
}
