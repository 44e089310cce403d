/*
 * Stores wallpaper cover strings grouped by a numeric type, and keeps a log of actions with URLs
 * that are marked unsent, both in one SQLite database. The constructor makes sure both tables
 * exist before any other method runs. savePhoto calls showPhoto first to avoid inserting the same
 * cover twice. showOperateLog returns unsent log rows, and deleteOperateLog removes a row by the
 * id that showOperateLog put on each entry.
 */
package com.dalvonix.asiancelebritywallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.asiancelebritywallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

	public DatabaseHelper dbHelper;
	
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	
	
	
	/**
	 * Runs on every construction; both statements use IF NOT EXISTS, so building a second instance
	 * over an existing database changes nothing.
	 */
	public DBOperate(Context ctx){
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME,null,DATABASE_VERSION);
		
		createTable();
	}
	
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, Type VARCHAR);";
		// Each CREATE runs in its own try, so a failure on the photo table still lets the log
		// table be created.
		try{
			db.execSQL(sql);
		}
		catch(SQLException ex){
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,"
				+ "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try{
			db.execSQL(sql);
		}
		catch(SQLException ex){
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		StringBuffer sql = new StringBuffer();
		sql.append("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		
		// SEND_STATUS is always written as "0"; showOperateLog selects only rows with that value,
		// so a new entry stays pending until it is deleted.
		boolean ret = true;
		try{
			db.execSQL(sql.toString(), new Object[]{action,
					String.valueOf(System.currentTimeMillis()), url, "0"});
		}
		catch(SQLException e){
			ret = false;
		}
		
		return ret;
	}
	
	public boolean deleteOperateLog(String id){
		boolean ret = true;
		try{
			// The _ID match uses the string id that showOperateLog read into each
			// DalvonixOperateLog.
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
		}catch(SQLException e){
			e.printStackTrace();
			ret  = false;
		}
		return ret;
	}
	
	public boolean savePhoto(String cover,int wallpaperType){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean ret = false;
		try{
			// Looks up the same cover under this type; the insert only happens when none is found.
			// If the lookup failed and returned null, the insert still goes ahead.
			ArrayList<String> covers = showPhoto(wallpaperType, cover);
			if(covers==null ||covers.size()<1){
				StringBuffer sql = new StringBuffer();
				sql.append("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				
				AWLog.i("insert sql :"+sql.toString());
				db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(wallpaperType)});
			}
			// Reached whether a row was inserted or an existing one was found, so true does not
			// mean a new row exists.
			ret = true;
		}catch(SQLException e){
			
		}
		
		return ret;
	}
	
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		StringBuffer sb = new StringBuffer();
		// Returns at most the 30 oldest pending rows, in _id order; an empty table gives an empty
		// list, not null.
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS").append(" = '").append(0).append("' ");
		sb.append("order by _id limit 30") ;
		AWLog.i("query sql:"+sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try{
			c = db.rawQuery(sb.toString(), null);
			if(c != null && c.moveToFirst()){
				do{
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				}while(c.moveToNext());
			}
		}catch(SQLException ex){
			ex.printStackTrace();
			// Null here means a query error, which callers must tell apart from an empty list.
			return null;
		}
		finally{
			 if(c != null){
				 c.close();
			 }
		}
		
		return data;
	}
	
	public ArrayList<String> showPhoto(int wallpaperType,String wallpaperCover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type").append(" = ? ");
		args.add(String.valueOf(wallpaperType));
		// The COVER filter is added only when the cover passes this check; otherwise every cover
		// of the type is returned, newest _id first.
		if(StringUtil.isNotNull(wallpaperCover)){
			sb.append("and COVER").append(" = ? ");
			args.add(wallpaperCover);
		}
		sb.append("order by _id desc") ;
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try{
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if(c != null && c.moveToFirst()){
				do{
					data.add(c.getString(c.getColumnIndex("COVER")));
				}while(c.moveToNext());
			}
		}catch(SQLException ex){
			return null;
		}finally{
			 if(c != null){
				 c.close();
			 }
		}
		
		return data;
	}
	
	/**
	 * The type is matched as text, so it must have the form savePhoto stores, String.valueOf(int);
	 * for example, type 2 matches only "2".
	 */
	public boolean deleteAll(String wallpaperType){
		
		boolean ret = true;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{wallpaperType});
		}catch(SQLException e){
			e.printStackTrace();
			ret  = false;
		}
		return ret;
	}
	
	/**
	 * Runs the same delete as deleteAll, removing every cover of the given type.
	 */
	public boolean deletePhotoByType(String type){
		
		boolean ret = true;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
		}catch(SQLException e){
			e.printStackTrace();
			ret  = false;
		}
		return ret;
	}
	
	/**
	 * Removes only the rows whose cover and type both match.
	 */
	public boolean deletePhoto(String cover,String type){
		boolean ret = true;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
		}catch(SQLException e){
			e.printStackTrace();
			ret  = false;
		}
		return ret;
	}
}
