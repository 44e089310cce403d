/*
 * Stores two kinds of rows in one SQLite database: cover strings seen per category type, and user
 * action logs waiting to be sent. The constructor opens the database through DatabaseHelper and
 * creates both tables, so every other method can assume they exist. Logs are inserted with
 * SEND_STATUS "0", which is the only status showOperateLog reads back. Sent entries are then
 * removed one at a time by id. savePhoto calls showPhoto before inserting, so a (Type, COVER) pair
 * is stored at most once through that method.
 */
package com.dalvonix.baseballwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.baseballwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	
	public DatabaseHelper dbHelper;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	

	/**
	 * Creating the tables on each construction is harmless because both statements use IF NOT
	 * EXISTS.
	 */
	public DBOperate(Context ctx) {
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();

	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String createSql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		// Each table has its own try, so a failure on the first table does not stop the second
		// from being created.
		try {
			db.execSQL(createSql);
		} catch (SQLException e) {
			AWLog.i("create table or open db err"+e.getMessage());
		}
		
		createSql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(createSql);
		} catch (SQLException e) {
			AWLog.i("create table or open db err"+e.getMessage());
		}
	}
	
	/**
	 * 保存用户日志
	 * @param action 动作
	 * @param url 壁纸url
	 * @return
	 */
	public boolean saveOperationLog(String action, String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer insertSql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		insertSql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		
		// TIMESTAMP holds epoch milliseconds as a decimal string. SEND_STATUS "0" marks the row as
		// unsent, which is what showOperateLog filters on.
		try {
			db.execSQL(insertSql.toString(), new Object[]{action,
					String.valueOf(System.currentTimeMillis()), url, "0"});
		} catch (SQLException e) {
			return false;
		}
		return true;
	}
	
	public boolean deleteOperateLog(String id){
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The id is the _ID string taken from a row returned by showOperateLog. No error is
			// raised if no row matches.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	

	/**
	 * 保存访问过的id
	 * @param cover 封面
	 * @param type categoryId
	 * @return
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean success = false;
		try {
			// A non-empty result means this cover is already stored for this type, so the method
			// reports success without inserting a duplicate.
			ArrayList<String> covers = showPhoto(type, cover);
			if (covers != null && covers.size() >= 1) {
				return true;
			}
			StringBuffer insertSql = new StringBuffer("insert into DALVONIX_PHOTO");
			insertSql.append("(COVER,Type)").append(" values (?,?)");
			AWLog.i("insert sql :" + insertSql.toString());
			// Type is written as the string form of the int, for example 5 becomes "5", which
			// matches the quoted comparison in showPhoto.
			db.execSQL(insertSql.toString(), new Object[]{cover, String.valueOf(type)});
			success = true;
		} catch (SQLException ex) {
		}
		return success;
	}

	public ArrayList<DalvonixOperateLog> showOperateLog(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sb = new StringBuffer();
		// Returns at most 30 unsent rows, oldest first by _id. An empty table gives an empty list,
		// and an SQLException gives null.
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						DalvonixOperateLog log = new DalvonixOperateLog();
						log.setAction(c.getString(c.getColumnIndex("ACTION")));
						log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
						log.setUrl(c.getString(c.getColumnIndex("URL")));
						log.setId(c.getString(c.getColumnIndex("_ID")));
						data.add(log);
					} while (c.moveToNext());
				}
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
	 * 读取db图片缓存
	 * @param type categoryId
	 * @param cover 封面id 传null全部读取
	 * @return
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		// The int type is placed in the SQL as a quoted literal, while cover is passed as a bound
		// argument.
		sb.append("Type = '").append(type).append("' ");
		String[] selectionArgs = null;
		if(StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			selectionArgs = new String[]{cover};
		}
		// Newest rows come first. A missing table or a query error makes the method return null
		// instead of a list.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), selectionArgs);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						data.add((c.getString(c.getColumnIndex("COVER"))));
					} while (c.moveToNext());
				}
			}
		} catch (SQLException ex) {
			data = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}
	
	

	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean deletePhotoByType(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean deletePhoto(String cover, String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// A row is deleted only when both COVER and Type match.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
