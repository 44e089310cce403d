/*
 * Handles local image files and a small store of upload email addresses. Images are fetched
 * through cacheImage: it first reads a private cache file whose name comes from the URL, and only
 * on a miss downloads the image, optionally rounds its corners, and writes it back under the same
 * name so the next read hits. Category images use a "cate_" prefix and are always rounded.
 * upload_users holds the email list in memory; loadSetting must run before any method that reads
 * it, and each change is written back to SharedPreferences as one tab-joined string, newest first.
 */
package com.dalvonix.dogwallpapers.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.widget.Toast;

import com.dalvonix.dogwallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools {

	
	 /**
	  * Saves the bitmap as a JPEG at quality 100 in a folder named DalvonixApp.APPNAME on external
	  * storage. Returns the file's absolute path, or null when the file cannot be opened or
	  * written.
	  */
	 public static String writeBitmap2SDCard(Bitmap mBitmap) {
		 
		 // Tries to create the directory on every call; the result of mkdirs is not checked, so a
		 // directory that cannot be created shows up as FileNotFoundException below.
		 File sdcardpath = Environment.getExternalStorageDirectory();
		 File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		 AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		 imgDirect.mkdirs();
		 File outPutFile = new File(imgDirect,randName());
		 String absolutePath = null;
		 
		 try {
			FileOutputStream fos = new FileOutputStream(outPutFile );
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); //保存图
			fos.close();
			absolutePath = outPutFile .getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:"+e.getMessage());
			absolutePath = null;
		} catch (IOException e) {
			AWLog.e("save picture err:"+e.getMessage());
			absolutePath = null;
		}
		 
		 return absolutePath;
	 }
	 
	 /**
	  * Shared by all callers, so two names built in the same millisecond still differ.
	  */
	 private static final AtomicInteger nameCounter = new AtomicInteger();

	 /**
	  * Names take the form APPNAME + millis + "_" + counter + ".jpg"; the counter restarts at 1
	  * each time the process starts.
	  */
	 public static String randName(){
		 StringBuffer sb = new StringBuffer();
		 sb.append(DalvonixApp.APPNAME);
		 // This is the wall-clock time in milliseconds and a per-process counter.
		 sb.append(System.currentTimeMillis());
		 sb.append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		 return sb.toString();
	 }
	
	public static Bitmap readCategoryImage(Context c, String url){
		return readImage(c,url,true);
	}
	
	public static Bitmap readImage(Context c, String url){
		return readImage(c,url,false);
	}
	
	/**
	 * The cache file name must be built exactly as cacheImage builds it, including the "cate_"
	 * prefix, or cached images are never found. Any exception, including a missing file, is
	 * swallowed, so null means either not cached or not decodable.
	 */
	private static Bitmap readImage(Context c,String url,boolean isCategory){
		String filename = StringUtil.url2Path(url);
        if(isCategory){//如果是cate的，就显示缓存
        	filename ="cate_" + filename;
        }
        
        AWLog.i("read bitmap path :"+filename);
        
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
        	fis = c.openFileInput(filename);
        	BufferedInputStream buf = new BufferedInputStream(fis);
        	bitmap = BitmapFactory.decodeStream(buf);
        }catch(Exception e){
        }finally{
        	try {
        		if(fis!=null){
        			fis.close();
        		}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		return bitmap;
	}
	
	public static Bitmap cacheCategoryImage(Context c,String url){
		return cacheImage(c,url,true,true);
	}
	
	public static Bitmap cacheImage(Context c,String url){
		return cacheImage(c,url,false,false);
	}
	
	
	/**
	 * A download failure returns null. If the download succeeds but writing the cache file fails,
	 * bitmap is set to null, so the caller gets nothing even though an image was fetched.
	 */
	private static Bitmap cacheImage(Context c,String url,boolean isround,boolean isCategory){
		
		
		Bitmap bitmap = readImage(c,url,isCategory);
		 if(bitmap != null) return bitmap;
		
		
		bitmap = HttpUtils.downloadBitmap(url);
		
		if (bitmap != null) {
		  if(isround)bitmap = getRoundedCornerBitmap(bitmap);

		  String s = StringUtil.url2Path(url);
		  
		  if(isCategory){//如果是cate的，就显示缓存
			  s ="cate_" + s;
		  }
		  
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // Stored as PNG at quality 100 so rounded corners keep their transparency; readImage
          // decodes whatever format the file holds.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
          
          FileOutputStream fos = null;
          try {
        	  fos = c.openFileOutput(s,Context.MODE_PRIVATE);
			  fos.write(baos.toByteArray());
		  } catch (Exception e) {
			  bitmap = null;
		  }finally{
			  try {
				if(fos!=null){
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		  }
		}
		return bitmap;
	}
	   
	/**
	 * Draws an opaque rounded rectangle with a 4-pixel radius onto a transparent bitmap of the
	 * same size, then draws the source with SRC_IN so its pixels are kept only where that
	 * rectangle has alpha. The corners end up transparent; the gray color only matters for its
	 * full alpha.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
    {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
		Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		 
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 4;
		 
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		 
		return output;
    }
	
	/**
	 * Maps a point to a 2x2 grid, with a band above y 70 returning -1. The columns split at x 160
	 * and the rows at y 200. For example, (100, 250) is left and lower, so it returns 2, and (200,
	 * 50) returns -1 before x is checked.
	 */
	public static int get4Position(float x,float y){
		if(y <70){//点在最顶端
			return -1;
		}
		
		if(x<160){
			if(y<200){
				return 0;
			}else {
				return 2;
			}
		}else {
			if(y<200){
				return 1;
			}else{
				return 3;
			}
		}
	}
	
	
	 public static void tolMessage(Context c,String msg){
		 Toast.makeText(c,msg, Toast.LENGTH_SHORT).show(); 
	 }
	 
	 public static void tolMessage(Context c,int msgId){
		 Toast.makeText(c,c.getString(msgId), Toast.LENGTH_SHORT).show(); 
	 }

	/**
	 * Picks the decode sample size from the file size in bytes, not from pixel dimensions. For
	 * example, a 102400-byte file falls in the 51200 to 307200 band and is decoded with
	 * inSampleSize 4. Returns null for a null or empty name, and null from decodeFile when the
	 * file cannot be decoded.
	 */
	public static Bitmap fitSizeImg(String fileName) { 
		   Bitmap resizeBmp = null; 
		   
		   if(fileName==null||fileName.length()<1){
			   return resizeBmp;
		   }
		   
		   File file = new File(fileName); 
		   BitmapFactory.Options opts = new BitmapFactory.Options(); 
		   
		     
		     // A missing file has length 0, so it gets inSampleSize 1 and decodeFile returns null.
		     if( file.length() < 20480){           //0-20k
		    	 opts.inSampleSize = 1;         // 1/1
		        } else if(file.length()  <  51200){ //20-50k
		        	 opts.inSampleSize = 2;        // 1/2
		        } else if(file.length() < 307200){  //50-300k
		        	 opts.inSampleSize = 4;        // 1/4
		        } else if(file.length() < 819200){  //300-800k
		        	 opts.inSampleSize = 6;      //  1/6
		        } else if(file.length() < 1048576){ //800-1024k
		        	opts.inSampleSize = 8;       //  1/8
		        }else{
		        	opts.inSampleSize = 10;       //  1/10
		        }
		    	
		   resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		   
		   return resizeBmp; 
	}
	
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	/**
	 * Null until loadSetting runs; updateSetting keeps the most recently used address at index 0.
	 */
	public static  String[] upload_users; //上传的email列表，按时间排列
	public String default_upload_user; //默认的，用户邮箱
	
	public static void loadSetting(Context ctx) {
		SharedPreferences userRecord = ctx .getApplicationContext() .getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		 
		String s = userRecord.getString("email", "");
		// An empty stored value splits to a one-element array holding "", so after first load the
		// list has length 1, not 0.
		upload_users = s.split("\t");
	 }
	 
	/**
	 * Joins the entries with tabs, the same separator loadSetting splits on, and writes them
	 * synchronously with commit.
	 */
	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1=new StringBuilder();
		int size =upload_users.length;
		for (int i = 0; i < size; i++) {
			if(i>0)s1.append("\t");
			s1.append(upload_users[i]);
		}
		
		editor.putString("email", s1.toString());
		editor.commit();
	}
	/**
	 * index must lie between 0 and length - 1; u1 has one slot fewer than upload_users, and the
	 * skipped index is what keeps the copy within bounds.
	 */
	public void removeUser(Context ctx, int index) {
		int size = upload_users.length - 1;
		String[] u1 = new String[size];
		int l = 0;
		size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (index != i) {
				u1[l] = upload_users[i];
				l++;
			}
		}

		upload_users = u1;
		saveSetting(ctx);
	}
	 /**
	  * An empty string is never matched and gives -1 without scanning the list.
	  */
	 private static int getUserIndex(String s) {
		if (!s.equals("")) {
			for (int i = 0; i < upload_users.length;i++ ) {
				if (s.equals(upload_users[i])) {
					return i;
				}
			}
		}

		return -1;
	}
	 /**
	  * Moves email to the front and keeps the others in their old order. For example, with
	  * {"a","b","c"} and "b", index is 1 and the result is {"b","a","c"}; with "d", index is -1
	  * and the result is {"d","a","b","c"}.
	  */
	 public static void updateSetting(Context ctx, String email) {
		int size = upload_users.length + 1;
		int index = -1;
		if (size > 0) {
			index = getUserIndex(email);
			if (index >= 0) {
				// Found already, so the new array keeps the same length, because that entry is
				// skipped in the copy below.
				size--;
			}
		}

		String[] u1 = new String[size];
		u1[0] = email;
		int l = 1;
		size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (index != i) {
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);

	}
}
