/*
 * Gathers image and settings helpers. Pictures fetched by URL are cached in the app's private
 * files under a name made by StringUtil.url2Path, with a "cate_" prefix for category images.
 * readImage reads that file; cacheImage tries readImage first, then downloads through HttpUtils,
 * optionally rounds the corners, and writes the result as PNG under the same name.
 * writeBitmap2SDCard instead saves a JPEG to a folder named after the app on external storage.
 * Upload emails live in the static upload_users array, stored in shared preferences as one
 * tab-separated string. loadSetting must run before updateSetting, because the array is null until
 * then.
 */
package com.dalvonix.taylorlautnerwallpapers.util;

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

import com.dalvonix.taylorlautnerwallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools{

	
	public final static String PREFS_USER_RECORD = "DalvonixUser";
	
	/**
	 * The most recently used email comes first; the array is filled by loadSetting and reordered
	 * by updateSetting.
	 */
	public static String [] upload_users;
	
	/**
	 * write bitmap to the SDCard.
	 * 
	 * @param bitmap
	 * @return
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap)
	{
		String filePath = null;
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		// The result of mkdirs is not checked; if the folder cannot be made, the open below throws
		// FileNotFoundException and the method returns null, as it does when writing fails.
		imgDirect.mkdirs();
		
		
		File outPutFile = new File(imgDirect,randName());
		
		
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			try {
				// The stream is closed in finally even if compress throws, and the path is set
				// only after a successful close.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			filePath = outPutFile.getAbsolutePath();
			
		} catch (IOException e) {
			AWLog.e("save picture err:"+e.getMessage());
		}
		
		return filePath;
	}

	/**
	 * Adds a count that is unique within the process, so two calls in the same millisecond still
	 * get different file names.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * rand a name: APPNAME, the wall-clock time in milliseconds, "_" and a per-process counter.
	 * 
	 * @return
	 */
	public static String randName()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	
	public static Bitmap readCategoryImage(Context context, String imagePath){
		return readImage(context, imagePath, true);
	}
	
	public static Bitmap readImage(Context context, String imagePath){
		return readImage(context, imagePath, false);
	}
	
	
	private static Bitmap readImage(Context context, String imagePath, boolean isCategory) {
		Bitmap bitmap = null;
		FileInputStream fis = null;		
		String filename = StringUtil.url2Path(imagePath);
		if(isCategory){
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :"+filename);
		try {
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);			
			bitmap = BitmapFactory.decodeStream(buf);
			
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
	
	public static Bitmap cacheCategoryImage(Context context, String imagePath){
		// Only category images are rounded. They are cached under the "cate_" name, so a plain
		// copy of the same URL does not overwrite them.
		return cacheImage(context, imagePath, true, true);
	}
	
	public static Bitmap cacheImage(Context context, String imagePath){
		return cacheImage(context, imagePath, false,false);
	}
	
	private static Bitmap cacheImage(Context context, String imagePath, boolean isround, boolean isCategory){
		Bitmap  bitmap =  readImage(context, imagePath,isCategory);
		// A cached file always wins over the network; nothing checks its age.
		if(bitmap != null) return bitmap; 
		bitmap = HttpUtils.downloadBitmap(imagePath); 
		if (bitmap != null){
			if(isround){
				// Rounding happens before saving, so the cached file already holds the rounded
				// picture and later reads skip this step.
				bitmap = getRoundedCornerBitmap(bitmap);
			}
			
			String s = StringUtil.url2Path(imagePath);
			if(isCategory){
				s = "cate_" + s;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			// PNG keeps the transparent corners left by rounding.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);			
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(s, Context.MODE_PRIVATE);
				fos.write(baos.toByteArray());
			} catch (Exception e) {
				// If the file cannot be written, the downloaded bitmap is dropped and null is
				// returned, the same result as a failed download.
				bitmap = null;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}								
		
		}		
		return bitmap;	
	}
	
	
	/** 
	 * Returns a copy of the bitmap with rounded corners.
	 * @return 
	 */  
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {  
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
	    Canvas canvas = new Canvas(output);  
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

	    RectF rectF = new RectF(rect);
	 
	    int roundPx = 4;
	 
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242);
	    // The rounded rectangle, with a 4 pixel radius, is drawn first as a mask. Under SRC_IN the
	    // bitmap drawn next keeps only the pixels inside that mask, so the corners of the
	    // ARGB_8888 output stay transparent.
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	 
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    
	    return output;  
	} 
	
	
	
	
	
	/**
	 * Maps a touch to one cell of a 2 by 2 grid split at x = 160 and y = 200: 0 and 1 on the top
	 * row, 2 and 3 on the bottom. Any y below 70 gives -1. Example: (200, 250) gives 3, and (100,
	 * 80) gives 0.
	 */
	public static int get4Position(float x, float y){
		if(y < 70){
			return -1;
		}
		if(x < 160){
			if(y < 200){
				return 0;
			}else {
				return 2;
			}
		}else{
			if(y < 200 ){
				return 1;
			}else{
				return 3;
			}
		}
		
	}
	
	
	
	public static void tolMessage(Context context, String s){
		Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
		toast.show();
	}
	public static void tolMessage(Context context, int resId){
		Toast toast = Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT);
		toast.show();
	}
	
	
	 
	 public static void loadSetting(Context ctx) {
		 SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, android.content.Context.MODE_PRIVATE);
		 String email = userRecord.getString("email", "");
		 // An empty stored value splits into a one-element array holding "", never an empty array.
		 upload_users = email.split("\t");
		
	 }
	 
	 private static void saveSetting(Context ctx) {
		 SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, android.content.Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = userRecord.edit();
		 StringBuilder s1 = new StringBuilder();
		 // Joins the entries with tabs, the reverse of the split in loadSetting. commit writes the
		 // value before it returns.
		 for ( int i = 0, l = upload_users.length; i < l; i ++ ) {
			 if (i > 0) {
				 s1.append("\t");
			 }
			 s1.append(upload_users[i]);
		 }
		 editor.putString("email", s1.toString());
		 editor.commit();
		
	 }
	 
	 private  static int getUserIndex(String s) {
		 // An empty string is never reported as found, even when it is in the array.
		 if ( s.equals("")) {
			 return -1;
		 }
		 for (int i = 0; i < upload_users.length; i ++ )
			 if ( s.equals(upload_users[i]))
				 return i;
		 return -1;
		
	 }
	 
	 
	 public static void updateSetting(Context ctx, String email) {
		 int index = -1;
		 // l starts one longer than the array to make room for the new email. It drops back by one
		 // when the email is already present, because that old slot is skipped. Example: ["a","b"]
		 // with "b" gives ["b","a"]; with "c" it gives ["c","a","b"]; after a fresh load, [""]
		 // with "x" gives ["x",""].
		 int l = upload_users.length + 1;
		 if ( l > 0 ) {
			 index = getUserIndex(email);
			 if ( index >= 0 ) {
				 l --;
			 }
		 }
		 // the given email goes first, the others follow without a duplicate
		 String [] u1 = new String[l];
		 u1[0] = email;
		 for ( int i = 0, j = 1; i < upload_users.length; i ++ ) {
			 if ( index != i ) {
				 u1[j] = upload_users[i];
				 j ++;
			 }
		 }
		 upload_users = u1;
		 saveSetting(ctx);
	}
		 
		 
	
}
