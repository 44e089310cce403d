/*
 * Keeps two SQLite tables: DALVONIX_PHOTO, which holds cover strings grouped by a numeric type
 * stored as text, and DALVONIX_OPERATION_LOG, which holds action/URL records with a millisecond
 * timestamp and a SEND_STATUS of "0". The constructor creates both tables, so every later method
 * can query them. savePhoto first asks showPhoto whether the cover is already stored, to avoid
 * duplicate rows. showOperateLog hands out the oldest unsent log rows with their ids, which
 * callers pass back to deleteOperateLog. Most failures are reported as a false or null return
 * instead of an exception.
 */
package com.dalvonix.coolcolorwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.coolcolorwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	
	public DBOperate(Context context) {  
        dbHelper = new DatabaseHelper(context,DATABASE_NAME,null,DATABASE_VERSION);  
        // Runs on every construction; the IF NOT EXISTS clauses make repeated calls harmless.
        createTable();
    }
	
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Type is declared VARCHAR, so integer types are written and compared as their
        // String.valueOf text.
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+"COVER  VARCHAR, Type VARCHAR);";
        // Each table is created in its own try, so a failure on the first still lets the second be
        // attempted.
        try{
        	db.execSQL(sql);
        }catch (SQLException sqe){
        	AWLog.i("create table or open db err" + sqe.getMessage());
        }

        sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,";
        sql += "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
        try{
        	db.execSQL(sql);
        }catch (SQLException sqe){
        	AWLog.i("create table or open db err" + sqe.getMessage());
        }
	}
	
	public boolean saveOperationLog(String action, String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean success = false;
        StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
        sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
        sql.append("?,?,?,?");
        sql.append(")");
        try {
        	db.execSQL(sql.toString(), new Object[]{action,
        			String.valueOf(System.currentTimeMillis()), url, String.valueOf(0)});
        	success = true;
        } catch (SQLException se) {
        	
        }
        // An SQLException is swallowed, leaving success false.
        return success;
	}
	
	public boolean deleteOperateLog(String id) {
    	try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Returns true even when no row has that id, because the deleted-row count is ignored.
            db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
	}
	
	public boolean savePhoto(String cover,int type){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean success = false;
        try {
        	// If StringUtil.isNotNull rejects cover, showPhoto drops the COVER condition, so any
        	// stored row of this type counts as a match and nothing is inserted.
        	ArrayList<String> cs = showPhoto(type, cover);
        	// A null result (query error) falls through to the insert.
        	if(cs!=null&&cs.size()>=1){
        		//收藏夹已经有该组图集的图片了
        		success = true;
        	}else{
        		StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
                sql.append("(COVER,Type)").append(" values (");
                sql.append("?");
                sql.append(",?)");
                AWLog.i("insert sql :" + sql.toString());
                db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
                success = true;
        	}
        } catch (SQLException se) {
        	
        }
        return success;
	}

	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase(); 
		StringBuffer sb = new StringBuffer(); 
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		// Compared as the text '0' because saveOperationLog stores the status as a string.
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Ascending _id with limit 30 returns at most 30 rows, oldest first.
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<DalvonixOperateLog> datalist = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
        try {
        	c = db.rawQuery(sb.toString(), null);
        	if(c!=null && c.moveToFirst()){
        		do{
        			DalvonixOperateLog data = new DalvonixOperateLog();
        			data.setAction(c.getString(c.getColumnIndex("ACTION")));
        			data.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
        			data.setUrl(c.getString(c.getColumnIndex("URL")));
        			// The row id is kept as text so it can be passed straight to deleteOperateLog.
        			data.setId(c.getString(c.getColumnIndex("_ID")));
        			datalist.add(data);
        		}while(c.moveToNext());
        	}
        } catch (SQLException e) {
            e.printStackTrace();
            // A null return signals a query error, as distinct from an empty list meaning nothing
            // is pending; the finally block still closes the cursor.
            return null;
        } finally {
        	if(c!=null){
        		c.close();
        	}
        }
        return datalist;
	}
	
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		StringBuffer sb = new StringBuffer(); 
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// The cover filter is optional; without it, every cover of the type is returned.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		// Newest rows come first.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
        ArrayList<String> pathlist = new ArrayList<String>();
        Cursor c = null;
        try {
        	c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
        	if(c!=null && c.moveToFirst()){
        		do{
        			pathlist.add(c.getString(c.getColumnIndex("COVER")));
        		}while(c.moveToNext());
        	}
        } catch (SQLException e) {
            return null;
        } finally {
        	if(c != null){
        		c.close();
        	}
        }
        return pathlist;
	}
	
	/**
	 * Deletes every photo row of the given type, the same statement that deletePhotoByType runs.
	 */
	public boolean deleteAll(String type) {
    	try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO"," Type = ? ", new String[]{type});
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
	}
	
	public boolean deletePhotoByType(String type) {
    	try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO"," Type = ? ", new String[]{type});
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
	}
	
	public boolean deletePhoto(String cover,String type) {
    	try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Both values must match; type must be the same text that savePhoto wrote, for example
            // "3" for type 3.
            db.delete("DALVONIX_PHOTO"," COVER = ? and Type = ? ", new String[]{cover,type});
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
	}
}
