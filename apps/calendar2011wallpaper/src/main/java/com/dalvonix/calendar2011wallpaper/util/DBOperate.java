/*
 * Keeps two SQLite tables through a DatabaseHelper: one of photo cover strings grouped by a type
 * number, and an operation log of actions and URLs that waits to be sent. The constructor opens
 * the helper and runs createTable straight away, so both tables exist before any other method is
 * called. Writes report success as a boolean and swallow SQLException. Reads return a list, which
 * is empty when nothing matches and null when the query throws.
 */
package com.dalvonix.calendar2011wallpaper.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.calendar2011wallpaper.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);

		// Safe to run on every construction because both statements use CREATE TABLE IF NOT
		// EXISTS.
		this.createTable();

	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = null;
		try {
			sql = new StringBuffer();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("DALVONIX_PHOTO");
			sql.append(" (");
			sql.append("_ID INTEGER PRIMARY KEY,");
			sql.append("COVER  VARCHAR, ");
			sql.append("Type VARCHAR");
			sql.append(");");
			db.execSQL(sql.toString());
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

		 // Each table has its own try, so a failure creating DALVONIX_PHOTO does not stop the log
		 // table from being created.
		 sql = new StringBuffer();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append("DALVONIX_OPERATION_LOG");
			sql.append("(");
			sql.append("_ID INTEGER PRIMARY KEY,");
			sql.append("ACTION VARCHAR,");
			sql.append("TIMESTAMP VARCHAR,");
			sql.append("URL VARCHAR,");
			sql.append("SEND_STATUS VARCHAR");
			sql.append(");");
			try {
				db.execSQL(sql.toString());
			} catch (SQLException ex) {
				AWLog.i("create table or open db err" + ex.getMessage());
			}
	}

	/**
	 * Inserts the current time in milliseconds as a quoted string, together with SEND_STATUS '0',
	 * which is the value showOperateLog selects as unsent. action and url are bound as parameters,
	 * and false is returned only when execSQL throws.
	 */
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,");
		sql.append("'").append(System.currentTimeMillis()).append("',");
		sql.append("?,");
		sql.append("'").append(0).append("'");
		sql.append(")");
		boolean result = false;
		try {
			db.execSQL(sql.toString(), new Object[] { action, url });
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}
	
	/**
	 * Matches _id against id as a bound string and ignores the delete count, so it returns true
	 * even when no row matched.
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
	
	
	/**
	 * Queries showPhoto first: if any row already exists, nothing is inserted and true is still
	 * returned. A null or empty cover drops the cover filter, so any row of that type counts as a
	 * duplicate. A null result from a failed query lets the insert go ahead.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = null;
		boolean result = false;
		try {
			ArrayList<String> res = showPhoto(type, cover);
			if (res != null && res.size() >= 1) {
				result = true;
			} else {
				sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				// type is an int, so it is written straight into the SQL as a quoted literal, for
				// example '2'; only cover is bound.
				sql.append(",'").append(type).append("')");
				AWLog.i("insert sql :" + sql.toString());

				db.execSQL(sql.toString(), new Object[] { cover });
				result = true;
			}
		} catch (SQLException e) {
		}
		return result;
	}

	/**
	 * Returns at most 30 unsent rows, lowest _id first. SEND_STATUS itself is not copied into the
	 * bean.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = null;
		sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
			// moveToFirst is false on an empty cursor, so the do-while body never runs and the
			// list stays empty.
			if (c != null && c.moveToFirst()) {
				
				do {
					DalvonixOperateLog bean = new DalvonixOperateLog();
					bean.setAction(c.getString(c.getColumnIndex("ACTION")));
					bean.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					bean.setUrl(c.getString(c.getColumnIndex("URL")));
					bean.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(bean);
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
	 * Lists COVER values of one type, highest _id first. A non-empty cover narrows the result to
	 * exact matches; for example, showPhoto(2, null) returns every cover stored with Type '2'.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = null;
		sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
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
	 * Removes every photo row whose Type equals the string. Because savePhoto stored the int as a
	 * quoted literal, passing "2" matches rows saved with type 2.
	 */
	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes all photo rows of the given type, using the same condition as deleteAll.
	 */
	public boolean deletePhotoByType( String type) {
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
	 * Removes only the rows where both cover and type match.
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
