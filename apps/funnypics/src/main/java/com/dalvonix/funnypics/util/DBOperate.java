/*
 * Stores photo covers grouped by type and a log of user actions in two SQLite tables, reached
 * through a DatabaseHelper that the constructor opens. The constructor creates both tables if they
 * are missing, so a new instance can be used at once. savePhoto calls showPhoto first and inserts
 * only when no matching row comes back. Logs are written with SEND_STATUS "0", showOperateLog
 * reads up to 30 such rows, and deleteOperateLog removes one by _ID. An SQLException raised inside
 * a method's try block becomes false or null for the caller instead of propagating.
 */
package com.dalvonix.funnypics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.funnypics.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * 操作数据库中sqlLite
 */
public class DBOperate {

  /**
   * APP唯一使用数据库名称
   */
  private static final String DATABASE_NAME = "DALVONIX_DB.db";

  /**
   * 数据库升级版本
   */
  private static final int DATABASE_VERSION = 1;

  /**
   * 数据操作对象
   */
  public DatabaseHelper dbHelper;

  /**
   * @category 构造函数
   * @param context
   */
  public DBOperate(Context context) {

    // The helper gets no cursor factory and version 1, under the one database file name this class
    // uses.
    dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,DATABASE_VERSION);

    // Tables are created here so that every other method can assume they exist.
    createTable();
  }

  /**
   * @category 生成数据表 加入新表后需要在此方法中添加建表语句
   */
  public void createTable() {
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
    
    // Type is a text column, so savePhoto stores the int 3 as "3", and showPhoto binds the same
    // string form when it searches.
    String createPhotoTable = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO ("
        + "_ID INTEGER PRIMARY KEY," + "COVER  VARCHAR, Type VARCHAR);";
    
    // Each CREATE statement has its own try, so a failure on the photo table still lets the log
    // table be attempted.
    try {
      db.execSQL(createPhotoTable);
    } catch (SQLException ex) {
      AWLog.i("create table or open db err" + ex.getMessage());
    }

    String createLogTable = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG("
        + "_ID INTEGER PRIMARY KEY,"
        + "ACTION VARCHAR,"
        + "TIMESTAMP VARCHAR,"
        + "URL VARCHAR," + "SEND_STATUS VARCHAR);";

    try {
      db.execSQL(createLogTable);
    } catch (SQLException ex) {
      AWLog.i("create table or open db err" + ex.getMessage());
    }
  }

  /**
   * @category 保存用户操作log:
   */
  public boolean saveOperationLog(String action, String url) {
	  // This getWritableDatabase call sits outside the try, so an exception from opening the
	  // database reaches the caller instead of becoming false.
	  SQLiteDatabase db = dbHelper.getWritableDatabase();

    StringBuffer sql = new StringBuffer(
        "insert into DALVONIX_OPERATION_LOG");

    sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");

    // A status of 0 marks a log row as unsent, and it is the only status showOperateLog selects.
    int status = 0;
    // String.valueOf turns a null action or url into the text "null" rather than SQL NULL; the
    // timestamp is stored as millisecond text such as "1300000000000".
    Object[] args = {String.valueOf(action), String.valueOf(System.currentTimeMillis()),
        String.valueOf(url), String.valueOf(status)};

    boolean result = false;
    try {
      db.execSQL(sql.toString(), args);
      result = true;
    } catch (SQLException ex) {

    }

    return result;
  }

  /**
   * @category 删除log:
   */
  public boolean deleteOperateLog(String id) {

    try {
    	// Returns true even when no row has that id, because the count returned by delete is not
    	// checked.
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] params = {id};
		db.delete("DALVONIX_OPERATION_LOG", " _id = ?", params);
      return true;
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }

  }

  /**
   * @category 存储photo：
   */
  public boolean savePhoto(String cover, int type) {
	  SQLiteDatabase db = dbHelper.getWritableDatabase();

    boolean result = false;
    try {

      // A null result from showPhoto, meaning the query failed, falls through to the insert below.
      // If cover is not added as a condition, any row of this type counts as a match and no insert
      // happens.
      ArrayList<String> photo = showPhoto(type, cover);
      if (photo != null && photo.size() >= 1) {

        result = true;
        return result;
      } else {

        StringBuffer sql = new StringBuffer(
            "insert into DALVONIX_PHOTO");
        sql.append("(COVER,Type)").append(" values (?,?)");
        Object[] args = {String.valueOf(cover), String.valueOf(type)};

        AWLog.i("insert sql :" + sql.toString());
        db.execSQL(sql.toString(), args);
        result = true;
      }
    } catch (SQLException ex) {

    }

    return result;

  }

  /**
   * @category 查询operation_Log
   */
  public ArrayList<DalvonixOperateLog> showOperateLog() {
	  SQLiteDatabase db = dbHelper.getWritableDatabase();

    StringBuffer sb = new StringBuffer();

    sb.append("select * from DALVONIX_OPERATION_LOG where ");

    int status = 0;
    // The status is written as the quoted literal '0' so that it matches the text "0" stored by
    // saveOperationLog.
    sb.append("SEND_STATUS = '").append(status).append("' ");

    // Ascending _ID with a limit of 30 returns the oldest unsent entries first, at most 30 per
    // call.
    sb.append("order by _id limit 30");

    AWLog.i("query sql:" + sb.toString());

    ArrayList<DalvonixOperateLog> logs = new ArrayList<DalvonixOperateLog>();

    Cursor c = null;
    try {
      c = db.rawQuery(sb.toString(), null);
    } catch (SQLException ex) {
      ex.printStackTrace();
      // A null result marks a failed query, so callers can tell it apart from an empty list.
      logs = null;
      return logs;
    }

    try {

      if (c != null) {

        if (c.moveToFirst()) {
          do {

            DalvonixOperateLog queryLog = new DalvonixOperateLog();

            queryLog.setAction(c.getString(c.getColumnIndex("ACTION")));

            queryLog.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));

            queryLog.setUrl(c.getString(c.getColumnIndex("URL")));

            // _ID is read as a string to match the id parameter that deleteOperateLog takes.
            queryLog.setId(c.getString(c.getColumnIndex("_ID")));

            logs.add(queryLog);

          } while (c.moveToNext());
        }

      }

    } catch (SQLException ex) {
      ex.printStackTrace();
      return null;
    } finally {
      // The cursor is closed in every case, including when reading a row throws.
      if (c != null) {
        c.close();
      }
    }

    return logs;
  }

  /**
   * 按类型（及封面）查询photo
   */
  public ArrayList<String> showPhoto(int type, String cover) {

	  SQLiteDatabase db = dbHelper.getReadableDatabase();

    StringBuffer sb = new StringBuffer();

    sb.append("select * from DALVONIX_PHOTO where ");

    ArrayList<String> args = new ArrayList<String>();
    sb.append("Type = ? ");
    args.add(String.valueOf(type));
    // Placeholders and args are added together so that their order always matches: Type first,
    // then COVER when it is present.
    if (StringUtil.isNotNull(cover)) {
    	 sb.append("and COVER = ? ");
    	 args.add(cover);
    }
   
    // The newest covers come first in the returned list.
    sb.append("order by _id desc");

    AWLog.i("query sql:" + sb.toString());

    ArrayList<String> photo = new ArrayList<String>();

    Cursor c = null;
    try {
      c = db.rawQuery(sb.toString(), args.toArray(new String[0]));
    } catch (SQLException ex) {
      photo = null;
      return photo;
    }

    try {

      if (c != null) {

        if (c.moveToFirst()) {
          do {

            photo.add(c.getString(c.getColumnIndex("COVER")));

          } while (c.moveToNext());
        }

      }

    } catch (SQLException ex) {
      return null;
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return photo;
  }

  /**
   * @category 删除photo：
   */
  public boolean deleteAll(String type) {
	    
	  try {
		    	SQLiteDatabase db = dbHelper.getReadableDatabase();
				String[] params = {type};
				// This runs the same statement as deletePhotoByType and removes every cover of
				// that type. It returns true even when no row was deleted.
				db.delete("DALVONIX_PHOTO", " Type = ? ", params);
		  return true;
	    } catch (SQLException e) {
	      e.printStackTrace();
	      return false;
	    }
    

  }
  /**
   * @category 删除photo：
   */
  public boolean deletePhotoByType(String type) {

    try {
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] params = {type};
		db.delete("DALVONIX_PHOTO", " Type = ? ", params);
      return true;
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }

  }
  /**
   * @category 删除photo：
   */
  public boolean deletePhoto(String cover, String type) {

    try {
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] params = {cover,type};
		// Only a row that matches both the cover and the type text is removed.
		db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", params);
      return true;
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }

  }
}
