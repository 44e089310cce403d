/*
 * Stores wallpaper photo records and a queue of user-action log entries in an SQLite database
 * opened through DatabaseHelper. The constructor creates the helper and then both tables, so every
 * later call can assume they exist. Log rows are inserted unsent (SEND_STATUS '0'), read back
 * oldest-first in batches of 30, and deleted by id. Photo rows pair a COVER string with a Type;
 * savePhoto checks showPhoto first so the same pair is not stored twice, and the delete methods
 * remove rows by type, or by cover and type.
 */
package com.dalvonix.hellokittywallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.hellokittywallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

    private static final String DATABASE_NAME = "DALVONIX_DB.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by every method; each call asks it for a database rather than keeping one open in
     * this class.
     */
    public DatabaseHelper dbHelper = null;

    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Runs right after the helper exists; IF NOT EXISTS makes repeated construction harmless.
        createTable();
    }

    /**
     * 創建資料库表
     */
    public void createTable() {
        SQLiteDatabase database = null;
        String sql = null;

        database = dbHelper.getWritableDatabase();

        sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
                + "COVER  VARCHAR, Type VARCHAR);";
        // Each CREATE has its own try, so a failure on the photo table still lets the log table be
        // created.
        try {
            database.execSQL(sql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }

        sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,"
                + "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
        try {
            database.execSQL(sql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }
    }

    /**
     * Returns true only when the insert ran without SQLException. Action and url are bound
     * parameters; the timestamp (epoch milliseconds) and status '0' are written as quoted text,
     * which is the form showOperateLog filters on.
     */
    public boolean saveOperationLog(String action,String url) {

        boolean result = false;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
        sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
        sql.append("?,");
        sql.append("'").append(System.currentTimeMillis()).append("',");
        sql.append("?,");
        sql.append("'").append(0).append("'");
        sql.append(")");
        try {
            database.execSQL(sql.toString(), new Object[] {action, url});
            result = true;
        } catch (SQLException e) {
        }
        return result;
    }

    /**
     * Returns true whenever no SQLException is thrown, even if no row had that _id, because the
     * delete count is not checked.
     */
    public boolean deleteOperateLog(String _id) {
        boolean result = false;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            database.delete("DALVONIX_OPERATION_LOG", " _id = ?",
                    new String[] {_id});
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true both when the pair already exists and when it is inserted, so callers cannot
     * tell the two apart. If StringUtil.isNotNull(cover) is false, showPhoto drops the COVER
     * filter and any row of this Type counts as existing.
     */
    public boolean savePhoto(String cover,int Type) {

        boolean result = false;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            ArrayList<String> values_tmp = showPhoto(Type,cover);
            if(values_tmp != null && values_tmp.size() >= 1)
                result = true; //already exists
            else{
                StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
                sql.append("(COVER,Type)").append(" values (");
                sql.append("?");
                // Type is stored as quoted text, for example 3 becomes '3'; the String-typed
                // delete methods must pass that same text to match.
                sql.append(",'").append(Type).append("')");
                AWLog.i("insert sql :" + sql.toString());
                database.execSQL(sql.toString(), new Object[] {cover});
                result = true;
            }
        } catch (SQLException e) {
        }

        return result;
    }

    //获取未发送的操作记录 按_id顺序 取前30
    public ArrayList<DalvonixOperateLog> showOperateLog() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from DALVONIX_OPERATION_LOG where ");
        sb.append("SEND_STATUS = '").append(0).append("' ");
        sb.append("order by _id limit 30");
        AWLog.i("query sql:" + sb.toString());
        ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
        Cursor c = null;
        try {
            c = database.rawQuery(sb.toString(), null);
            // 这里一次性把数据读取出来
            if (c != null && c.moveToFirst()) {
                // Every row is copied out before the cursor is closed, so callers never hold a
                // live cursor.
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
            return null; //which sql err
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return data;
    }

    //根据cover Type 获取图片信息
    public ArrayList<String> showPhoto(int Type,String cover) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        String[] args = null;
        sb.append("select * from DALVONIX_PHOTO where ");
        // Type is concatenated as quoted text, and cover goes through a bound argument.
        sb.append("Type = '").append(Type).append("' ");
        if(StringUtil.isNotNull(cover)){
            sb.append("and COVER = ? ");
            args = new String[] {cover};
        }
        sb.append("order by _id desc");
        AWLog.i("query sql:" + sb.toString());
        ArrayList<String> data = new ArrayList<String>();
        Cursor c = null;
        try {
            c = database.rawQuery(sb.toString(), args);
            // 这里一次性把数据读取出来
            if (c != null && c.moveToFirst()) {
                do {
                    data.add(c.getString(c.getColumnIndex("COVER")));
                } while (c.moveToNext());
            }
        } catch (SQLException e) {
            return null; //which sql err
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return data;
    }

    /**
     * Runs the same delete as deletePhotoByType; true means no SQLException, not that rows were
     * removed.
     */
    public boolean deleteAll(String Type) {
        boolean result = false;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            database.delete("DALVONIX_PHOTO", " Type = ? ",
                    new String[] {Type});
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean deletePhotoByType(String type) {
        boolean result = false;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            database.delete("DALVONIX_PHOTO", " Type = ? ",
                    new String[] {type});
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes only rows where both the cover and the type text match.
     */
    public boolean deletePhoto(String cover,String type) {
        boolean result = false;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            database.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
                    new String[] {cover,type});
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
