/*
 * Image and user-list helpers. Downloaded images are cached as private app files named from
 * StringUtil.url2Path(url): cacheImage and cacheCategoryImage first try readImage, and on a miss
 * they download the image and write it. Category images also get a "cate_" name prefix and rounded
 * corners. writeBitmap2SDCard and fitSizeImg work with files on external storage. upload_users is
 * a shared static array of emails that loadSetting fills from SharedPreferences; updateSetting,
 * removeUser and getUserIndex read it, so loadSetting must run first, and saveSetting writes each
 * change back.
 */
package com.dalvonix.illusionpics.util;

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

import com.dalvonix.illusionpics.DalvonixApp;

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
	 * read user record preference
	 */
	public final static String PREFS_USER_RECORD = "DalvonixUser";
	/**
	 * upload users
	 */
	public static String[] upload_users;
	
	public String default_upload_user;
	public static String writeBitmap2SDCard(Bitmap bitmap){
		//get sdcard dir
		File sdcardpath = Environment.getExternalStorageDirectory();
		//make image direct
		File  imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		// If the directory cannot be made, the FileOutputStream below throws
		// FileNotFoundException, which is an IOException, and the method returns null.
		imgDirect.mkdirs();
		//create images
		File outPutFile = new File(imgDirect,randName());
		String filePath = null;
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				// The path is set only after the stream opened and compress ran, so a failure to
				// open leaves the result null. The JPEG is written at quality 100.
				filePath = outPutFile.getAbsolutePath();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			AWLog.e("save picture err:"+e.getMessage());
		}
		return filePath;
	}
	/**
	 * Keeps names from randName distinct when two are made in the same millisecond within this
	 * process.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();
	/**
	 * generate rand file name
	 * @return fileName
	 */
	public static String randName(){
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// The name is APPNAME, then the wall-clock time in milliseconds and a per-process
		// counter, then ".jpg".
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	/**
	 * read category image from cache
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readCategoryImage(Context context,String url){
		return readImage(context, url, true);
	}
	/**
	 * read image from cache
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readImage(Context context,String url){
		return readImage(context, url, false);
	}
	/**
	 * read image from cache
	 * @param context
	 * @param url
	 * @return
	 */
	private static Bitmap readImage(Context context,String url,boolean isCategory){
		// The cache file name comes from the url, and the "cate_" prefix keeps category entries
		// apart from plain ones, so the same url can be cached both ways.
		String filename =StringUtil.url2Path(url);
		if(isCategory){
			filename = "cate_"+filename;
		}
		FileInputStream fis = null;
		Bitmap bitmap = null;
		AWLog.i("read bitmap path :"+filename);
		try {
			fis = context.openFileInput(filename); 
			 BufferedInputStream buf=new BufferedInputStream(fis);
            bitmap= BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			bitmap = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	/**
	 * cache the category
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap cacheCategoryImage(Context context,String url){
		return cacheImage(context, url, true,true);
	}
	/**
	 * cache image
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap cacheImage(Context context,String url){
		return cacheImage(context, url, false,false);
	}
	/**
	 * cache image
	 * @param context
	 * @param url
	 * @param isround
	 * @return
	 */
	private static Bitmap cacheImage(Context context,String url,boolean isround,boolean isCategory){
		Bitmap bitmap = null;
		bitmap = readImage(context, url,isCategory);
		if (bitmap == null) {
			// Only a cache miss downloads. A null download returns null and writes nothing.
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if(isround){
					bitmap  = getRoundedCornerBitmap(bitmap);
				}
				String s=StringUtil.url2Path(url);
				if(isCategory){
					s = "cate_"+s;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				// PNG keeps the transparent corners made by getRoundedCornerBitmap. If writing the
				// file fails, the method returns null even though the download succeeded.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(s, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					bitmap = null;
				} finally{
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					e.printStackTrace();
					}
				}
				}
			}
		}
		return bitmap;
	}
	/**
	 * make bitmap to round bitmap
	 * @param bitmap
	 * @return
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 4;

        paint.setAntiAlias(true);
        // The canvas starts fully transparent, and the rounded rectangle marks which pixels are
        // kept. SRC_IN then draws the source bitmap only over those pixels, so the 4-pixel-radius
        // corners stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
	}
	/**
	 * return click in 4 position
	 * @param x
	 * @param y
	 * @return
	 */
	public static int get4Position(float x,float y){
		// Taps above y = 70 return -1. The rest split at x = 160 and y = 200 into 0 top-left, 1
		// top-right, 2 bottom-left and 3 bottom-right. For example, (100, 150) gives 0 and (200,
		// 250) gives 3.
		if(y < 70f){
			return -1;
		}
		if(x<160f){
			if(y<200f){
				return 0;
			}else{
				return 2;
			}
		}else{
			if(y<200f){
				return 1;
			}else{
				return 3;
			}
		}
		
	}
	/**
	 * simple message Toast
	 * @param context
	 * @param message
	 */
	public static void tolMessage(Context context,String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * simple message Toast
	 * @param context
	 * @param resId
	 */
	public static void tolMessage(Context context,int resId){
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
	}
	
	public static Bitmap fitSizeImg(String fileName){
		Bitmap resizeBmp = null;
		if(fileName!=null&&fileName.length()>=1){
			File file=new File(fileName);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Larger files decode with a larger inSampleSize. A 100,000-byte file falls in the
			// third range, so it decodes with inSampleSize 4, at about a quarter of the width and
			// height. A null or empty name returns null.
			if(file.length() < 20480){           //0-20k
				opts.inSampleSize = 1;
			}else if(file.length() < 51200){     //20-50k
	 			opts.inSampleSize = 2;
			}else if(file.length() < 307200){    //50-300k
				opts.inSampleSize = 4;
			}else if(file.length() < 819200){    //300-800k
				opts.inSampleSize = 6;
			}else if(file.length() < 1048576){   //800-1024k
				opts.inSampleSize = 8;
			}else{
				opts.inSampleSize = 10;
			}
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}
	/**
	 * load setting 
	 * @param ctx
	 */
	public static void loadSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,
				Context.MODE_PRIVATE);
		String emails = userRecord.getString("email", "");
		// An empty or missing preference splits into one empty string, so upload_users becomes
		// [""] rather than an empty array.
		upload_users = emails.split("\t");
	}
	/**
	 * save
	 * @param ctx
	 */
	private static void saveSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1 = new StringBuilder();
		// Joins with tabs to match the split in loadSetting, so ["a", "b"] is stored as "a\tb".
		for(int i = 0,l = upload_users.length;i < l;i++){
			if(i > 0){
				s1.append("\t");	
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}
	public void removeUser(Context ctx,int pos){
		// pos must be a valid index: the copy is one slot shorter and skips exactly that position.
		String[] u1 = new String[upload_users.length-1];
		int l = 0;
		for(int i = 0,size = upload_users.length;i < size;i++){
			if(pos != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}
	/**
	 * get user index
	 * @param s
	 * @return
	 */
	private static int getUserIndex(String s){
		// An empty string is never reported as present, so updateSetting("") always adds a new
		// entry.
		if(s.equals("")){
			return -1;
		}
		
		for(int i = 0;i < upload_users.length;i++){
			if(s.equals(upload_users[i])){
				return i;
			}
		}
		return -1;
	}
	/**
	 * add new user
	 * @param ctx
	 * @param email
	 */
	public static void updateSetting(Context ctx,String email){
		int index = -1;
		// The email moves to the front. If it is already present, its old slot is skipped and the
		// length stays the same. With ["a", "b"], updateSetting("b") gives ["b", "a"] and
		// updateSetting("c") gives ["c", "a", "b"]. After an empty preference is loaded,
		// updateSetting("x") gives ["x", ""].
		int size = upload_users.length + 1;
		if(size > 0){
			index = getUserIndex(email);
			if(index >= 0){
				size --;
			}
		}
		String[] u1 = new String[size];
		u1[0] = email;
		int l = 1;
		for(int i = 0,count = upload_users.length;i < count;i++){
			if(index != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}
}
