package com.dalvonix.graffitiwallpapers.util;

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

import com.dalvonix.graffitiwallpapers.DalvonixApp;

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
	 * Saves as quality-100 JPEG under the external storage root plus APPNAME, creating the folder.
	 * Returns the absolute path, or null if the file cannot be opened.
	 */
	public static String writeBitmap2SDCard(Bitmap mBitmap){
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		File  outPutFile = new File(imgDirect,randName());
		FileOutputStream	fos = null;
		String filePath = null;
		try {
			fos = new FileOutputStream(outPutFile);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			filePath = outPutFile.getAbsolutePath();
		} catch (FileNotFoundException  e ) {
			AWLog.e("save picture err:"+e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					AWLog.e("save picture err:"+e.getMessage());
				}
			}
		}
		return filePath;
	}
	
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * Uses the wall-clock time in milliseconds and a per-process counter, between APPNAME and
	 * ".jpg".
	 */
	public static String randName(){
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static Bitmap readCategoryImage(Context ctx,String url){
		return readImage(ctx, url, true);
	}
	
	public static Bitmap readImage(Context ctx,String url){
		return readImage(ctx, url,false);
	}
	
	/**
	 * The cache file name is the URL with ':' and '/' stripped. Category images get a "cate_"
	 * prefix, so both copies of one URL are stored apart. Any open or decode failure yields null.
	 */
	private static Bitmap readImage(Context ctx,String url,boolean isCategory){
		Bitmap bm = null;
		FileInputStream fis = null;
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :"+filename);
		try {
			fis = ctx.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bm = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
		} finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}
	
	public static Bitmap cacheCategoryImage(Context ctx,String url){
		return cacheImage(ctx, url, true, true);
	}
	
	public static Bitmap cacheImage(Context ctx,String url){
	return cacheImage(ctx, url, false,false);
	}
	
	/**
	 * Checks the cache first. On a miss it downloads, optionally rounds the corners, then stores a
	 * PNG under the same name readImage looks up. A cached image is returned as stored, with any
	 * rounding already applied. If the write fails, null is returned even though the download
	 * succeeded.
	 */
	private static Bitmap cacheImage(Context ctx,String url,boolean isround,boolean isCategory){
		Bitmap bm = readImage(ctx, url,isCategory);
		if(bm == null){
			bm = HttpUtils.downloadBitmap(url);
			if(bm != null){
				if(isround){
					bm = getRoundedCornerBitmap(bm);
				}
				String s = StringUtil.url2Path(url);
				if(isCategory){ s = "cate_"+s; }
				
	     		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	     		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	     		FileOutputStream fos  = null;
				try {
					fos = ctx.openFileOutput(s, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					bm = null;
				}  finally{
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
		return bm;
	}
	
	 /**
	  * Draws an opaque rounded rectangle with a 4px radius. SRC_IN then keeps source pixels only
	  * inside it, so the corners become transparent. Only the paint's alpha matters here, not its
	  * colour.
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
	 * Returns -1 when y is below 70. Otherwise it returns a quadrant: x < 160 is the left column
	 * and y < 200 is the top row, numbered 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 * For example, (200, 250) gives 3.
	 */
	public static int get4Position(float x,float y){
		if(y < 70){
			return -1 ;
		}
		if(x < 160){
			if(y < 200){
				return 0 ;
			}else{
				return 2 ;
			}
		}else{
			if(y < 200){
				return 1 ;
			}else{
				return 3 ;
			}
		}
	}
	
	public static void tolMessage(Context ctx,String text){
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context ctx,int id){
		Toast.makeText(ctx, ctx.getString(id), Toast.LENGTH_SHORT).show();
	}
	
	public  static String[] upload_users ;
	public static final String PREFS_USER_RECORD="DalvonixUser";
	
	public static void loadSetting(Context ctx){
		final SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// All users are stored as one tab-joined string under "email". A missing or empty value
		// splits into a one-element array holding "".
		upload_users = userRecord.getString("email", "").split("\t");
	}
	
	/**
	 * Joins with tabs, the inverse of loadSetting. commit writes synchronously.
	 */
	private static void saveSetting(Context ctx){
		final SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        StringBuilder s1 = new StringBuilder();
        int size = upload_users.length;
        for(int i=0 ; i< size ; i++){
        	if(i > 0 ){
        		s1.append("\t");
        	}
    		s1.append(upload_users[i]);
        }
        editor.putString("email", s1.toString());
		editor.commit();
	}
	
	private static int getUserIndex(String email){
		if(! email.equals("")){
	        for(int i=0 ; i< upload_users.length ; i++){
	        	if(email.equals(upload_users[i])){
	        		return i ;
	        	}
	        }
		}
        return -1;
	}
	
	/**
	 * Moves email to the front. The array grows by one, unless the email is already present, in
	 * which case its old slot is skipped. For example, ["a","b"] with "b" gives ["b","a"]. An
	 * empty email never matches, so it is always prepended.
	 */
	public static void updateSetting(Context ctx,String email){
		int l=0 ;
		int size =upload_users.length+1;
		int index = -1;
		if(size > 0){
			index = getUserIndex(email);
			if(index >=0 ){
				size --;
			}
		}
		String[] u1 = new String[size];
		u1[l++] = email;
	
		size = upload_users.length;
		for(int i=0 ; i< size ; i++){
			 if(index != i ){
				 u1[l++] = upload_users[i];
			 }
		}
		upload_users= u1;
		saveSetting(ctx);
	}
}
