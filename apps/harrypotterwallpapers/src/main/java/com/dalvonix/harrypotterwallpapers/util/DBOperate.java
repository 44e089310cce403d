/*
 * Stores wallpaper covers and app-usage log rows in a local SQLite database through the helper
 * held in dbHelper. The constructor creates both tables before any other method runs. Inserts and
 * queries use "?" bindings, and every method catches SQLException itself. Photo rows are keyed by
 * a type and cover pair, and savePhoto runs showPhoto first so a pair is stored once. Log rows
 * enter with SEND_STATUS "0", showOperateLog reads them oldest first, and deleteOperateLog removes
 * them by the id it returns.
 */
package com.dalvonix.harrypotterwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.harrypotterwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Wraps DALVONIX_DB.db with two tables: DALVONIX_PHOTO holds covers per type, and
 * DALVONIX_OPERATION_LOG holds usage events with a send status.
 */
public class DBOperate {

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction, so both tables exist before any other method is called; the
		// IF NOT EXISTS clauses make repeat calls harmless.
		this.createTable();
	}

	/**
	 * 建表，如果已经存在，这跳过
	 */
	public void createTable() {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO"
				+" (_ID INTEGER PRIMARY KEY,"
				+"COVER " + " VARCHAR,"
				+" Type VARCHAR"
				+");";
		// A failure here is only logged, so later inserts and queries on the missing table fail
		// and return false or null.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		sql="CREATE TABLE IF NOT EXISTS "
				+"DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,"
				+"ACTION VARCHAR,"
				+"TIMESTAMP VARCHAR,"
				+"URL VARCHAR,"
				+"SEND_STATUS VARCHAR"
				+");";
		
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public DatabaseHelper dbHelper;

	/**
	 * insert logs of using app
	 */
	public boolean saveOperationLog(String action,String url) {
		boolean result = false;
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		try {
			// The timestamp is wall-clock milliseconds stored as text, and the fourth value "0" is
			// the SEND_STATUS that showOperateLog filters on.
			db.execSQL(sql.toString(), new Object[]{action, String.valueOf(System.currentTimeMillis()), url,
					"0" //未发送
			});
			// Only reached when execSQL did not throw; a swallowed SQLException leaves the result
			// false.
			result = true;
		} catch (SQLException e) {

		}
		return result;
	}
	
	/**
	 * delete a log by id
	 */
	public boolean deleteOperateLog(String id){
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// Returns true even when no row has this id, because the count of deleted rows is
			// ignored.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * save a photo unless it is already stored for this type
	 */
	public boolean savePhoto(String cover,int type) {
		boolean result = false;
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		try {
			// If cover fails StringUtil.isNotNull, showPhoto drops the cover filter, so any stored
			// row of this type counts as a match and nothing is inserted. A null result from a
			// failed query skips the check and goes on to insert.
			ArrayList<String> existData = showPhoto(type,cover);
			if (existData != null && existData.size() >= 1) {
				return true;
			}
			StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (");
			sql.append("?");
			sql.append(",?)");
			AWLog.i("insert sql :" + sql.toString());
			// Type is stored as its decimal string, matching the string showPhoto binds when it
			// looks rows up.
			db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
			result = true;
		} catch (SQLException e) {

		}
		return result;
	}
	
	/**
	 * return up to 30 unsent logs
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Ascending _id returns the oldest unsent events first, at most 30 per call.
		sb.append("order by _id limit 30");

		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			AWLog.i("query sql:" + sb.toString());
			c = db.rawQuery(sb.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					DalvonixOperateLog aal = new DalvonixOperateLog();
					aal.setAction(c.getString(c.getColumnIndex("ACTION")));
					aal.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					aal.setUrl(c.getString(c.getColumnIndex("URL")));
					// The id is read back as a string so it can be passed straight to
					// deleteOperateLog.
					aal.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(aal);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// Null means the query failed; no matching rows gives an empty list instead.
			return null;
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}
	

	/**
	 * return all covers of the given type, optionally filtered by cover
	 */
	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();

		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}

		// Newest first, so index 0 is the most recently saved cover for the type.
		sb.append("order by _id desc");

		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			AWLog.i("query sql:" + sb.toString());
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			// Null on a query error, which savePhoto treats as "not stored yet".
			return null;
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}


	/**
	 * Deletes every row of the type. The type must be the decimal string savePhoto stored, e.g.
	 * "3" for type 3.
	 */
	public boolean deleteAll(String type){
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Same statement as deleteAll: all covers of the given type are removed.
	 */
	public boolean deletePhotoByType(String type){
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean deletePhoto(String cover,String type){
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// Both values must match, so the same cover saved under another type is kept.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
