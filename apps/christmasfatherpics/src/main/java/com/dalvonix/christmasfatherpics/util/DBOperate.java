/*
 * Stores two kinds of local records in one SQLite database: photo covers grouped by a type, and a
 * log of actions with URLs. The constructor opens the database through DatabaseHelper and creates
 * both tables if they are absent, so every method can run right after construction. Log rows are
 * inserted with SEND_STATUS "0", read back oldest first, at most 30 per call, and removed by id.
 * Failures are caught and returned as false or null rather than thrown.
 */
package com.dalvonix.christmasfatherpics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.christmasfatherpics.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	// If you change the database schema, you must increment the database
	// version.
	private static final int DATABASE_VERSION = 1;
	// db name
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	/**
	 * Every method asks this helper for a database on each call, and none of them closes it.
	 */
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// This runs each time an instance is built. The IF NOT EXISTS clauses leave existing
		// tables and rows untouched on later runs.
		createTable();
	}
	/**
	 * create table.
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (");
		sql.append("_ID").append(" INTEGER PRIMARY KEY,");
		sql.append("COVER").append("  VARCHAR, ");
		sql.append("Type").append(" VARCHAR");
		sql.append(");");
		try {
			db.execSQL(sql.toString());
		} catch (SQLException ex) {
			// The error is only logged, so the second table is still attempted. A missing table
			// shows up only when a later query fails.
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		sql = new StringBuffer("CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(");
		sql.append("_ID").append(" INTEGER PRIMARY KEY,");
		sql.append("ACTION").append(" VARCHAR,");
		sql.append("TIMESTAMP").append(" VARCHAR,");
		sql.append("URL").append(" VARCHAR,");
		sql.append("SEND_STATUS").append(" VARCHAR");
		sql.append(");");
		try {
			db.execSQL(sql.toString());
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
		// A null String goes to the Object overload of String.valueOf, so a null action or url is
		// stored as the text "null". The timestamp is epoch milliseconds as text, and "0" marks
		// the row as not yet sent.
		Object[] args = new Object[] { String.valueOf(action), String.valueOf(System.currentTimeMillis()),
				String.valueOf(url), "0" };
		boolean result ;
		try {
			db.execSQL(sql.toString(), args);
			result = true;
		} catch (SQLException e) {
			result = false;
		}
		return result;
	}
	
	public boolean deleteOperateLog(String id) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns true whenever no SQLException occurs, even when no row has that id.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		try {
			// With a usable cover the lookup matches both type and cover. If StringUtil.isNotNull
			// rejects cover, it matches type alone, so any existing photo of that type counts as a
			// duplicate. A null list from a failed query falls through to the insert.
			ArrayList<String> list = showPhoto(type ,cover);
			if (list != null && list.size() >= 1) {
				result = true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type is bound as text, so 3 becomes "3". This is the same form that showPhoto
				// binds when it matches rows.
				db.execSQL(sql.toString(), new Object[] { String.valueOf(cover), String.valueOf(type) });
				result = true;
			}
		} catch (SQLException e) {
		}
		return result;
	}
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ArrayList<DalvonixOperateLog> retval = null;
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		// Only rows still marked "0" are returned. No method here changes SEND_STATUS, so a row
		// leaves this result only when it is deleted.
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Ascending _id returns the oldest inserts first.
		sb.append("order by _id limit 30");
		
		AWLog.i("query sql:"+sb.toString());
		Cursor cursor = null;
		retval = new ArrayList<DalvonixOperateLog>();
		try {
			cursor = db.rawQuery(sb.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(cursor.getString(cursor.getColumnIndex("ACTION")));
					log.setTimestamp(cursor.getString(cursor.getColumnIndex("TIMESTAMP")));
					log.setUrl(cursor.getString(cursor.getColumnIndex("URL")));
					log.setId(cursor.getString(cursor.getColumnIndex("_ID")));
					retval.add(log);
				} while (cursor.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// Returns null on a query error but an empty list when no rows match, so callers must
			// handle both.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retval;
	}
	public ArrayList<String> showPhoto(int type ,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<String> retval = null;
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		// Newest rows come first, so covers appear in reverse insert order.
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		Cursor cursor = null;
		retval = new ArrayList<String>();
		try {
			cursor = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));

			if (cursor != null && cursor.moveToFirst()) {
				do {
					retval.add(cursor.getString(cursor.getColumnIndex("COVER")));
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retval;
	}
	
	public boolean deleteAll(String type) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			// Removes every photo row of the given type. The type must be the text form used on
			// insert, such as "3". Returns true even when nothing matched.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	

	
	public boolean deletePhotoByType(String type) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			// Runs the same delete as deleteAll.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	public boolean deletePhoto(String cover ,String type) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
