/*
 * Wraps a SQLite database whose constructor opens the helper and creates both tables, so every
 * later call can assume they exist. Photo rows are added through savePhoto, which first asks
 * showPhoto for a matching row to avoid duplicates, and are removed by type or by cover and type.
 * Log rows enter with send status "0" through saveOperationLog, are read back in batches by
 * showOperateLog, and are removed one at a time by the id that query returns.
 */
package com.dalvonix.mileycyruswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.mileycyruswallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Owns the SQLite database: DALVONIX_PHOTO holds cover/type pairs, and DALVONIX_OPERATION_LOG queues
 * actions until they are sent.
 */
public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper dbHelper;

	/**
	 * Runs createTable on every construction; the IF NOT EXISTS clauses make repeated calls leave
	 * existing tables and rows untouched.
	 */
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		createTable();
	}

	/**
	 * 创建表
	 */
	public void createTable() {
		// Each statement has its own try, so a failure creating the photo table is logged and the
		// log table is still attempted.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	
	/**
	 * Returns false only when the insert throws SQLException. TIMESTAMP is the current epoch
	 * milliseconds stored as text. SEND_STATUS "0" is the value showOperateLog filters on, so a
	 * new row is picked up by the next batch.
	 */
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		boolean ret = false;
		try {
			// String.valueOf on a null action or url stores the text "null" rather than SQL NULL.
			db.execSQL(sql.toString(), new Object[] {String.valueOf(action),
					String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0"});
			ret = true;
		} catch (SQLException ex) {
		}
		return ret;
	}
	
	/**
	 * The id is the string that showOperateLog put into each entry. Deleting an id that no longer
	 * exists still returns true.
	 */
	public boolean deleteOperateLog(String id) {
		boolean flg;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] {id});
			flg = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flg = false;
		}		
		return flg;
	}

	/**
	 * Returns true both when a row is inserted and when a matching row already exists, and false
	 * on SQLException, so true means the pair is stored.
	 */
	public boolean savePhoto(String cover,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean ret = false;
		try {
			// If StringUtil.isNotNull rejects cover, this lookup filters on type alone, so any
			// existing row of that type skips the insert. A null result from a failed lookup falls
			// through to the insert.
			ArrayList<String> result = showPhoto(type,cover);
			if(result == null || result.size() < 1){
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[] {String.valueOf(cover), String.valueOf(type)});
				ret = true;
			}else{
				ret = true;
			}
		} catch (SQLException ex) {
		}
		return ret;
	}

	/**
	 * Returns at most 30 unsent rows, oldest first by _id. It gives an empty list when none are
	 * pending and null on SQLException, so callers must tell the two apart.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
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
	 * Returns covers for the type, newest row first. Type is matched against the text of the int,
	 * for example type 3 matches "3". It returns an empty list on no match and null on
	 * SQLException.
	 */
	public ArrayList<String> showPhoto(int type,String cover) {
		// read data
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			// Because the finally block runs before this return, the cursor is still closed.
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}
	
	/**
	 * Type is stored as the text of an int, so type must match that text, for example "3".
	 */
	public boolean deleteAll(String type) {
		boolean flg;
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {type});
			flg = true;
		} catch (SQLException e) {
			e.printStackTrace();			
			flg = false;
		}		
		return flg;
	}

	/**
	 * Same condition as deleteAll: type must be the stored text of the int.
	 */
	public boolean deletePhotoByType(String type) {
		boolean flg;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {type});
			flg = true;
		} catch (SQLException e) {
			e.printStackTrace();			
			flg = false;
		}		
		return flg;
	}
	
	/**
	 * Both values are compared as text, so type must be the int written as a string, for example
	 * "3", to match rows saved by savePhoto.
	 */
	public boolean deletePhoto(String cover,String type) {
		boolean flg;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {cover,type});
			flg = true;
		} catch (SQLException e) {
			e.printStackTrace();			
			flg = false;
		}		
		return flg;
	}
	
}
