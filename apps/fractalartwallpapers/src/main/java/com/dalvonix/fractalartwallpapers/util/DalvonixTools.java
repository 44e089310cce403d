/*
 * Static helpers for images and for a small list of upload e-mail addresses. The helpers save a
 * bitmap as JPEG on external storage, keep a two-level image cache (an app-private file, then an
 * HTTP download), round bitmap corners, map touch points to quadrants, show toasts and decode
 * images downsampled by file size. readImage and cacheImage use the same file-name rule, url2Path
 * of the URL with a "cate_" prefix for category images, so a file written by one is found by the
 * other. upload_users is shared static state that loadSetting fills. updateSetting, removeUser and
 * getUserIndex read it without a null check, so loadSetting must run first, and each change is
 * written back through saveSetting.
 */
package com.dalvonix.fractalartwallpapers.util;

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

import com.dalvonix.fractalartwallpapers.DalvonixApp;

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
	 * Returns the absolute path of the new file, or null when it could not be written.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap){
		File sdcardpath=Environment.getExternalStorageDirectory();
		File imgDirect=new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		// The result of mkdirs is ignored. If the directory is missing afterwards, opening the
		// stream throws FileNotFoundException, which is caught below, and null is returned.
		imgDirect.mkdirs();
		// The name is APPNAME, then the current wall-clock time in milliseconds, then ".jpg",
		// e.g. APPNAME + "1400000005321.jpg".
		File outPutFile=new File(imgDirect, randName());
		String result;
		try {
			FileOutputStream fos=new FileOutputStream(outPutFile);
			// 100 is the highest JPEG quality. Null means the file could not be created or
			// written.
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			result=outPutFile.getAbsolutePath();
		} catch (IOException e) {
			result=null;
			AWLog.e("save picture err:"+e.getMessage());
		}
		return result;
	}
	
	/**
	 * Gives every call in this process a distinct suffix, so two saves in the same millisecond
	 * still get different names.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * Builds names such as APPNAME + "1400000005321_7.jpg" for the seventh call.
	 */
	public static String randName(){
		StringBuffer sb=new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static Bitmap readCategoryImage(Context context, String url){
		return readImage(context, url, true);
	}
	public static Bitmap readImage(Context context, String url){
		return readImage(context, url, false);
	}
	private static Bitmap readImage(Context context, String url, boolean isCategory){
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :"+filename);
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try{
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bitmap = BitmapFactory.decodeStream(buf);
		}catch(Exception e){
			// no cached file: fall through and return null
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	public static Bitmap cacheCategoryImage(Context context, String url){
		return cacheImage(context, url, true, true);
	}
	
	public static Bitmap cacheImage(Context context, String url){
		return cacheImage(context, url, false, false);
	}
	
	/**
	 * On a cache miss it downloads the image, optionally rounds it, and writes it as PNG under the
	 * same name readImage looks up. It returns null if the download fails, and also if writing the
	 * file fails even though the download worked.
	 */
	private static Bitmap cacheImage(Context context, String url, boolean isround, boolean isCategory){
		Bitmap bitmap = readImage(context, url, isCategory);
		if(null == bitmap){
			bitmap = HttpUtils.downloadBitmap(url);
			if(bitmap != null){
				if(isround){
					// Rounding happens before saving, so the cached file is already rounded and
					// later reads need no further processing.
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String filename = StringUtil.url2Path(url);
				if(isCategory){
					filename = "cate_"+filename;
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG keeps the transparent corners that rounding produces, which JPEG would lose.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					bitmap = null;
				}finally{
					if(fos != null){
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
	 * Paints a 4-pixel-radius rounded rectangle into a transparent ARGB_8888 bitmap of the same
	 * size, then draws the source with SRC_IN. Only source pixels inside the rectangle survive, so
	 * the corners end up transparent.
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
        canvas.drawARGB(0, 0, 0, 0);  
        paint.setColor(color);  
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
          
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
        canvas.drawBitmap(bitmap, rect, rect, paint);  

        return output;  
    }
	
	/**
	 * Maps a touch point to -1 or a cell 0 to 3 using fixed pixel thresholds. Points with y < 70
	 * give -1. Otherwise x < 160 is the left column and y < 200 the top row. For example,
	 * (100,150) gives 0, (200,250) gives 3 and (50,30) gives -1.
	 */
	public static int get4Position(float x , float y){
		int position = -1;
		if( y < 70 ){
			position = -1;
		}else if( x < 160 ){
			if(  y < 200 ){
				position = 0;
			}else{
				position = 2;
			}
		}else{
			if( y < 200 ){
				position = 1;
			}else{
				position = 3;
			}
		}
        return position;
	}
	
	public static void tolMessage(Context context,String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context context,int resId){
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns null for a null or empty path or when decoding fails. A missing file has length 0,
	 * gets scale 1, and decodeFile returns null.
	 */
	public static Bitmap fitSizeImg(String path) {
		Bitmap resizeBmp = null;
		if(path!=null && path.length()>=1)
		{
			File file = new File(path);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// larger files are decoded with a larger sample size
			int scale = 1;
			// For example, a 120 KB file gets scale 4 and decodes at about a quarter of its width
			// and height. BitmapFactory rounds inSampleSize down to a power of two, so 6 acts as 4
			// and 10 as 8.
			if (file.length() < 20*1024) {
				scale = 1;
			}
			else if (file.length() < 50*1024) {
				scale = 2;
			}
			else if (file.length() < 300*1024) {
				scale = 4;
			}
			else if (file.length() < 800*1024) {
				scale = 6;
			}
			else if (file.length() < 1024*1024) {
				scale = 8;
			}
			else  {
				scale = 10;
			}
			opts.inSampleSize = scale;
			resizeBmp =  BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}

	/**
	 * Addresses ordered most recently used first; this is also the order in which they are stored.
	 */
	public static String[] upload_users;
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	public String default_upload_user;

	/**
	 * An empty stored value still yields a one-element array holding "", because "".split returns
	 * {""}.
	 */
	public static void loadSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String email = userRecord.getString("email", "");
		upload_users = email.split("\t");
	}
	/**
	 * Joins the array with tabs, the reverse of the split in loadSetting. commit writes
	 * synchronously.
	 */
	private static void saveSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1 = new StringBuilder();
		for(int i=0,size=upload_users.length; i<size; i++){
			if(i>0){
				s1.append("\t");
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}
	/**
	 * index must be a valid position. Otherwise every element is copied into the shorter array and
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void removeUser(Context ctx, int index){
		String[] u1 = new String[upload_users.length-1];
		int l = 0;
		for(int i = 0; i<upload_users.length; i++){
			if(index != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}
	/**
	 * Returns the first position equal to s, or -1. An empty s returns -1 without searching.
	 */
	private static int getUserIndex(String s){
		if(!s.equals("")){
			for(int i=0;i<upload_users.length;i++){
				if(s.equals(upload_users[i])){
					return i;
				}
			}

			return -1;
		}else{
			return -1;
		}
	}

	/**
	 * Puts email first and keeps the others in their old order. For example, ["a","b","c"] with
	 * "b" becomes ["b","a","c"], and with "d" becomes ["d","a","b","c"]. An empty email is never
	 * found by getUserIndex, so it is always added as a new entry.
	 */
	public static void updateSetting(Context ctx, String email){
		int index = -1;
		int size = upload_users.length+1;
		if(size>0){
			index = getUserIndex(email);
			if(index>=0)
			{
				// email already stored: it moves to the front instead of being added
				size--;
			}
		}
		String[] u1 = new String[size];
		u1[0] = email;
		int l = 1;
		for(int i = 0; i<upload_users.length; i++){
			if(index != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}
}
