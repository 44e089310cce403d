/*
 * Stores photo records, each a cover string under a numeric type, and an operation log in one
 * SQLite database through the shared dbHelper. The constructor creates both tables, so the other
 * methods can rely on them existing. savePhoto calls showPhoto first and inserts only when no row
 * with the same type and cover is found. Inside each method an SQLException is caught and reported
 * as false, or as null from showPhoto.
 */
package com.dalvonix.eminemwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Opens DALVONIX_DB.db and makes sure both tables exist every time it is constructed.
 */
public class DBOperate {

	public  DatabaseHelper dbHelper;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context ctx) {
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		this.createTable();
	}

	/**
	 * 检查数据库表是否存在，如果不存在则创建
	 * 
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql;
		// Type is a VARCHAR column, so an int type is stored as its decimal text: 4 becomes "4".
		// Queries and deletes compare against that text.
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO " + "(_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, " + "Type VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		//create log table
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG" + "(_ID INTEGER PRIMARY KEY,"
			+ "ACTION VARCHAR," + "TIMESTAMP VARCHAR," + "URL VARCHAR," + "SEND_STATUS VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

	}
	/**
	 * Inserts one row holding the action code, the current time in milliseconds as text, and
	 * SEND_STATUS "0". String.valueOf stores a null code or url as the text "null". The method
	 * returns false only when the insert throws SQLException.
	 */
	public boolean saveOperationLog(String code,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean issuccess = false;
		StringBuffer strBuff = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		strBuff.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		try {
			db.execSQL(strBuff.toString(), new Object[] {
					String.valueOf(code), String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0" });
			issuccess = true;
		} catch (SQLException ex) {

		}
		return issuccess;
	}
	public boolean savePhoto(String cover,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean issuccess = false;
		try {
			// A null result, meaning the query failed, counts as no match, so the row is still
			// inserted. When cover fails StringUtil.isNotNull, showPhoto applies no COVER filter,
			// so any existing row of that type blocks the insert. issuccess ends up true both
			// after an insert and when a duplicate already exists.
			ArrayList<String> vireData = showPhoto(type,cover);
			if (vireData == null || vireData.size() < 1) {
				StringBuffer strBuff = new StringBuffer("insert into DALVONIX_PHOTO");
				strBuff.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + strBuff.toString());
				db.execSQL(strBuff.toString(), new Object[] {
						String.valueOf(cover), String.valueOf(type) });
			}
			issuccess = true;
		} catch (SQLException ex) {

		}
		return issuccess;
	}
	
	/**
	 * type goes into the SQL as a quoted literal, while cover is bound as a ? argument. When cover
	 * is omitted, every cover of that type is returned, highest _id first. An empty list means no
	 * rows matched; null means the query threw SQLException.
	 */
	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuffer sb = new StringBuffer();
		String[] selectionArgs = null;
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			selectionArgs = new String[] { cover };
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		Cursor c = null;
		ArrayList<String> data = new ArrayList<String>();
		try {
			c = db.rawQuery(sb.toString(), selectionArgs);
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	/**
	 * 清空指定类型的图片记录
	 * 
	 * @param saveKey
	 */
	public boolean deleteAll(String saveKey) {
		// saveKey must be the text form of the type as savePhoto stored it; SettingActivity passes
		// String.valueOf(4). The method still returns true when no rows matched.
		boolean issuccess = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {
					saveKey });

			issuccess = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return issuccess;
	}
	/**
	 * Removes rows that match both cover and type. type must be the decimal text of the int that
	 * was given to savePhoto. Deleting zero rows still returns true.
	 */
	public boolean deletePhoto(String cover,String type) {
		boolean issuccess = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {
					cover, type });

			issuccess = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return issuccess;
	}
}
