/*
 * Keeps a local SQLite store with two tables: wallpaper covers saved under a numeric type, and a
 * queue of user actions waiting to be sent. The constructor opens the database through
 * DatabaseHelper and creates both tables, so the other methods can assume they exist. savePhoto
 * adds a photo row only after showPhoto finds no match; rows are removed by cover and type, or by
 * type alone. Log rows are added with a pending status of "0", read back by showOperateLog in
 * batches of 30 and removed one at a time by id. Most methods catch SQLException around their
 * statement and report it as false or null.
 */
package com.dalvonix.foodwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.foodwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; the IF NOT EXISTS clauses make the repeated statements
		// harmless once the tables exist.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, Type VARCHAR);";

		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			// The failure is only logged at info level, which prints nothing unless AWLog.isDebug
			// is set, so a table that was not created shows up later as a failing query.
			AWLog.i("create table or open db err" + ex.getMessage());
		}

		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,"
				+ "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * 保存用户操作记录
	 * 
	 * @param action
	 * @param url
	 * @return
	 */
	public boolean saveOperationLog(String action, String url) {
		boolean isSucess = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sql = new StringBuffer(
				"insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");

		try {
			// String.valueOf turns a null action or url into the text "null" rather than SQL NULL;
			// TIMESTAMP holds epoch milliseconds as text, and SEND_STATUS starts as "0", the value
			// showOperateLog selects.
			db.execSQL(sql.toString(), new Object[] { String.valueOf(action),
					String.valueOf(System.currentTimeMillis()),
					String.valueOf(url), "0" });

		} catch (SQLException ex) {
			isSucess = false;
		}
		return isSucess;
	}
	
	/**
	 * Returns true whenever delete throws no SQLException, including when no row has that id; id
	 * is the _ID text that showOperateLog stored in each DalvonixOperateLog.
	 */
	public boolean deleteOperateLog(String id) {
		 boolean flag = false;
		 try {
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
		 flag = true;
		 } catch (SQLException e) {
		 flag = false;
		 e.printStackTrace();
		 }
		 return flag;
		 }

	/**
	 * 保存单张桌面的图片,如果数据库中已经存在则不添加.
	 * 
	 * @param cover
	 * @param type
	 * @return
	 */
	public boolean savePhoto(String cover, int type) {
		boolean isSucess = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// The duplicate check reuses showPhoto with the cover as filter; a null or empty cover
			// skips that filter, so any existing row of the type counts as a match and nothing is
			// inserted.
			ArrayList<String> result = showPhoto(type, cover);
			if (result != null && result.size() >= 1) {
				// 说明已经存在则返回true
				isSucess = true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type is stored as the decimal text of the int, matching the quoted literal that
				// showPhoto compares against; for example, type 2 is stored and queried as '2'.
				db.execSQL(sql.toString(), new Object[] {
						String.valueOf(cover), String.valueOf(type) });
			}
		} catch (SQLException ex) {
			isSucess = false;
		}
		return isSucess;
	}

	
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");

		// Only rows still marked "0" are pending; the batch holds the 30 lowest _id values, so the
		// oldest actions come first.
		sb.append("SEND_STATUS = '").append(0).append("' ");

		sb.append("order by _id limit 30");

		AWLog.i("query sql:" + sb.toString());

		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					DalvonixOperateLog log =  new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					// The row id is kept as text so it can be passed straight back to
					// deleteOperateLog.
					log.setId(c.getString(c.getColumnIndex("_ID")));
					
					data.add(log);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// A query error discards any rows already read and returns null rather than an empty
			// list, so callers must check for both.
			data = null;
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return data;
	}
	
	/**
	 * 显示图片：
	 * 一、当cover为null值时，查询当前Type下面的所有的表中的COVER
	 * 二、当cover不为null时，查询当前Type和COVER下面的对应的COVER
	 * 
	 * @param type
	 *            Type of photo
	 * @return image urls
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");

		// Because type is an int, concatenating it cannot break the SQL; the cover text is bound
		// through args instead.
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}

		// Largest _id first.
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
			// On SQLException this returns null, and savePhoto then treats the cover as absent and
			// goes on to the insert.
			data = null;
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		return data;
	}

	/**
	 * 根据类型删除壁纸
	 * 
	 * @param type
	 * @return
	 */
	public boolean deleteAll(String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Removes every photo row of the type and reports true even if none matched; type must
			// be the same decimal text that savePhoto stored.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			flag = true;
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * 根据类型删除收藏夹
	 * 
	 * @param type
	 *            type of photo
	 * @return delete or not
	 */
	public boolean deletePhotoByType(String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Behaves the same as deleteAll: every row whose Type text equals type is removed, and
			// true means only that no SQLException occurred.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			flag = true;
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * Delete wallpaper with cover and type
	 * 
	 * @param cover
	 *            url of wallpaper
	 * @param type
	 *            type of photo
	 * @return delete or not
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Both cover and type must match, so the same cover saved under another type stays.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			flag = true;
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}

		return flag;
	}

}
