/*
 * Keeps a local SQLite store with two tables: cached wallpaper URLs tagged by a type, and an
 * operation log of actions waiting to be sent. The constructor opens the database through
 * DatabaseHelper and creates both tables, so the other methods can assume they exist. savePhoto
 * first calls showPhoto to skip duplicates, and photos are removed by type or by URL and type. Log
 * rows enter with SEND_STATUS "0"; showOperateLog reads back the oldest thirty such rows, and
 * deleteOperateLog removes one by the id carried in each returned record.
 */
package com.dalvonix.nbawallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.nbawallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

    private static final String DATABASE_NAME = "DALVONIX_DB.db";

    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper dbHelper;

    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Tables are created on every construction; the IF NOT EXISTS clauses make repeat runs
        // leave existing tables and rows untouched.
        createTable();
    }

    /**
     * 创建表
     */
    public void createTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        /**
         * 创建表APPWILL_PHOTO
         */
        String execSql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
        // Each statement has its own try, so a failure on the photo table still lets the log table
        // be attempted; errors are only logged.
        try {
            db.execSQL(execSql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }

        /**
         * 创建表操作日志
         */
        execSql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
        try {
            db.execSQL(execSql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }

    }

    public boolean saveOperationLog(String action,String url){//存储操作日志

        boolean isSuccess = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuffer execSql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
        execSql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
        execSql.append("?,?,?,?");
        execSql.append(")");
        try {
            // The timestamp is epoch milliseconds as text and SEND_STATUS is "0", the value
            // showOperateLog filters on, so every new row counts as unsent; String.valueOf turns a
            // null action or url into the text "null".
            db.execSQL(execSql.toString(), new Object[]{String.valueOf(action),
                    String.valueOf(System.currentTimeMillis()), String.valueOf(url), String.valueOf(0)});
        } catch (SQLException ex) {
            isSuccess = false;
        }
        return isSuccess;


    }


    public boolean deleteOperateLog(String _id){

        boolean isDeleted = false;

        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{_id});
            // Reported as success whenever no SQLException occurs, including when no row had this
            // id.
            isDeleted = true;

        } catch (SQLException e) {
            e.printStackTrace();

        }


        return isDeleted;

    }

    /* 缓存记录photo url
     *
     *
     * @return
     */
    public boolean savePhoto(String url,int type) {

        boolean isSuccess = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {

            // An existing row with this type and COVER makes the method return true without
            // inserting; if StringUtil.isNotNull rejects the url, showPhoto drops the COVER filter
            // and any row of this type counts as a match, and if showPhoto returns null the insert
            // still runs.
            ArrayList<String> photos = showPhoto(type, url);

            if (null!=photos&&photos.size()>=1){
                return true;

            }

            StringBuffer execSql = new StringBuffer("insert into DALVONIX_PHOTO");
            execSql.append("(COVER,Type)").append(" values (");
            execSql.append("?");
            execSql.append(",?)");
            AWLog.i("insert sql :" + execSql.toString());
            db.execSQL(execSql.toString(), new Object[]{String.valueOf(url), String.valueOf(type)});

        } catch (SQLException ex) {
            isSuccess = false;


        }
        return isSuccess;


    }

    /*
   * 获取需要向服务器发送的操作记录 30条记录 根据id asc排序
   */
    public ArrayList<DalvonixOperateLog> showOperateLog(){

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuffer query = new StringBuffer();
        query.append("select * from DALVONIX_OPERATION_LOG where ");
        // Only rows still marked "0" are pending; ascending _id with limit 30 returns the oldest
        // first, e.g. with 45 pending rows ids 1 to 30 come back and the rest wait for a later
        // call.
        query.append("SEND_STATUS = '").append(0).append("' ");
        query.append("order by _id limit 30");

        AWLog.i("query sql:" + query.toString());
        ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
        Cursor c = null;
        DalvonixOperateLog record;
        try {
            c = db.rawQuery(query.toString(), null);
            if (c != null && c.moveToFirst()) {
                do {


                    record = new DalvonixOperateLog();
                    record.setAction(c.getString(c.getColumnIndex("ACTION")));
                    record.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
                    record.setUrl(c.getString(c.getColumnIndex("URL")));
                    // The id is kept as a string so it can go straight to deleteOperateLog;
                    // SEND_STATUS is not copied into the record.
                    record.setId(c.getString(c.getColumnIndex("_ID")));
                    data.add(record);
                } while (c.moveToNext());
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            // Callers get null on a query error but an empty list when nothing is pending.
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return data;
    }


    /*
     * 按类型（及可选的COVER）查询缓存的photo url，根据id desc排序
     */
    public ArrayList<String> showPhoto(int type, String url){

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer query = new StringBuffer();
        ArrayList<String> args = new ArrayList<String>();
        query.append("select * from DALVONIX_PHOTO where ");
        query.append("Type = ? ");
        args.add(String.valueOf(type));
        // The COVER filter is added only for a non-empty url, with its argument appended in the
        // same order as the placeholders.
        if (StringUtil.isNotNull(url)) {
            query.append("and COVER = ? ");
            args.add(url);
        }
        // Descending _id puts the most recently inserted URL first.
        query.append("order by _id desc");

        AWLog.i("query sql:" + query.toString());
        ArrayList<String> data = new ArrayList<String>();
        Cursor c = null;
        String record;
        try {
            c = db.rawQuery(query.toString(), args.toArray(new String[args.size()]));
            if (c != null && c.moveToFirst()) {
                do {


                    record = c.getString(c.getColumnIndex("COVER"));
                    data.add(record);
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


    public boolean deleteAll(String type){

        boolean isDeleted = false;

        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            // Removes every cached URL of the given type; the type is compared as text, matching
            // how savePhoto stores it with String.valueOf.
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
            isDeleted = true;

        } catch (SQLException e) {
            e.printStackTrace();

        }


        return isDeleted;


    }

    public boolean deletePhotoByType(String type){

        boolean isDeleted = false;

        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
            isDeleted = true;

        } catch (SQLException e) {
            e.printStackTrace();

        }


        return isDeleted;


    }

    public boolean deletePhoto(String url,String type){

        boolean isDeleted = false;

        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            // Both COVER and Type must match, so the same URL cached under another type stays.
            db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{url,type});
            isDeleted = true;

        } catch (SQLException e) {
            e.printStackTrace();

        }


        return isDeleted;


    }

}
