/*
 * Stores two kinds of rows in one SQLite database: photo covers grouped by a type value, and an
 * operation log whose rows wait to be sent. The constructor opens the database through
 * DatabaseHelper and creates both tables if they are missing, so every other method can run as
 * soon as construction returns. Log rows are inserted with SEND_STATUS '0', read back oldest first
 * in batches of up to 30, then removed one at a time by _ID. savePhoto checks for an existing
 * match through showPhoto before inserting. Database errors come back as false or null rather than
 * as exceptions.
 */
package com.dalvonix.dogwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.dogwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

	/**
	 * Built once in the constructor; every method gets its SQLiteDatabase from this helper rather
	 * than holding one.
	 */
	public DatabaseHelper dbHelper ; 
	private static final String DATABASE_NAME="DALVONIX_DB.db";
	private static final int DATABASE_VERSION=1;
	
	
	public DBOperate(Context context){
		dbHelper = new DatabaseHelper(context,DATABASE_NAME,null,DATABASE_VERSION);
		createTable();
	}
	
	
	/**
	 * Both statements use IF NOT EXISTS, so running this on every construction leaves existing
	 * tables and rows untouched. Each statement has its own try, so a failure on the photo table
	 * does not stop the log table from being created.
	 */
	public void createTable(){
		SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
		String createPhotoSql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY" +
				",COVER  VARCHAR, Type VARCHAR);";
		try{
			dbWriter.execSQL(createPhotoSql);
		}catch(SQLException ex){
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		
		String createLogSql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG" +
				"(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try{
			dbWriter.execSQL(createLogSql);
		}catch(SQLException ex){
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	
	/**
	 * Binds action, the current time in milliseconds as a decimal string, and url, and writes
	 * SEND_STATUS as '0' so showOperateLog picks the row up. Returns false only if execSQL throws
	 * SQLException.
	 */
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
		
		StringBuffer insertSql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		insertSql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		insertSql.append("?,");
		insertSql.append("?,");
		insertSql.append("?,");
		insertSql.append("'").append(0).append("'");
		insertSql.append(")");
		
		boolean suc = false;
		try{
			dbWriter.execSQL(insertSql.toString(), new Object[]{action, String.valueOf(System.currentTimeMillis()), url});
			suc = true;
		}catch(SQLException ex){
			suc = false;
		}
		return suc;
	}
	
	/**
	 * The id is the _ID string that showOperateLog puts on each DalvonixOperateLog, and it is
	 * bound as a parameter. Returns true even when no row matched.
	 */
	public boolean deleteOperateLog(String deleyeId){
		boolean suc = false;
        try{
        	SQLiteDatabase db =dbHelper.getReadableDatabase();
        	db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{deleyeId});
        	suc = true;
        }catch(SQLException ex){
        	suc = false;
        	ex.printStackTrace();
        }
        return suc;
	}

	/**
	 * Returns true both when a matching cover and type already exist and when a new row is
	 * inserted, so callers cannot tell the two apart. If cover fails StringUtil.isNotNull,
	 * showPhoto matches on type alone, so any existing row of that type counts as a match. Type is
	 * written as a quoted string, for example 3 is stored as '3'.
	 */
	public boolean savePhoto(String cover,int type){
		SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
		boolean suc = false;
		try{
			ArrayList<String> result = showPhoto(type,cover);
			if(result != null && result.size()>=1){
				suc = true;
			}else{
				//insert
				StringBuffer insertSql = new StringBuffer("insert into DALVONIX_PHOTO");
				insertSql.append("(COVER,Type)").append(" values (");
				insertSql.append("?");
				insertSql.append(",'").append(type).append("')");
				AWLog.i("insert sql :"+insertSql.toString());
				dbWriter.execSQL(insertSql.toString(), new Object[]{cover});
				suc = true;
			}
		}catch(SQLException ex){
			suc = false;
		}
		return suc;
	}
	
	
	/**
	 * Returns up to 30 unsent rows in ascending _ID order, which is insertion order. The list is
	 * empty when nothing is pending and null if the query throws SQLException.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase sqLiteDatabase =dbHelper.getWritableDatabase();
		StringBuffer queryStr = new StringBuffer();
		queryStr.append("select * from DALVONIX_OPERATION_LOG where ");
		queryStr.append("SEND_STATUS = '").append(0).append("' ");
		queryStr.append("order by _id limit 30");
		
		AWLog.i("query sql:"+queryStr.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		
		Cursor c = null;
		try{
			c=sqLiteDatabase.rawQuery(queryStr.toString(), null);
			if(c!=null){
				if(c.moveToFirst()){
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
		}catch(SQLException ex){
			ex.printStackTrace();
			data = null;
		}finally{
			if(c!=null){
				c.close();
			}
		}
		return data;
	}
	
	/**
	 * With a usable cover this returns that cover if a row with it exists; otherwise it returns
	 * every cover of the type. Results are newest first. The list is empty when nothing matches
	 * and null on SQLException.
	 */
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase sqLiteDatabase =dbHelper.getReadableDatabase();
		StringBuffer queryStr = new StringBuffer();
		queryStr.append("select * from DALVONIX_PHOTO where ");
		queryStr.append("Type = '").append(type).append("' ");
		String[] selectionArgs = null;
		if(StringUtil.isNotNull(cover)){
			queryStr.append("and COVER = ? ");
			selectionArgs = new String[]{cover};
		}
		queryStr.append("order by _id desc");
		
		AWLog.i("query sql:"+queryStr.toString());
		ArrayList<String> data = new ArrayList<String>();
		
		Cursor c = null;
		try{
			c=sqLiteDatabase.rawQuery(queryStr.toString(), selectionArgs);
			if(c!=null){
				if(c.moveToFirst()){
					do {
						data.add(c.getString(c.getColumnIndex("COVER")));
					} while (c.moveToNext());
				}
			}
		}catch(SQLException ex){
			data = null;
		}finally{
			if(c!=null){
				c.close();
			}
		}
		return data;
	}
	
	/**
	 * Type is stored as text, so the argument must be the same text savePhoto wrote; for type 3
	 * pass "3". Returns true even if no rows were deleted.
	 */
	public boolean deleteAll(String type){
		boolean suc = false;
        try{
        	SQLiteDatabase db =dbHelper.getReadableDatabase();
        	db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
        	suc = true;
        }catch(SQLException ex){
        	ex.printStackTrace();
        	suc = false;
        }
		return suc;
	}
	
	/**
	 * Runs the same delete as deleteAll.
	 */
	public boolean deletePhotoByType(String type){
		boolean suc = false;
        try{
        	SQLiteDatabase db =dbHelper.getReadableDatabase();
        	db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
        	suc = true;
        }catch(SQLException ex){
        	ex.printStackTrace();
        	suc = false;
        }
		return suc;
	}
	
	/**
	 * Removes only the row matching both cover and type; type is compared as text, as in
	 * deleteAll.
	 */
	public boolean deletePhoto(String cover,String type){
		boolean suc = false;
        try{
        	SQLiteDatabase db =dbHelper.getReadableDatabase();
        	db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
        	suc = true;
        }catch(SQLException ex){
        	suc = false;
        	ex.printStackTrace();
        }
		return suc;
	}
}
