/*
 * Keeps a local SQLite store with two tables: image URLs grouped by a numeric photo type, and a
 * log of actions on image URLs that have not yet been sent. The constructor opens the database
 * through DatabaseHelper and creates both tables, so every later method works on the same helper.
 * savePhoto calls showPhoto first so a URL-and-type pair is stored once. saveOperationLog writes
 * unsent rows that showOperateLog reads back in batches, and deleteOperateLog removes a row by id.
 * SQLException from the statements is caught and reported as false or null; createTable only logs
 * it.
 */
package com.dalvonix.lovequoteswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.lovequoteswallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private final static String DATABASE_NAME = "DALVONIX_DB.db";
	private final static int DATABASE_VERSION = 1;
	/**
	 * Every method opens the database through this helper rather than keeping its own handle.
	 */
	public DatabaseHelper dbHelper;
	
	public DBOperate(Context context) {
		this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes it do nothing once both tables exist.
		this.createTable();
	}
	
	public void createTable(){
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// COVER holds the image URL and Type holds the photo type as text, so savePhoto stores
		// type 3 as "3".
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO" +
				" (_ID INTEGER PRIMARY KEY,"+
				"COVER  VARCHAR, "+
				"Type VARCHAR"+
				");";
		try{
			db.execSQL(sql);
		}catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
//		create log database
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG" +
				"(_ID INTEGER PRIMARY KEY,"+
				"ACTION VARCHAR,"+
				"TIMESTAMP VARCHAR,"+
				"URL VARCHAR,"+
				"SEND_STATUS VARCHAR"+
				");";
		// Each CREATE has its own try, so a failure on the photo table does not stop the log table
		// from being created.
		try{
			db.execSQL(sql);
		}catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	
	/**
	 * 保存操作日志
	 * @param action 操作动作
	 * @param url 操作图片的URL
	 * @return 保存是程是否成功
	 */
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		// SEND_STATUS is the literal '0' for each new row, which is the only value showOperateLog
		// selects.
		sql.append("'" + 0 + "'");
		sql.append(")");
		boolean b = false;
		try {
			// Bound values follow the column order ACTION, TIMESTAMP, URL; TIMESTAMP is the
			// current time in milliseconds, stored as text.
			db.execSQL(sql.toString(), new Object[] { action, String.valueOf(System.currentTimeMillis()), url });
			b = true;
		} catch (SQLException ex) {
			
		}
		return b;
	}
	
	
	/**
	 * 删除分享过的日志
	 * 
	 * @param LogId
	 *            日志ID
	 */
	public boolean deleteOperateLog(String LogId) {
		boolean b = true;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// The row count from delete is not checked, so an id that matches no row still returns
			// true.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?" ,
					new String[] { LogId });
		} catch (SQLException ex) {
			b = false;
			ex.printStackTrace();
		}
		return b;
	}
	
	/**
	 * 保存下载的图片
	 * @param url：图片的url
	 * @param photoType：点的图片的类型
	 * @return 操作是否成功
	 */
	public boolean savePhoto(String url,int photoType){
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		boolean b = false;
		
		try {
			// With a non-empty URL this checks the exact URL-and-type pair. With an empty URL it
			// returns every row of that type, so any existing row gives true and nothing is
			// inserted. A null result from a failed query falls through to the insert.
			ArrayList<String> data = showPhoto(photoType, url);
			if(data!=null && data.size()>=1)
				b = true;
			else{
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");
				AWLog.i("insert sql :"+sql.toString());
				// String.valueOf matches the text form that showPhoto binds for Type, so a later
				// lookup of the same pair finds this row.
				db.execSQL(sql.toString(), new Object[] { url, String.valueOf(photoType) });
				b = true;
			}
		} catch (SQLException ex) {
			
		}
		return b;
	}
	
	/**
	 * 显示未上传成功的操作
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db =  this.dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '" + 0 + "' ");
		// Returns the oldest unsent rows first, by _id, and at most 30 per call.
		sb.append("order by _id limit 30");
		AWLog.i("query sql:"+sb.toString());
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
					// The id is read as a string so it can be passed straight to deleteOperateLog.
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// Returns null on a query error but an empty list when no rows match, so a caller can
			// tell the two apart.
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}
	
	/**
	 * 显示类下图片
	 * 
	 * @param pType
	 *            图片类型
	 * @param cond
	 *            条件（包含条件关键字：空则查全部)
	 * @return 返回结果
	 */
	public ArrayList<String> showPhoto(int pType, String cond) {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		String[] args;
		// A null or empty cond drops the COVER filter and lists every URL of that type, newest
		// first.
		if(StringUtil.isNotNull(cond)) {
			sb.append("and COVER = ? ");
			args = new String[] { String.valueOf(pType), cond };
		} else {
			args = new String[] { String.valueOf(pType) };
		}

		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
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
	 * 删除指定类型的所有图片
	 */
	public boolean deleteAll(String ptype) {
		boolean b = true;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// Removes every photo row of that type; ptype is compared as text, so type 3 must be
			// passed as "3".
			db.delete("DALVONIX_PHOTO", " Type = ? " ,
					new String[] { ptype });
		} catch (SQLException ex) {
			b = false;
			ex.printStackTrace();
		}
		return b;
	}
	
	/**
	 * 删除指定类下的图片
	 * 
	 * @param ptype
	 *            图片类型
	 */
	public boolean deletePhotoByType(String ptype) {
		boolean b = true;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? " ,
					new String[] { ptype });
		} catch (SQLException ex) {
			b = false;
			ex.printStackTrace();
		}
		return b;
	}
	
	/**
	 * 删除图片
	 * 
	 * @param url
	 *            图片的url
	 * @param ptype
	 *            图片类型
	 */
	public boolean deletePhoto(String url,String ptype) {
		boolean b = true;
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// Both URL and type must match, so the same URL stored under another type is kept.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? " ,
					new String[] { url,ptype });
		} catch (SQLException ex) {
			b = false;
			ex.printStackTrace();
		}
		return b;
	}

}
