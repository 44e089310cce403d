/*
 * Static helpers for wallpaper images and for a remembered list of upload user names. cacheImage
 * reads a bitmap from app-private files named by StringUtil.url2Path(url), prefixed "cate_" for
 * category images. On a miss it downloads through HttpUtils, optionally rounds the corners, and
 * stores a PNG under that same name, so the next read finds it. Other helpers write JPEGs to
 * external storage, decode files at a reduced size chosen from file length, map touch points to
 * quadrants and show toasts. The static upload_users array is stored in SharedPreferences as one
 * tab-joined "email" string. loadSetting must run before removeUser, updateSetting or
 * getUserIndex, which all dereference that array.
 */
package com.dalvonix.snowwallpapers.util;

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

import com.dalvonix.snowwallpapers.DalvonixApp;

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
	public String default_upload_user;
	//upload_users is always sorted as least "used time"
	//which means if a user clicked "use this", he / she will go in the top of array
	public static String[] upload_users;
	//save bitmap to sdcard
	public static String writeBitmap2SDCard(Bitmap image){
		// Writes a JPEG at quality 100 into a folder named after APPNAME on external storage. It
		// returns the absolute path, or null when the file cannot be opened or written.
		File sdcardpath=Environment.getExternalStorageDirectory();
		//create dir
		File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		// The result of mkdirs is ignored; it is also false when the folder already exists. A
		// folder that could not be made surfaces as a FileNotFoundException, an IOException, when
		// the stream opens below.
		imgDirect.mkdirs();
		
		String savePicName = DalvonixTools.randName();

 		File file = new File(imgDirect, savePicName);
 		String savePicPath = null;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// The inner finally closes the stream even if compress throws; an exception from close
			// is caught by the outer handler, which then returns null.
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			savePicPath = file.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
			return null;
		} 
 		return savePicPath;
 	}
	
	/**
	 * Keeps names from colliding within one process when two calls fall in the same millisecond.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();
	
	public static String randName(){
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// The name is APPNAME, then the wall-clock time in milliseconds, "_" and a per-process
		// counter, then ".jpg".
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static  Bitmap readCategoryImage(Context context,String url){
		return readImage(context,url,true);
	}
	public static  Bitmap readImage(Context context,String url){
		return readImage(context,url,false);
	}
	/**
	 * Any exception, including a missing file, leaves bitmap null. decodeStream also yields null
	 * on undecodable bytes, so callers treat null as a cache miss.
	 */
	private static  Bitmap readImage(Context context,String url,boolean isCategory){
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			filename="cate_"+filename;
		}
		AWLog.i("read bitmap path :"+filename);
		FileInputStream fis = null;
		Bitmap bitmap = null;
        try{
        	fis = context.openFileInput(filename);
        	BufferedInputStream buf = new BufferedInputStream(fis);
            bitmap  = BitmapFactory.decodeStream(buf);
        } catch (Exception e) {
           
        } finally{
        	if(fis!=null){
        		try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        return bitmap;
	}
	
	public static Bitmap cacheCategoryImage(Context context,String url){
		return cacheImage(context,url,true,true);
	}
	public static Bitmap cacheImage(Context context,String url){
		return cacheImage(context,url,false,false);
	}
	/**
	 * The category variant both rounds corners and uses the "cate_" name; the plain variant does
	 * neither. The stored copy is the rounded one, so readCategoryImage later returns rounded
	 * bitmaps too.
	 */
	private static Bitmap cacheImage(Context context,String url,boolean isround,boolean isCategory){
		Bitmap bitmap = readImage(context,url,isCategory);
		if(bitmap==null){
			bitmap = HttpUtils.downloadBitmap(url);
			if(bitmap!=null){
				if(isround){
					bitmap = getRoundedCornerBitmap(bitmap);	
				}
				String str = StringUtil.url2Path(url);
				if(isCategory){
					str="cate_"+str;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG at quality 100 keeps the transparent corners made by rounding.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try{
					fos = context.openFileOutput(str, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				}catch(Exception ex){
					// If writing fails, the downloaded bitmap is dropped and null is returned, the
					// same as a failed download.
					return null;
				}finally{
					if(fos!=null){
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
	        // The canvas starts fully transparent. SRC_IN then keeps source pixels only where the
	        // opaque 4-pixel-radius rectangle was drawn, cutting the corners. Only the alpha of
	        // the paint color matters, because SRC_IN discards the destination's RGB.
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(color);
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(bitmap, rect, rect, paint);
	        return output;
	  }
	
	 /**
	  * Points with y below 70 give -1; the rest split at x = 160 and y = 200. Example: (200, 150)
	  * gives 1 and (100, 250) gives 2.
	  */
	 public static int get4Position(float x,float y){              
         if(y<70) return -1;
         if(x<160){
            if(y<200)  return 0;
            else  return 2;
         }else{
            if(y<200) return 1;
            else return 3;
         }   
      }
	 
	public static void tolMessage(Context context,String msg){
		Toast.makeText(context, msg,Toast.LENGTH_SHORT).show();
	}
	public static void tolMessage(Context context,int resId){
		Toast.makeText(context, context.getString(resId),Toast.LENGTH_SHORT).show();
	}
	public static Bitmap fitSizeImg(String path) {
		File file = null;
		Bitmap resizeBmp = null;
		if(path==null||path.length()<1){
			return null;
		}
		file = new File(path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Thresholds are bytes: 20 KiB, 50 KiB, 300 KiB, 800 KiB, 1 MiB. Example: a 400 KB file
		// gets 6; BitmapFactory may round non-power-of-two values such as 6 and 10 down. A missing
		// file has length 0, gets 1, and decodeFile returns null.
		if (file.length() < 20480) { 
			opts.inSampleSize = 1;
		} else if (file.length() < 51200) { 
			opts.inSampleSize = 2;
		} else if (file.length() < 307200) {
			opts.inSampleSize = 4; 
		} else if (file.length() < 819200) {
			opts.inSampleSize = 6; 
		} else if (file.length() < 1048576) { 
			opts.inSampleSize = 8;
		} else {
			opts.inSampleSize = 10;
		}
		resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);

		return resizeBmp;
	}
	
	public static void loadSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);

		String u=userRecord.getString("email", "");
		// With no saved key the default "" splits into one empty entry, so the array is never
		// empty after loading.
		upload_users=u.split("\t");
	}
	
	private static void saveSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();

		StringBuilder s1=new StringBuilder();
		// Joins with tabs, the inverse of the split in loadSetting; a name containing a tab would
		// come back as two entries.
		for(int i=0,l=upload_users.length;i<l;i++){
			if(i>0){
				s1.append("\t");
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}
	
	public void removeUser(Context ctx,int index){
		//remove it
		int l=upload_users.length-1;
		// Builds an array one shorter that copies all entries except index, so index must lie in 0
		// to length - 1.
		String[] u1=new String[l];
		l=0;
		for(int i=0,len=upload_users.length;i<len;i++){
			if(index==i){
				continue;
			}
			u1[l]=upload_users[i];
			l++;
		}
		upload_users=u1;
		saveSetting(ctx);
	}
	private static int getUserIndex(String s){
		int user_index=-1;
		// The empty string is never searched for, so the blank entry from an empty preference is
		// never matched.
		if(!s.equals("")){
			for(int i=0;i<upload_users.length;i++){
				if(s.equals(upload_users[i])){
					user_index=i;
					break;
				}
			}
		}
		return user_index;
	}
	
	public static void updateSetting(Context ctx,String s){
		int l=upload_users.length+1;
		int user_index=-1;
		if(l>0){
			//if find the user, make sure the last record will be removed
			user_index=getUserIndex(s);
			// Example: [a, b, c] with "b" finds index 1, size 3, result [b, a, c]; with "d" the
			// size is 4, giving [d, a, b, c]. The result is saved at once.
			if(user_index>=0){
				l--;
			}
		}
		String[] u1=new String[l];
		u1[0]=s;
		l=1;
		for(int i=0,len=upload_users.length;i<len;i++){
			if(user_index==i){
				continue;
			}
			u1[l]=upload_users[i];
			l++;
		}
		upload_users=u1;
		saveSetting(ctx);
	}
}
