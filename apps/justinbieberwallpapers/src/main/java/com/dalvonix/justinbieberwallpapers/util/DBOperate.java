/*
 * Keeps a local SQLite store with two tables: saved wallpaper covers keyed by a numeric type, and
 * an operation log of actions and URLs waiting to be sent. The constructor opens the helper and
 * creates both tables, so every other method can assume they exist. Log rows enter with
 * SEND_STATUS "0". showOperateLog reads up to 30 such rows in insertion order, and
 * deleteOperateLog removes one by its _ID. Photo rows are added only when not already present, and
 * are removed by type or by cover and type.
 */
package com.dalvonix.justinbieberwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.justinbieberwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

	/***************************** 数据库操作 ************************************/
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper dbHelper = null;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// createTable runs on every construction; IF NOT EXISTS makes repeat runs harmless. A
		// failure on either table is only logged, so the second table is still attempted.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String sql = "CREATE TABLE IF NOT EXISTS"
				+ " DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY," +
						"COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		//OPERATION LOG
		sql = "CREATE TABLE IF NOT EXISTS"
			+ " DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY," +
					"ACTION VARCHAR," +
					"TIMESTAMP VARCHAR," +
					"URL VARCHAR," +
					"SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	

	/**
	 * Returns true once the insert runs without SQLException. The timestamp is milliseconds since
	 * the epoch stored as text. SEND_STATUS "0" is exactly the value showOperateLog selects, so a
	 * new row stays pending until it is deleted.
	 */
	public boolean saveOperationLog(String action ,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)")
				.append(" values (?,?,?,?)");
		try {
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url, "0" });
			result = true;
		} catch (SQLException e) {
			result = false;
		}
		
		return result;
	}
	
	
	/**
	 * id is the _ID text read by showOperateLog. True means no SQLException occurred, even when no
	 * row matched.
	 */
	public boolean deleteOperateLog(String id){
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", 
						new String[] { id });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Inserts a cover only if showPhoto finds no row for the same type and cover; an existing
	 * match also returns true. Type is stored as its decimal text, e.g. 3 as "3", which the
	 * String-typed delete methods must match. An SQLException leaves the result false.
	 */
	public boolean savePhoto(String cover,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		try {
			// When StringUtil.isNotNull rejects cover, showPhoto filters by type alone, so any row
			// of that type counts as already saved.
			ArrayList<String> photos = showPhoto(type,cover);
			if (photos != null && photos.size() >= 1){
				result = true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)")
						.append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[] { cover,
						String.valueOf(type) });
				result = true;
			}
		} catch (SQLException e) {

		}

		return result;
	}

	
	/**
	 * Returns at most 30 pending rows (SEND_STATUS '0'), lowest _ID first. It gives an empty list
	 * when there are none, or null on SQLException, and the cursor is closed on every path.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog(){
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
				DalvonixOperateLog log;
				do {
					log = new DalvonixOperateLog();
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
	 * 按类型查询图片，cover不为空时同时按cover过滤
	 * 
	 * @param type
	 * @param cover
	 * @return
	 */
	public ArrayList<String> showPhoto(int type,String cover) {
		// Arguments are collected in the same order as their ? placeholders. With type 2 and cover
		// "a.jpg" the query binds ["2", "a.jpg"]; with no cover it binds only ["2"]. Results come
		// newest _ID first, as an empty list when nothing matches or null on SQLException.
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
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
				String str = null;
				do {
					str =c.getString(c.getColumnIndex("COVER"));
					data.add(str);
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
	 * Removes every photo row whose Type text equals type; deletePhotoByType runs the same
	 * statement.
	 */
	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? "
					, new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	

	public boolean deletePhotoByType(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? "
					, new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	
	/**
	 * Removes the rows matching both cover and type. Like the other deletes, it reports true
	 * whenever no SQLException occurs, whatever the number of rows removed.
	 */
	public boolean deletePhoto(String cover,String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? "
					, new String[] { cover ,type});
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}


}
