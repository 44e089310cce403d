/*
 * Stores wallpaper entries (a COVER string plus a numeric Type) and an operation log in one SQLite
 * database. The constructor creates both tables, so the other methods can assume they exist.
 * savePhoto calls showPhoto first so that the same cover and type pair is not inserted twice.
 * Writes and deletes return false only when an SQLException is caught. The two query methods
 * return null in that case.
 */
package com.dalvonix.michaeljacksonwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.michaeljacksonwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	
	private static final String DATABASE_NAME="DALVONIX_DB.db";
	
	private static final int DATABASE_VERSION=1;
	
	public DatabaseHelper dbHelper;
	
	/**
	 * The helper is opened with the fixed name and version 1, then createTable runs at once, so
	 * both tables exist before any other call.
	 */
	public DBOperate(Context context){
		dbHelper=new DatabaseHelper(context,DATABASE_NAME,null,DATABASE_VERSION);
		createTable();
	}
	
	/**
	 * Each CREATE runs in its own try block, so a failure on the photo table still lets the log
	 * table be created. IF NOT EXISTS makes repeated calls harmless.
	 */
	public void createTable(){	
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		try {
			String sql="CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
			db.execSQL(sql);
		}catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		try {
			String sql="CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";

			db.execSQL(sql);
		}catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		
	}
	
	/**
	 * Inserts one log row. TIMESTAMP is the current epoch milliseconds as decimal text, and
	 * SEND_STATUS is "0", the value showOperateLog selects on.
	 */
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		boolean flag=false;
		StringBuffer sql=new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append("?");
		sql.append(")");
		
		try{
			// The bound values follow the column order ACTION, TIMESTAMP, URL, SEND_STATUS.
			db.execSQL(sql.toString(), new Object[]{action, String.valueOf(System.currentTimeMillis()), url, String.valueOf(0)});
			flag=true;
		}catch(SQLException ex){
			
		}		
		return flag;
	}
	
	
	/**
	 * Delete record
	 * @param id
	 */
	public boolean deleteOperateLog(String id){
		boolean flag=false;
		try{
			SQLiteDatabase db=dbHelper.getReadableDatabase();
			// The returned flag ignores the deleted-row count, so an id that matches nothing still
			// yields true.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
			flag=true;
		}catch(SQLException ex){
			ex.printStackTrace();
		}
		return flag;
	}
	
	public boolean savePhoto(String cover,int type){
		boolean flag=false;
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		try{
			// If StringUtil.isNotNull rejects the cover, showPhoto filters by type alone. Any
			// saved row of that type then counts as found, and nothing is inserted.
			ArrayList<String> found=showPhoto(type,cover);
			if(found!=null&&found.size()>=1){
				//already saved
				flag=true;
			}else{
				StringBuffer sql=new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");

				sql.append(",?)");
				AWLog.i("insert sql :"+sql.toString());
				// The type is stored as decimal text, which matches the quoted literal that
				// showPhoto compares against.
				db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
				flag=true;
			}
			
		}catch(SQLException ex){
			
		}
		return flag;
	}
	
	
	/**
	 * Record list
	 * @return
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db=dbHelper.getWritableDatabase();

		StringBuffer sb=new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		
		sb.append("SEND_STATUS = '").append(0).append("' ");
		
		sb.append("order by _id limit 30");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<DalvonixOperateLog> data=new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c=db.rawQuery(sb.toString(), null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {

						DalvonixOperateLog ol=new DalvonixOperateLog();
						ol.setAction(c.getString(c.getColumnIndex("ACTION")));
						ol.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
						ol.setUrl(c.getString(c.getColumnIndex("URL")));
						ol.setId(c.getString(c.getColumnIndex("_ID")));
						data.add(ol);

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
	
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase db=dbHelper.getReadableDatabase();

		StringBuffer sb=new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		
		// The int type is written into a quoted literal, so type 3 gives "Type = '3' ". The cover
		// is bound through ? rather than placed in the text.
		sb.append("Type = '").append(type).append("' ");
		String[] args=null;
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args=new String[]{cover};
		}
		// Newest rows come first.
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data=new ArrayList<String>();
		Cursor c = null;
		try {
			c=db.rawQuery(sb.toString(), args);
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
	  * Runs the same delete as deletePhotoByType. It removes every photo row whose Type text
	  * equals the argument, such as "2" for rows saved with type 2.
	  */
	 public boolean deleteAll(String type) {
         boolean flag=false;
         try{
                 SQLiteDatabase db=dbHelper.getReadableDatabase();
     			 db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
                 flag=true;
         }catch(SQLException ex){
                 ex.printStackTrace();
         }
         return flag;
     }
	 
	public boolean deletePhotoByType(String type){
		boolean flag=false;
		try{
			SQLiteDatabase db=dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			flag=true;
		}catch(SQLException ex){
			ex.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Delete local fav
	 * @param cover
	 * @param type
	 * @return
	 */
	public boolean deletePhoto(String cover,String type) {

		boolean flag=false;
		try{
			SQLiteDatabase db=dbHelper.getReadableDatabase();
			// Only rows where both the cover and the type text match are removed.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
			flag=true;
		}catch(SQLException ex){
			ex.printStackTrace();
		}
		return flag;

	}
	
}
