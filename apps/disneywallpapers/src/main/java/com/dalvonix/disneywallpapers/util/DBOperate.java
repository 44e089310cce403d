/*
 * Keeps a local SQLite database, opened through DatabaseHelper, with two tables: DALVONIX_PHOTO
 * holds cover strings grouped by a type value, and DALVONIX_OPERATION_LOG holds actions with a
 * timestamp, a URL and a send status. The constructor builds the helper and creates both tables,
 * so every other method can run straight after construction. saveOperationLog writes rows with
 * status "0". showOperateLog reads those rows back, and deleteOperateLog removes them by _ID.
 * savePhoto calls showPhoto first so the same cover and type pair is stored once. SQL errors come
 * back as false or null rather than as thrown exceptions.
 */
package com.dalvonix.disneywallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.disneywallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// CREATE TABLE IF NOT EXISTS makes this harmless when the database already exists, so each
		// new instance can call it.
		createTable();
	}

	public DatabaseHelper dbHelper;

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, Type VARCHAR);";
		// Each statement has its own try, so a failure on the photo table still lets the log table
		// be created.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "ACTION VARCHAR,"
				+ "TIMESTAMP VARCHAR,"
				+ "URL VARCHAR,"
				+ "SEND_STATUS VARCHAR"
				+ ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	
	/**
	 * String.valueOf turns a null action or url into the text "null" instead of binding SQL NULL.
	 * The timestamp is epoch milliseconds stored as text, and "0" marks the row as unsent so that
	 * showOperateLog will pick it up.
	 */
	public boolean saveOperationLog(String action,String url){
		boolean ret = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)")
		.append(" values (?,?,?,?)");
		
		try {
			db.execSQL(sql.toString(), new Object[] { String.valueOf(action),
					String.valueOf(System.currentTimeMillis()),
					String.valueOf(url), "0" });
			ret = true;
		} catch (SQLException ex) {
		}
		
		return ret;
	}
	
	/**
	 * Returns true even when no row has that _ID, because the count returned by delete is ignored.
	 */
	public boolean deleteOperateLog(String id){
		boolean ret = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{ id } );
			ret = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns true both when a matching row already exists and after a new insert. It returns
	 * false only on SQLException.
	 */
	public boolean savePhoto(String cover, int type) {
		
		boolean ret = false;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {

			// When cover fails StringUtil.isNotNull, showPhoto ignores cover. Any row of that type
			// then counts as a match, and nothing is inserted.
			ArrayList<String> photos = showPhoto(type,cover);
			// showPhoto returns null on a query error, so that case falls through to the insert.
			if (photos != null && photos.size() >= 1) {
				ret = true;
			} else {
				StringBuffer sql = new StringBuffer(
						"insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :"+sql.toString());
				db.execSQL(sql.toString(), new Object[] { String.valueOf(cover),
						String.valueOf(type) });
				ret = true;
			}
		} catch (SQLException ex) {
		}
		return ret;
	}
	
	/**
	 * Returns at most 30 unsent rows (SEND_STATUS '0'), oldest _ID first. It returns an empty list
	 * when none exist and null on SQLException. SEND_STATUS itself is not copied into the result
	 * objects.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
		
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id limit 30");
		
		AWLog.i("query sql:"+sb.toString());
		DalvonixOperateLog result = null;
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(sb.toString(), null);
			
			if (cursor != null && cursor.moveToFirst()) {
				while (true) {
					result = new DalvonixOperateLog();
					int i = cursor.getColumnIndex("ACTION");
					result.setAction(cursor.getString(i));
					
					i = cursor.getColumnIndex("TIMESTAMP");
					result.setTimestamp(cursor.getString(i));

					i = cursor.getColumnIndex("URL");
					result.setUrl(cursor.getString(i));
					
					i = cursor.getColumnIndex("_ID");
					result.setId(cursor.getString(i));
					
					data.add(result);
					
					// moveToFirst has already placed the cursor on a row, so each pass reads one
					// row before advancing. The loop ends on the first failed move.
					if (!cursor.moveToNext())
						break;
				}
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Type is spliced into the SQL as a quoted literal. Cover is bound as a parameter only when it
	 * is set, so args stays null otherwise. Rows come back newest first, and only the COVER column
	 * is collected.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(sb.toString(), args);
			if (cursor != null && cursor.moveToFirst()) {
				while (true) {
					
					data.add(cursor
							.getString(cursor.getColumnIndex("COVER")));
					
					if (!cursor.moveToNext())
						break;
					
				}
			}
			
		} catch (SQLException e) {
			return null;
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Removes every photo row whose Type text equals the argument. It returns true whatever the
	 * number of rows deleted.
	 */
	public boolean deleteAll(String type) {
		boolean ret = false;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
			ret = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Does the same delete as deleteAll and returns true whenever no SQLException occurs.
	 */
	public boolean deletePhotoByType(String type) {
		boolean ret = false;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
			ret = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Both columns must match, so the same cover stored under another type survives.
	 */
	public boolean deletePhoto(String cover, String type) {

		boolean ret = false;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			ret = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

}
