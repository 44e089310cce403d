/*
 * Stores wallpaper cover URLs grouped by a numeric type, plus a queue of action log entries, in a
 * local SQLite database opened through DatabaseHelper. The constructor creates both tables if they
 * are absent, so every later call can assume they exist. savePhoto asks showPhoto first, so each
 * (cover, type) pair is inserted once. saveOperationLog queues entries with SEND_STATUS "0",
 * showOperateLog reads up to 30 of those in id order, and deleteOperateLog removes one by id.
 * Failures come back as false or null instead of a thrown SQLException.
 */
package com.dalvonix.snowwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.snowwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private final static String DATABASE_NAME = "DALVONIX_DB.db";
	/**
	 * Handed to DatabaseHelper with the file name; createTable does not rely on it, since both
	 * statements use IF NOT EXISTS and run on every construction.
	 */
	private final static int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;
	public DBOperate(Context context){
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Creating the tables here lets any method query right after construction; building a
		// second instance is harmless because of IF NOT EXISTS.
		this.createTable();
	}
	 public void createTable(){
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
		 String createTable = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				 				+ "COVER  VARCHAR, "
				 				+ "Type VARCHAR);";
			// Each statement has its own try, so a failure on the photo table still lets the log
			// table be created; errors are only logged.
			try{
				db.execSQL(createTable);
			}catch(SQLException ex){
				AWLog.i("create table or open db err"+ex.getMessage());
			}
			createTable=  "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
						+ "(_ID INTEGER PRIMARY KEY,"
			 				+ "ACTION VARCHAR,"
			 				+ "TIMESTAMP VARCHAR,"
			 				+ "URL VARCHAR,"
			 				+ "SEND_STATUS VARCHAR);";
			try{
				db.execSQL(createTable);
			}catch(SQLException ex){
					AWLog.i("create table or open db err"+ex.getMessage());
			}
	 }
	 public boolean saveOperationLog(String action,String url){
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
			sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)")
					.append(" values (?,?,?,?)");
		
			try{
				// Values are bound as parameters: TIMESTAMP is epoch milliseconds as text,
				// SEND_STATUS starts at "0" (the value showOperateLog filters on), and a null
				// action or url is stored as the text "null" by String.valueOf.
				db.execSQL(sql.toString(), new Object[] {
						String.valueOf(action),
						String.valueOf(System.currentTimeMillis()),
						String.valueOf(url),
						String.valueOf(0) });
			} catch(SQLException ex){
				return false;
			}		 
			 return true;
	 }
	 
	 public boolean deleteOperateLog(String id){
		 try {
	            SQLiteDatabase db = dbHelper.getReadableDatabase();
	            // Reports true whenever no SQLException is thrown, even if no row had that id,
	            // because the deleted-row count is discarded.
	            db.delete("DALVONIX_OPERATION_LOG", 
	            		" _id = ?", 
	            		new String[] { id });
	            return true;
	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        }

	        return false;
	 }
	 public boolean savePhoto(String url,int type){
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
		 try{
			 // Example: savePhoto("u", 2) called twice; the first call finds no rows and inserts,
			 // the second gets ["u"] back and returns true without inserting.
			 ArrayList<String> list = this.showPhoto(type, url);
			 // A null list, which showPhoto returns on a query error, is treated as "not stored",
			 // so an insert is still attempted.
			 if(list==null||list.size()<1){
				 StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
					sql.append("(COVER,Type)")
							.append(" values (?,?)");
					AWLog.i("insert sql :"+sql.toString());
					db.execSQL(sql.toString(), new Object[] { String.valueOf(url), String.valueOf(type) });
					return true;
			 }
			 // already saved
			 return true;
		 } catch(SQLException ex){
			 
		 }	
		
		 return false;
	 }
	 public ArrayList<DalvonixOperateLog> showOperateLog(){
		 	SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuffer sb = new StringBuffer();
			sb.append("select * from DALVONIX_OPERATION_LOG where ");
			sb.append("SEND_STATUS = '").append(0).append("' ");
			sb.append("order by _id limit 30");
			AWLog.i("query sql:"+sb.toString());;
			Cursor c = null;
			ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
			try {
				// Only rows still marked "0" are read, oldest id first, at most 30 per call;
				// SEND_STATUS itself is not copied into the log objects.
				c = db.rawQuery(sb.toString(), null);
				if (c != null && c.moveToFirst()) {
					do{
						DalvonixOperateLog log = new DalvonixOperateLog();
						log.setAction(c.getString(c
								.getColumnIndex("ACTION")));
						log.setTimestamp(c.getString(c
								.getColumnIndex("TIMESTAMP")));
						log.setUrl(c.getString(c
								.getColumnIndex("URL")));
						// The integer key is read as text, matching the String id that
						// deleteOperateLog binds.
						log.setId(c.getString(c
								.getColumnIndex("_ID")));
						data.add(log);
					}while (c.moveToNext());
				}
			
			} catch (SQLException ex) {
				ex.printStackTrace();
				// A query error returns null rather than a partial list, so callers can tell a
				// failure from an empty queue.
				return null;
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
			ArrayList<String> args = new ArrayList<String>();
			sb.append("select * from DALVONIX_PHOTO where ");
			sb.append("Type = ? ");
			args.add(String.valueOf(type));
			// When StringUtil.isNotNull accepts cover, rows must match it exactly; otherwise every
			// cover of the type is returned, newest id first.
			if(StringUtil.isNotNull(cover)){
				sb.append("and COVER = ? ");
				args.add(cover);
			}
			sb.append("order by _id desc");
			AWLog.i("query sql:"+sb.toString());
			Cursor c = null;
			ArrayList<String> data = new ArrayList<String>();
			try {

				// Example: type 2, cover "u" binds ["2", "u"]; type 2 with no cover binds ["2"]
				// only.
				c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));

				if (c != null && c.moveToFirst()) {
					do{
						data.add(c.getString(c
								.getColumnIndex("COVER")));
					}while (c.moveToNext());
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
	 * Runs the same delete as deletePhotoByType: every photo row of the given type, reporting true
	 * unless SQLException is thrown.
	 */
	public boolean deleteAll(String type){
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " Type = ? ", 
              new String[] { type});
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return false;
       }
	public boolean deletePhotoByType(String type){
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " Type = ? ", 
              new String[] { type});
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return false;
       }
	public boolean deletePhoto(String url,String type){
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Removes only rows matching both cover and type, so the same URL saved under another
            // type stays.
            db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", 
              new String[] { url,type});
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return false;
       }
	 
}
