/*
 * Keeps two SQLite tables behind a DatabaseHelper: photo covers grouped by a numeric type, and
 * operation log rows with a send status. The constructor builds the helper and creates both tables
 * if they are missing, so every later method can query them directly. saveOperationLog inserts
 * rows with status "0", showOperateLog reads up to 30 of those oldest first, and deleteOperateLog
 * removes one by its id. savePhoto calls showPhoto first so that a cover/type pair already stored
 * is not inserted again.
 */
package com.dalvonix.funnyquotespics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.funnyquotespics.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Wraps the DALVONIX_PHOTO and DALVONIX_OPERATION_LOG tables.
 */
public class DBOperate {
	/**
	 * Passed to DatabaseHelper together with the file name below.
	 */
	private final static int DATABASE_VERSION = 1;
	
	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	public DBOperate(Context context){
		// dbHelper is declared at the end of the class and must be set before createTable runs. IF
		// NOT EXISTS makes building several instances harmless.
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}
	
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String createTableSql = 
			"CREATE TABLE " +
			"IF NOT EXISTS " +
			"DALVONIX_PHOTO" +
			" (_ID INTEGER PRIMARY KEY," +
			"COVER" + "  VARCHAR," +
			"Type" + " VARCHAR" +
			");";
		// Each CREATE has its own try, so a failure on the photo table still lets the log table be
		// created. Errors are only logged, never thrown.
		try{
			db.execSQL(createTableSql);
		}catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		
		createTableSql = 
			"CREATE TABLE " +
			"IF NOT EXISTS " +
			"DALVONIX_OPERATION_LOG" +
			"(_ID INTEGER PRIMARY KEY," +
			"ACTION" + " VARCHAR," +
			"TIMESTAMP" + " VARCHAR," +
			"URL" + " VARCHAR," +
			"SEND_STATUS" + " VARCHAR" +
			");";
		try{
			db.execSQL(createTableSql);
		}catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	
	/**
	 * save operate log 
	 */
	public boolean saveOperationLog(String action,String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The four placeholders are bound in column order, and SEND_STATUS is always written as
		// "0".
		StringBuffer sb = new StringBuffer("insert into ")
					.append("DALVONIX_OPERATION_LOG")
					.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)")
					.append(" values (")
					.append("?,")
					.append("?,")
					.append("?,")
					.append("?")
					.append(")");
		try{
			// String.valueOf turns a null action or url into the text "null", not SQL NULL.
			db.execSQL(sb.toString(), new Object[] {
					String.valueOf(action),
					String.valueOf(System.currentTimeMillis()),
					String.valueOf(url),
					"0" });
			return true;
		}catch (SQLException ex) {
			return false;
		}
	}


	public boolean deleteOperateLog(String logId){
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The deleted row count is ignored, so true is returned even when no row has that id.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { logId });
			return true;
		}catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * save by cover and type for avoid duplicated insert
	 */
	public boolean savePhoto(String cover,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
			// If StringUtil.isNotNull rejects cover, showPhoto filters by type alone, and any row
			// of that type makes this return true without inserting. A null result counts as no
			// match, and the insert goes ahead.
			ArrayList<String> arrayList = showPhoto(type,cover);
			if(arrayList!=null&&arrayList.size()>=1){
				return true;
			}
			StringBuffer sb = new StringBuffer("insert into ")
			.append("DALVONIX_PHOTO")
			.append("(COVER,Type)")
			.append(" values (")
			.append("?")
			.append(",?)");
			AWLog.i("insert sql :"+sb.toString());
			// The int type is stored as text, for example 3 becomes "3".
			db.execSQL(sb.toString(), new Object[] { String.valueOf(cover), String.valueOf(type) });
		}catch (SQLException ex) {
			return false;
		}
		return true;
	}
	
	public ArrayList<DalvonixOperateLog> showOperateLog(){

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sb = new StringBuffer();
		// The quoted '0' matches the "0" written by saveOperationLog. Ascending _id returns the
		// oldest unsent rows, at most 30.
		sb.append("select * from ")
		  .append("DALVONIX_OPERATION_LOG")
		  .append(" where ")
		  .append("SEND_STATUS").append(" = '").append(0).append("' ")
		  .append("order by _id limit 30");
		
		AWLog.i("query sql:"+sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						DalvonixOperateLog log = new DalvonixOperateLog();
						log.setAction(cursor.getString(cursor.getColumnIndex("ACTION")));
						log.setTimestamp(cursor.getString(cursor.getColumnIndex("TIMESTAMP")));
						log.setUrl(cursor.getString(cursor.getColumnIndex("URL")));
						// SEND_STATUS is not copied into the log object.
						log.setId(cursor.getString(cursor.getColumnIndex("_ID")));
						data.add(log);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// null signals an SQL error, while an empty list means no unsent rows.
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return data;
	
	}
	/**
	 * query cover
	 */
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
			
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ")
		  .append("DALVONIX_PHOTO")
		  .append(" where ")
		  .append("Type").append(" = '").append(type).append("' ");
		String[] selectionArgs = null;
		if(StringUtil.isNotNull(cover)) {
		 // The cover is bound as a parameter rather than written into the SQL text.
		 sb.append("and ").append("COVER").append(" = ? ");
		 selectionArgs = new String[] { cover };
		}
		  // Newest rows come first.
		  sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		
		ArrayList<String> data = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), selectionArgs);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String cover_result = cursor.getString(cursor.getColumnIndex("COVER"));
						data.add(cover_result);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException e) {
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return data;
	}
	
	/**
	 * delete cover recored by type
	 */
	public boolean deleteAll(String type){
		try{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Runs the same delete as deletePhotoByType.
		db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		}catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean deletePhotoByType(String type){
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		}catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean deletePhoto(String cover,String type){
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// A row is removed only when both cover and type match.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {  cover ,type });
		}catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

		
	public DatabaseHelper dbHelper;
}
