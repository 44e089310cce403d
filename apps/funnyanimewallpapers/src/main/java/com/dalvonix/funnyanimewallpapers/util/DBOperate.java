/*
 * Keeps a local SQLite store with two tables: DALVONIX_PHOTO, which records cover strings grouped
 * by a numeric type, and DALVONIX_OPERATION_LOG, which queues action and URL records. The
 * constructor opens the database through DatabaseHelper and runs createTable, so both tables exist
 * before any other method here runs. Log rows are inserted with SEND_STATUS "0", read back up to
 * thirty at a time by showOperateLog, and removed one by one with deleteOperateLog using the _ID
 * each returned record carries. Photo rows are added by savePhoto, which first asks showPhoto
 * whether that cover is already stored for the type.
 */
package com.dalvonix.funnyanimewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.funnyanimewallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
    private static final int DATABASE_VERSION = 1;
    
    private static final String DATABASE_NAME = "DALVONIX_DB.db";
    
    public DatabaseHelper dbHelper;
    
    public DBOperate(Context context){
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Running this on every construction leaves existing tables and rows untouched, because
        // both statements use IF NOT EXISTS.
        createTable();
    }
    /**
     * Create table
     */
    public void createTable(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        //default wallpaper cache db
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
        // Each table is created in its own try block, so a failure on the photo table is only
        // logged and the log table is still attempted.
        try {
        	db.execSQL(sql);
        } catch (SQLException ex) {
        	AWLog.i("create table or open db err" + ex.getMessage());
        }
        
        //log table
        sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
        try{
            db.execSQL(sql);
        }catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }
    }
    
    /**
     * Record operate
     * 
     * @param action
     * @param url
     * @return
     */
    public boolean saveOperationLog(String action, String url){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
        sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)");
        sql.append(" values (?,?,?,?)");
        
        try{
            // String.valueOf turns a null action or url into the text "null" rather than SQL NULL;
            // TIMESTAMP holds epoch milliseconds as text, and "0" marks the row as unsent, which
            // is the value showOperateLog filters on.
            db.execSQL(sql.toString(), new Object[]{String.valueOf(action),
                    String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0"});
            return true;
        } catch (SQLException e){
            return false;
        }
    }
    
    /**
     * 按id将日志从表删除
     * 
     * @param id
     * @return
     */
    public boolean deleteOperateLog(String id){
    	try{
    		SQLiteDatabase  db = dbHelper.getReadableDatabase();
    		// Returns true whether or not a row matched, since the count returned by delete is not
    		// checked; id is the _ID text read back by showOperateLog.
    		db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
    		return true;
    	}catch(SQLException e){
    		e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * 纪录图片
     * 
     * @param cover
     * @param type
     * @return
     */
    public boolean savePhoto(String cover, int type){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            //如果已经存在，则不添加
            ArrayList<String> result = showPhoto(type, cover);
            // A null result means the lookup hit an SQLException, and that case falls through to
            // the insert.
            if(result != null && result.size() >= 1){
                return true;
            }
            
            StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
            sql.append("(COVER,Type)");
            sql.append(" values (?,?)");
            
            AWLog.i("insert sql :" + sql.toString());
            // type is stored as its decimal text, e.g. 3 becomes "3", which is the form the
            // String-typed delete methods must pass to match it.
            db.execSQL(sql.toString(), new Object[]{String.valueOf(cover), String.valueOf(type)});
            return true;
        } catch(SQLException e){
            return false;
        }
    }
    
    /**
     * 查询纪录
     * 
     * @return
     */
    public ArrayList<DalvonixOperateLog> showOperateLog() {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from DALVONIX_OPERATION_LOG where ");
        sb.append("SEND_STATUS = '").append(0).append("' "); //尚未发送
        // Unsent rows come back oldest first by _id, at most 30 per call, so removing the returned
        // rows with deleteOperateLog lets the next call reach the following ones.
        sb.append("order by _id limit 30"); //最多30条
        AWLog.i("query sql:" + sb.toString());
        ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
        Cursor c = null;
        try{
            c = db.rawQuery(sb.toString(), null);
            // A query with no rows leaves data as an empty list; null is returned only when the
            // query throws.
            if(c != null && c.moveToFirst()) {
                do {
                	DalvonixOperateLog log = new DalvonixOperateLog();
                	log.setAction(c.getString(c.getColumnIndex("ACTION")));
                	log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
                	log.setUrl(c.getString(c.getColumnIndex("URL")));
                	// _ID is read as text so it can be handed straight to deleteOperateLog.
                	log.setId(c.getString(c.getColumnIndex("_ID"))); //主键
                    data.add(log);
                }while(c.moveToNext());
            }
        } catch(SQLException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return data;
    }
    
    /**
     * 查询图片
     * 
     * @param type  类型，
     * @param cover 可以不传。如果不传，则查询某个类型下的所有COVER
     * @return
     */
    public ArrayList<String> showPhoto(int type, String cover){
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        ArrayList<String> args = new ArrayList<String>();
        sb.append("select * from DALVONIX_PHOTO where ");
        sb.append("Type = ? ");
        args.add(String.valueOf(type));
        if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
        // Ordering by _id descending puts the most recently inserted covers first.
        sb.append("order by _id desc");
        AWLog.i("query sql:" + sb.toString());
        ArrayList<String> data = new ArrayList<String>();
        Cursor c = null;
        try{
            // args holds one value per ? placeholder in order: the type text, then the cover when
            // it was added.
            c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
            if(c != null && c.moveToFirst()){
                do{
                    data.add(c.getString(c.getColumnIndex("COVER")));
                }while(c.moveToNext());
            }
        }catch(SQLException e){
            // null signals a query failure, distinct from the empty list returned when nothing
            // matches.
            return null;
        }finally{
            if (c != null)
                c.close();
        }
        return data;
    }
    
    /**
     * 删除某个类型下的所有图片
     * 
     * @param type  类型，
     * @return
     */
    public boolean deleteAll(String type){
        try{
            SQLiteDatabase  db = dbHelper.getReadableDatabase();
            // Removes every photo row whose Type text equals type, e.g. "3" for rows saved with
            // savePhoto(cover, 3); returns true even when nothing matched.
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
            return true;
        }catch(SQLException e){
        	e.printStackTrace();
            return false;
        }
    }
    /**
     * According to the type is deleted
     * 
     * @param type
     * @return
     */
    public boolean deletePhotoByType(String type){
        try{
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Type is compared as text here too, and true is returned whether or not any rows
            // existed.
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
            return true;
        }catch(SQLException e){
        	e.printStackTrace();
            return false;
        }
    }

    /**
     * Delete according to cover and type
     * 
     * @param cover
     * @param type
     * @return
     */
    public boolean deletePhoto(String cover, String type){
        try{
        	SQLiteDatabase db = dbHelper.getReadableDatabase();
            // A row is removed only when both its cover and its type text match.
            db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
            return true;
        }catch(SQLException e){
        	e.printStackTrace();
            return false;
        }
    }
}
