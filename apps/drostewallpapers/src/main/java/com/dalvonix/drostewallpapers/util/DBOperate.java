/*
 * Stores wallpaper cover URLs and a user-action log in a local SQLite database opened through
 * DatabaseHelper. The constructor creates both tables, so every later method can assume they
 * exist. Log rows are inserted with SEND_STATUS '0', read back in batches of up to 30 by
 * showOperateLog, and removed one at a time by id. Cover rows are grouped by a numeric type;
 * savePhoto first asks showPhoto whether the cover is already stored, so a cover/type pair is
 * inserted only once. SQL errors do not propagate: write and delete methods return false, and
 * queries return null.
 */
package com.dalvonix.drostewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.drostewallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {


	public DatabaseHelper dbHelper = null;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		// createTable runs right away, so both tables exist before any other method here uses the
		// helper.
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}

	/**
	 * 数据库表初始化操作
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String createPhotoSql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO " + "(_ID INTEGER PRIMARY KEY," + "COVER  VARCHAR,"
				+ " Type VARCHAR);";

		try {
			// IF NOT EXISTS makes repeated construction harmless; each CREATE has its own try, so
			// a failure on the photo table still lets the log table be attempted.
			db.execSQL(createPhotoSql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		String createOplogSql =
				"CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
						+ "(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(createOplogSql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * 保存用户行为日志
	 */
	public boolean saveOperationLog(String action, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		// The timestamp is stored as the text of the current epoch milliseconds, and SEND_STATUS
		// is set to '0', the value showOperateLog filters on.
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,");
		sql.append("'").append(System.currentTimeMillis()).append("',");
		sql.append("?,");
		sql.append("'").append(0).append("'");
		sql.append(")");
		boolean flag = true;
		try {
			// action and url are bound as arguments, so their text never becomes part of the
			// statement.
			db.execSQL(sql.toString(), new Object[] { action, url });
		} catch (SQLException e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 根据ID删除日志
	 */
	public boolean deleteOperateLog(String id) {
		boolean flag = true;
		try {
			SQLiteDatabase wpdb = dbHelper.getReadableDatabase();
			// Deleting an id that matches no row raises no error, so the result is still true.
			wpdb.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 保存封面图
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean flag = false;

		ArrayList<String> tmp = null;
		try {
			// Any stored row returned for this type and cover counts as a duplicate and returns
			// true without inserting. When cover fails StringUtil.isNotNull, showPhoto drops the
			// COVER filter, so any existing row of the type counts.
			tmp = showPhoto(type, cover);
			if (tmp != null && tmp.size() >= 1) {
				flag = true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				// The int type is written as quoted text, e.g. type 2 is stored as '2', which is
				// the form the delete methods must pass as typeStr.
				sql.append(",'").append(type).append("')");

				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[] { cover });
				flag = true;
			}
		} catch (SQLException e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 获取日志
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Ascending _id with limit 30 returns the oldest unsent rows first, at most 30 per call.
		sb.append("order by _id").append(" limit 30");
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
			// A query error returns null while an empty result returns an empty list, so callers
			// must check both.
			data = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * 获取封面图
	 */
	public ArrayList<String> showPhoto(int type, String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		String[] selectionArgs = null;
		if (StringUtil.isNotNull(url)) {
			sb.append("and COVER = ? ");
			selectionArgs = new String[] { url };
		}
		// Newest covers come first because rows are ordered by descending _id.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), selectionArgs);
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			// On an SQL error the result is null rather than the partly filled list.
			data = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * Deletes all photos of the given type.
	 */
	public boolean deleteAll(String typeStr) {
		boolean flag = true;
		try {
			SQLiteDatabase wpdb = dbHelper.getReadableDatabase();
			// Runs the same delete as deletePhotoByType; typeStr must match the stored text, e.g.
			// "3" for covers saved with type 3.
			wpdb.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { typeStr });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	public boolean deletePhotoByType(String typeStr) {
		boolean flag = true;
		try {
			SQLiteDatabase wpdb = dbHelper.getReadableDatabase();
			wpdb.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { typeStr });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 根据URL和Type删除数据
	 */
	public boolean deletePhoto(String url, String typeStr) {
		boolean flag = true;
		try {
			SQLiteDatabase wpdb = dbHelper.getReadableDatabase();
			// Only rows where both the cover URL and the type text match are removed.
			wpdb.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { url, typeStr });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}
}
