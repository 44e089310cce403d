/*
 * Wraps a SQLite database with two tables: DALVONIX_PHOTO, which holds image paths (COVER) grouped
 * by a Type string, and DALVONIX_OPERATION_LOG, which holds action records with a SEND_STATUS
 * flag. The constructor creates both tables, so any instance can be used right away. Photo rows
 * are added through savePhoto, which first calls showPhoto to skip duplicates, and are removed by
 * type or by path and type. Log rows are written by saveOperationLog with status "0", read back in
 * batches by showOperateLog, and removed one at a time by deleteOperateLog using the id it
 * reports.
 */
package com.dalvonix.animalwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.animalwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

	public DatabaseHelper dbHelper;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context ctx) {
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		// Create tables if they don't already exist
		createTable();
	}

	/**
	 * Both statements use IF NOT EXISTS, so this runs on every construction without touching
	 * existing rows. Each statement has its own try, so if the first one fails the second still
	 * runs.
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// create photo table
		String photoSQL = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(photoSQL);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		// create dalvonix_operate table
		String createSQL = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG("
				+ "_ID INTEGER PRIMARY KEY,ACTION VARCHAR,"
				+ "TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(createSQL);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean saveOperationLog(String action, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		boolean result = false;
		try {
			// TIMESTAMP is stored as the text of the current epoch milliseconds, and SEND_STATUS
			// is stored as "0", which is the value showOperateLog selects on. Any SQLException
			// leaves result false.
			db.execSQL(sql.toString(), new Object[] { action, String.valueOf(System.currentTimeMillis()), url, "0" });
			result = true;
		} catch (SQLException ex) {
		}
		return result;
	}
	
	/**
	 * id is the _ID string that showOperateLog puts into each DalvonixOperateLog.
	 */
	public boolean deleteOperateLog(String id) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean savePhoto(String path, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		try {
			// Looks up rows with this exact path and type. A match returns true without inserting,
			// so repeated saves keep one row per path and type. A null list, which comes from a
			// failed query, is treated as no match.
			ArrayList<String> tem = showPhoto(type, path);
			if (tem == null || tem.size() < 1) {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :" + sql.toString());
				// type is stored as its decimal text, which matches the quoted value that
				// showPhoto compares against.
				db.execSQL(sql.toString(), new Object[] { path, String.valueOf(type) });
				result = true;
			} else {
				result = true;
			}
		} catch (SQLException ex) {

		}
		return result;
	}

	// !!!must close cursor
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		// Returns at most 30 rows whose SEND_STATUS is '0', oldest _id first, or null if the query
		// throws. The cursor is closed in finally on both paths.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<DalvonixOperateLog> logs = new ArrayList<DalvonixOperateLog>();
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
						log.setId(cursor.getString(cursor.getColumnIndex("_ID")));
						logs.add(log);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return logs;
	}
	
	// !!!must close cursor
	public ArrayList<String> showPhoto(int type, String file) {
		// Returns the COVER values for one type, newest _id first. With a null or empty file every
		// row of the type is returned; otherwise only rows with that path, which is bound as a
		// parameter. Example: after savePhoto("/a.jpg", 2) and savePhoto("/b.jpg", 2),
		// showPhoto(2, null) gives ["/b.jpg", "/a.jpg"].
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		if (StringUtil.isNotNull(file)) {
			sb.append("and COVER = ? ");
			args = new String[] { file };
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), args);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						result.add(cursor.getString(cursor.getColumnIndex("COVER")));
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException ex) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Removes every photo row of the given type, which is the same delete that deletePhotoByType
	 * runs. type must be the decimal text that savePhoto stored, e.g. "2".
	 */
	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean deletePhotoByType(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes only the row that matches both path and type. result is true even when no row
	 * matched.
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover, type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
