/*
 * Keeps two SQLite tables in one local database: a photo table of cover strings grouped by a
 * numeric type, and an operation log of actions with URLs, timestamps and a send status. The
 * constructor builds the DatabaseHelper and creates both tables at once, so the other methods can
 * assume the tables exist. Log rows enter with status "0" through saveOperationLog, showOperateLog
 * reads back up to 30 of those, and deleteOperateLog removes one by its _ID. Photo rows pass
 * through savePhoto, which asks showPhoto first so a cover is stored once per type, and the delete
 * methods remove rows by type or by cover and type.
 */
package com.dalvonix.twilightwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.twilightwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Each method asks this helper for a database handle on every call; no handle is kept between
	 * calls.
	 */
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs here so the tables exist before any query; IF NOT EXISTS makes building a second
		// instance harmless.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (" + "_ID INTEGER PRIMARY KEY," + "COVER " + " VARCHAR, "
		        + "Type VARCHAR" + ");";

		// Each CREATE has its own try, so a failure on the photo table still lets the log table be
		// attempted; errors are only logged.
		try {
			db.execSQL(sql);
		} catch (android.database.SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
		        + "("
		        + "_ID INTEGER PRIMARY KEY,"
		        + "ACTION" + " VARCHAR,"
		        + "TIMESTAMP" + " VARCHAR,"
		        + "URL" + " VARCHAR,"
		        + "SEND_STATUS" + " VARCHAR"
		        + ");";

		try {
			db.execSQL(sql);
		} catch (android.database.SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * save the operation record to local
	 * 
	 * @param action
	 * @param url
	 * @return
	 */
	public boolean saveOperationLog(String action, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		// Stays false when the insert throws, so the caller learns of failure only through the
		// return value.
		boolean flag = false;
		try {
			// TIMESTAMP holds the current epoch milliseconds as text, and SEND_STATUS starts as
			// "0", the value showOperateLog filters on.
			db.execSQL(sql.toString(), new Object[] {
				action, String.valueOf(System.currentTimeMillis()), url, String.valueOf(0)
			});
			flag = true;
		} catch (android.database.SQLException e) {
		}
		return flag;
	}

	/**
	 * 根据id删除操作日志
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteOperateLog(String id) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns true even when no row has that id, since the count returned by delete is not
			// checked.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] {
				id
			});
			flag = true;
		} catch (android.database.SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean flag = false;
		try {
			// Looking up this exact type and cover first keeps the pair unique: a hit returns true
			// without inserting. A null result from a failed query counts as no match and leads to
			// an insert.
			ArrayList<String> result = showPhoto(type, cover);
			if (result != null && result.size() >= 1) {
				flag = true;
			} else {
				StringBuffer sql = new StringBuffer();
				sql.append("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?").append(")");
				AWLog.i("insert sql :" + sql.toString());
				// Type is bound as text, matching the quoted comparison in showPhoto; for example
				// type 3 is stored and found as "3".
				db.execSQL(sql.toString(), new Object[] {
					cover, String.valueOf(type)
				});
				flag = true;
			}
		} catch (android.database.SQLException e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 显示 操作数据
	 * 
	 * @return
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG");
		sb.append(" where ");
		// Only rows still at status "0" come back, lowest _id first and at most 30 per call.
		sb.append("SEND_STATUS = ").append("\'").append(0).append("\' ");
		sb.append("order by _id limit 30");

		AWLog.i("query sql:" + sb.toString());

		Cursor c = null;
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		try {
			c = db.rawQuery(sb.toString(), null);
			// No rows gives an empty list, while a query error gives null, so callers must handle
			// both.
			if (c == null || !c.moveToFirst()) {
				return data;
			}

			do {
				DalvonixOperateLog log = new DalvonixOperateLog();
				log.setAction(c.getString(c.getColumnIndex("ACTION")));
				log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
				log.setUrl(c.getString(c.getColumnIndex("URL")));
				// The _ID read here is the value deleteOperateLog takes to remove the row.
				log.setId(c.getString(c.getColumnIndex("_ID")));
				data.add(log);
			} while (c.moveToNext());
		} catch (android.database.SQLException ex) {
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
	 * 显示相应类型的封面
	 * 
	 * @param type
	 * @return
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO");
		sb.append(" where ");
		// type is an int, so only digits are appended into the SQL text; cover goes in as a bound
		// argument instead.
		sb.append("Type = ").append("\'").append(type).append("\' ");
		String[] args = null;
		// With no usable cover the filter is by type alone, and every cover of that type is
		// listed, newest first.
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] {
				cover
			};
		}
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());

		Cursor c = null;
		ArrayList<String> data = new ArrayList<String>();
		try {
			c = db.rawQuery(sb.toString(), args);
			if (c == null || !c.moveToFirst()) {
				return data;
			}

			do {
				data.add(c.getString(c.getColumnIndex("COVER")));
			} while (c.moveToNext());
		} catch (android.database.SQLException e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * 删除相应类型的全部封面
	 * 
	 * @param type
	 * @return
	 */
	public boolean deleteAll(String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Removes every photo row whose Type text equals the argument, so type 3 must be
			// passed as "3".
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {
				type
			});
			flag = true;
		} catch (android.database.SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public boolean deletePhotoByType(String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Runs the same delete as deleteAll.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {
				type
			});
			flag = true;
		} catch (android.database.SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public boolean deletePhoto(String cover, String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Both values must match; the same cover saved under another type is left in place.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {
			        cover, type
			});
			flag = true;
		} catch (android.database.SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

}
