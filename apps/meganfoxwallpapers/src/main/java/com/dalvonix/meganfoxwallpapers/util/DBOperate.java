/*
 * Keeps a SQLite database with two tables: a photo table that pairs a cover URL with a type
 * string, and an operation log that holds an action, a timestamp, a URL and a send status. The
 * constructor creates both tables before any other call, so every later method can rely on them.
 * Writes use parameterized execSQL or delete. Reads run a query, copy the cursor rows into an
 * ArrayList and close the cursor in finally. savePhoto checks through showPhoto before it inserts,
 * and most failures come back as false or null instead of an exception.
 */
package com.dalvonix.meganfoxwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.meganfoxwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public  DatabaseHelper dbHelper;

    public DBOperate(Context context){

    	dbHelper = new DatabaseHelper(context,
            			DATABASE_NAME, null, DATABASE_VERSION);
    	// Runs on every construction; IF NOT EXISTS makes the repeat a no-op once the tables
    	// exist.
    	createTable();
    }

    public void createTable(){

    	SQLiteDatabase db  = dbHelper.getWritableDatabase();

        // _ID INTEGER PRIMARY KEY aliases SQLite's rowid, so inserts that omit it get the next id
        // automatically.
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO "
			                              +"(_ID INTEGER PRIMARY KEY,"
			                              +"COVER  VARCHAR, Type VARCHAR);";
    	// Each CREATE has its own try, so a failure on the photo table still lets the log table be
    	// attempted.
    	try{
    	    db.execSQL(sql);
    	}catch(SQLException ex){
    		AWLog.i("create table or open db err"+ex.getMessage());
    	}

    	sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
        		+"(_ID INTEGER PRIMARY KEY,"
            	+"ACTION VARCHAR,"
            	+"TIMESTAMP VARCHAR,"
        		+"URL VARCHAR,"
            	+"SEND_STATUS VARCHAR);";
		    	try{
		    	    db.execSQL(sql);
		    	}catch(SQLException ex){
		    		AWLog.i("create table or open db err"+ex.getMessage());
		    	}
    }

    public boolean saveOperationLog(String action,String url){

    	SQLiteDatabase db  = dbHelper.getWritableDatabase();

    	StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
    	sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)")
    	   .append(" values (");
    	sql.append("?,");
    	sql.append("?,");
    	sql.append("?,");
    	// SEND_STATUS is written as the literal '0', the same value showOperateLog filters on, so
    	// every new row counts as unsent.
    	sql.append("'").append(0).append("'");
    	sql.append(")");

    	try {
			// The timestamp is stored as epoch milliseconds in text form, and only the first three
			// placeholders are bound.
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url });
    	} catch (SQLException e) {
			return false;
    	}

    	return true;
    }

    public boolean deleteOperateLog(String logId){

        try {

			SQLiteDatabase db  = dbHelper.getReadableDatabase();
        	// The call returns true whether or not any row matched logId; only a SQLException
        	// gives false.
        	db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { logId });

    		return true;
		}catch (SQLException e) {
			e.printStackTrace();
		}
        return false;
    }

    public boolean savePhoto(String url,int type){

    	SQLiteDatabase db  = dbHelper.getWritableDatabase();

    	try {

    		// When StringUtil.isNotNull(url) is false, showPhoto filters by type alone, so any
    		// existing photo of that type blocks the insert.
    		ArrayList<String> photos = showPhoto(type, url);

    		// A null result (query error) is treated like "not found" and also leads to an insert.
    		if(photos==null||photos.size()<1){
    	    	StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
    	    	sql.append("(COVER,Type)")
    	    	   .append(" values (");
    	    	sql.append("?");
    	    	sql.append(",?)");

    	    	AWLog.i("insert sql :"+sql.toString());

    			db.execSQL(sql.toString(), new Object[] { url, String.valueOf(type) });

    		}
		}catch (SQLException e) {
    		return false;
		}


    	// Returns true both when a row was inserted and when the pair already existed and nothing
    	// was written.
    	return true;
    }

    public ArrayList<DalvonixOperateLog> showOperateLog(){

    	SQLiteDatabase db  = dbHelper.getWritableDatabase();

    	StringBuffer sb = new StringBuffer();
        sb.append("select * from DALVONIX_OPERATION_LOG where ");
        // Nothing in this class ever changes SEND_STATUS, so rows leave this query only through
        // deleteOperateLog.
        sb.append("SEND_STATUS = '").append(0).append("' ");
        // Oldest first, at most 30 rows per call.
        sb.append("order by _id limit 30");

        AWLog.i("query sql:" + sb.toString());
        ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
        Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
		    if (null != c && c.moveToFirst()) {
		        do {
		        	DalvonixOperateLog item = new DalvonixOperateLog();
		        	item.setAction(c.getString(c.getColumnIndex("ACTION")));
		        	item.setTimestamp(c
		                        .getString(c.getColumnIndex("TIMESTAMP")));
		        	item.setUrl(c.getString(c.getColumnIndex("URL")));
		        	// The id is read as a string so it can be handed back unchanged to
		        	// deleteOperateLog.
		        	item.setId(c.getString(c.getColumnIndex("_ID")));
		        	data.add(item);
		        } while (c.moveToNext());
		    }
		} catch (SQLException ex) {
			ex.printStackTrace();
			// A query error gives null, while no matching rows gives an empty list; callers must
			// tell the two apart.
			return null;
		}finally{
			if(c!=null){
				c.close();
			}
		}
        return data;
    }

    public ArrayList<String> showPhoto(int type,String url){

    	SQLiteDatabase db  = dbHelper.getReadableDatabase();

    	StringBuffer sb = new StringBuffer();
    	ArrayList<String> args = new ArrayList<String>();
        sb.append("select * from DALVONIX_PHOTO where ");
        // The type is bound as text, matching savePhoto's String.valueOf, e.g. type 3 is compared
        // as "3".
        sb.append("Type = ? ");
        args.add(String.valueOf(type));
        if(StringUtil.isNotNull(url)){
        	sb.append("and COVER = ? ");
        	args.add(url);
        }
        // Newest rows come first.
        sb.append("order by _id desc");

        AWLog.i("query sql:" + sb.toString());
        ArrayList<String> data = new ArrayList<String>();
        Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
		    if (null != c && c.moveToFirst()) {
		        do {
		        	data.add(c.getString(c.getColumnIndex("COVER")));

		        } while (c.moveToNext());
		    }
		} catch (SQLException ex) {

			return null;
		}finally{
			if(c!=null){
				c.close();
			}
		}
        return data;
    }

    public boolean deleteAll(String type){

        try {

			SQLiteDatabase db  = dbHelper.getReadableDatabase();
        	// The type string must match the stored text form, e.g. "3" for photos saved with type
        	// 3.
        	db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });

    		return true;
		}catch (SQLException e) {
			e.printStackTrace();
		}
        return false;
    }

    public boolean deletePhotoByType(String type){

        try {

			SQLiteDatabase db  = dbHelper.getReadableDatabase();
        	db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {type });

    		return true;
		}catch (SQLException e) {
			e.printStackTrace();
		}
        return false;
    }

    public boolean deletePhoto(String url,String type){

        try {

			SQLiteDatabase db  = dbHelper.getReadableDatabase();
        	// Both conditions must match, so only that URL under that one type is removed.
        	db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {url, type });

    		return true;
		}catch (SQLException e) {
			e.printStackTrace();
		}
        return false;
    }
}
