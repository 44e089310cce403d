/*
 * Wraps an SQLite database with two tables: DALVONIX_PHOTO holds image URLs grouped by a type
 * number, and DALVONIX_OPERATION_LOG queues action records with a send status. The constructor
 * creates both tables, so the other methods can assume they exist. Photo saves go through
 * showPhoto first to skip duplicates. Logged actions are written as unsent, read back in batches
 * by showOperateLog, and removed one row at a time by deleteOperateLog. Every method catches
 * SQLException: queries return null, writes and deletes return false, and createTable only logs
 * it.
 */
package com.dalvonix.animewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.animewallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
    private static final String DATABASE_NAME = "DALVONIX_DB.db";
    private static final int DATABASE_VERSION = 1;
    public DatabaseHelper dbHelper;

    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        createTable();
    }

    /**
     * Runs on every construction, and CREATE TABLE IF NOT EXISTS makes the repeats harmless. Each
     * statement has its own try, so a failure on the first table still lets the second be
     * attempted.
     */
    public void createTable() {
        SQLiteDatabase _db = dbHelper.getWritableDatabase();
        String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
        try {
            _db.execSQL(SQL_CREATE_TABLE);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }

        // 创建统计表
        SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
        try {
            _db.execSQL(SQL_CREATE_TABLE);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }

    }

    /*
     * 保存操作动作表APPWILL_OPERATION_LOG
     */
    public boolean saveOperationLog(String action, String url) {
        SQLiteDatabase _db = dbHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
        sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
        try {
            // The time is stored as a millisecond string, and SEND_STATUS "0" marks the row
            // unsent, which is exactly the condition showOperateLog selects on.
            _db.execSQL(sql.toString(), new Object[] { action, String.valueOf(System.currentTimeMillis()), url, "0" });
        } catch (SQLException ex) {
            return false;
        }
        return true;
    }

    /*
     * 删除操作动作表APPWILL_OPERATION_LOG
     */
    public boolean deleteOperateLog(String rowIDs) {
        try {
            SQLiteDatabase _db = dbHelper.getReadableDatabase();
            // rowIDs is bound as one value, so only a single _id is removed per call. Matching no
            // row still returns true.
            _db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { rowIDs });
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /*
     * 保存已下载的图片，已存在时不重复保存
     */
    public boolean savePhoto(String imgUrl, int type) {
        SQLiteDatabase _db = dbHelper.getWritableDatabase();
        try {
            // A failed query (null) is treated like no match, so the row is inserted anyway. If
            // imgUrl is null or empty, showPhoto matches every row of the type, so nothing is
            // inserted when that type already has any row.
            ArrayList<String> exist = showPhoto(type, imgUrl);
            if (exist == null || exist.size() < 1) {
                StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
                sql.append("(COVER,Type)").append(" values (?,?)");
                AWLog.i("insert sql :" + sql.toString());
                // Type is stored as its decimal string, the same form that showPhoto and the
                // delete methods bind.
                _db.execSQL(sql.toString(), new Object[] { imgUrl, String.valueOf(type) });
            }
        } catch (SQLException ex) {
            return false;
        }
        return true;
    }

    /*
     * 查询操作动作表APPWILL_OPERATION_LOG中未发送的记录，最多30行数据
     */
    public ArrayList<DalvonixOperateLog> showOperateLog() {
        SQLiteDatabase _db = dbHelper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from DALVONIX_OPERATION_LOG where ");
        // Selects only unsent rows, oldest _id first, at most 30 per call. Nothing here changes
        // SEND_STATUS, so the same rows keep coming back unless they are removed or updated.
        sb.append("SEND_STATUS = '").append(0).append("' ");
        sb.append("order by _id limit 30");
        AWLog.i("query sql:" + sb.toString());
        Cursor c = null;
        ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
        try {
            c = _db.rawQuery(sb.toString(), null);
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
            // Returns null on a query error but an empty list when no row is unsent, so callers
            // must check for both.
            data = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return data;
    }

    /*
     * 获取某一类收藏的图片地址，imgUrl不为空时只取与其相同的地址
     */
    public ArrayList<String> showPhoto(int type, String imgUrl) {
        SQLiteDatabase _db = dbHelper.getReadableDatabase();
        ArrayList<String> args = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from DALVONIX_PHOTO where ");
        sb.append("Type = ? ");
        args.add(String.valueOf(type));
        // With a null or empty imgUrl the COVER filter is dropped, and every URL of the type is
        // returned.
        if (StringUtil.isNotNull(imgUrl)) {
            sb.append("and COVER = ? ");
            args.add(imgUrl);
        }
        // Newest rows come first, by descending _id.
        sb.append("order by _id desc");
        AWLog.i("query sql:" + sb.toString());
        Cursor c = null;
        ArrayList<String> data = new ArrayList<String>();
        try {
            c = _db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
            if (c != null && c.moveToFirst()) {
                do {
                    data.add(c.getString(c.getColumnIndex("COVER")));
                } while (c.moveToNext());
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

    /**
     * Runs the same delete as deletePhotoByType, removing every photo row whose Type string equals
     * type.
     */
    public boolean deleteAll(String type) {
        try {
            SQLiteDatabase _db = dbHelper.getReadableDatabase();
            _db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean deletePhotoByType(String type) {
        try {
            SQLiteDatabase _db = dbHelper.getReadableDatabase();
            _db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /*
     * 删除已经收藏的图片
     */
    public boolean deletePhoto(String imgUrl, String type) {
        try {
            SQLiteDatabase _db = dbHelper.getReadableDatabase();
            // Both the URL and the type must match. A wrong type leaves the row in place and still
            // returns true.
            _db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { imgUrl, type });
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
