/*
 * Stores saved wallpaper covers and pending action logs in a local SQLite database. The
 * constructor opens the helper and runs createTable, whose IF NOT EXISTS statements let every new
 * instance repeat it without error. Action logs are written with SEND_STATUS "0" by
 * saveOperationLog and read back by showOperateLog, oldest first and at most 30. deleteOperateLog
 * removes one log by the _ID that showOperateLog copies into each returned log. Photo rows pair a
 * cover string with a type, and savePhoto asks showPhoto first so that the same cover and type are
 * stored only once.
 */
package com.dalvonix.funnyanimalwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.funnyanimalwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Wraps DatabaseHelper around two tables: DALVONIX_PHOTO (cover and type) and
 * DALVONIX_OPERATION_LOG.
 */
public class DBOperate {
  private static final String DATABASE_NAME = "DALVONIX_DB.db";
  private static final int DATABASE_VERSION = 1;

  public DatabaseHelper dbHelper;

  public DBOperate(Context context) {
    this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
        DATABASE_VERSION);
   
    // 初始化表
    createTable();
  }

  /**
   * Each CREATE statement runs in its own try, so a failure on the photo table still lets the log
   * table be attempted; failures are only logged.
   */
  public void createTable() {
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    StringBuffer sql = new StringBuffer();
    /******************************* 初始化手机本地数据库 *******************************************/

    // 图片存储表
    sql.append("CREATE TABLE IF NOT EXISTS").append(" DALVONIX_PHOTO (");
    sql.append("_ID INTEGER PRIMARY KEY,");
    sql.append("COVER  VARCHAR, ");
    sql.append("Type VARCHAR");
    sql.append(");");

    try {
      db.execSQL(sql.toString());
    } catch (SQLException ex) {
      AWLog.i("create table or open db err" + ex.getMessage());
    }

    sql = new StringBuffer();
    
    // 操作记录存储表
    sql.append("CREATE TABLE IF NOT EXISTS").append(" DALVONIX_OPERATION_LOG(");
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
   * 保存操作日志
   */
  public boolean saveOperationLog(String action, String url) {
    // TIMESTAMP holds System.currentTimeMillis() as decimal text, e.g. "1300000001234".
    // String.valueOf turns a null action or url into the text "null" rather than SQL NULL. Returns
    // false only when execSQL throws SQLException.
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    final StringBuffer sql = new StringBuffer(
        "insert into DALVONIX_OPERATION_LOG");
    sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");

    boolean flag = false;

    try {
      db.execSQL(sql.toString(), new Object[] { String.valueOf(action),
          String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0" });
      flag = true;
    } catch (SQLException e) {
    }

    return flag;

  }

  /**
   * 删除操作日志
   */
  public boolean deleteOperateLog(String id) {
    // Returns true even when no row has that _ID, because the count from delete is not checked;
    // only a SQLException gives false.
    boolean flag = false;
    try {

      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      db.delete("DALVONIX_OPERATION_LOG", " _id = ?",
          new String[] { id });
      flag = true;
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return flag;
  }

  public boolean savePhoto(String photo, int type) {
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    final StringBuffer sql = new StringBuffer(
        "insert into DALVONIX_PHOTO");
    // Type is stored as text, so type 3 becomes "3", which is the value showPhoto and the delete
    // methods compare against.
    sql.append("(COVER,Type)").append(" values (?,?)");
    boolean flag = false;
    try {
      //如果已经保存过该图片，则不再保存
      ArrayList<String> existing = showPhoto(type, photo);
      if(existing !=null && existing.size()>=1){
        flag = true;
      }else{
        AWLog.i("insert sql :"+sql.toString());
        db.execSQL(sql.toString(), new Object[] { String.valueOf(photo), String.valueOf(type) });
        flag = true;
      }
    } catch (SQLException e) {
    }
    return flag;
  }
  
  /**
   * 显示操作日志
   */
  public ArrayList<DalvonixOperateLog> showOperateLog() {
    // Only rows with SEND_STATUS '0', the value saveOperationLog writes, are returned, in
    // ascending _ID order and capped at 30. The result is an empty list when nothing matches and
    // null on SQLException.
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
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
        do {
          final DalvonixOperateLog log = new DalvonixOperateLog();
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
      if (c != null)
        c.close();
    }

    return data;

  }
  
  /**
   * 显示图片
   */
  public ArrayList<String> showPhoto(int type,String cover) {
    // Filters by type, and also by COVER when cover passes StringUtil.isNotNull. The arguments are
    // {"2","x"} for type 2 and cover "x", or just {"2"} for an empty cover. Results are COVER
    // values, newest first.
    final SQLiteDatabase db = dbHelper.getReadableDatabase();
    StringBuffer sb = new StringBuffer();
    sb.append("select * from DALVONIX_PHOTO where ");
    sb.append("Type = ? ");
    String[] args;
    if(StringUtil.isNotNull(cover)) {
      sb.append("and COVER = ? ");
      args = new String[] { String.valueOf(type), cover };
    } else {
      args = new String[] { String.valueOf(type) };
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
      if (c != null)
        c.close();
    }

    return data;

  }
  
  /**
   * 根据type删除全部图片
   */
  public boolean deleteAll(String type) {
    // Removes every row whose Type text equals the argument, e.g. "2" for rows saved by
    // savePhoto(..., 2). Returns true unless a SQLException is thrown, even when nothing matched.
    boolean flag = false;
    try {
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      db.delete("DALVONIX_PHOTO", " Type = ? ",new String[]{type});
      flag=true;
     }catch(SQLException e){
      e.printStackTrace();
    }
    
    return flag;
  }
  
  /**
   * 根据type删除图片，remove all photos by type
   */
  public boolean deletePhotoByType(String type) {
    // Runs the same delete as deleteAll, with the same return rule.
    boolean flag = false;
    try {
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      db.delete("DALVONIX_PHOTO", " Type = ? ",new String[]{type});
      flag=true;
     }catch(SQLException e){
      e.printStackTrace();
    }
    
    return flag;
  }
  
  /**
   * 删除图片
   */
  public boolean deletePhoto(String cover, String type) {
    // Both COVER and Type must match; only a SQLException makes this return false.
    boolean flag = false;
    try {
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",new String[]{cover, type});
      flag=true;
     }catch(SQLException e){
      e.printStackTrace();
    }
    
    return flag;
  }
  
}
