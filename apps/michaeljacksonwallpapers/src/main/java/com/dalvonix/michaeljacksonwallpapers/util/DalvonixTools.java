/*
 * Helpers for images and for a stored list of upload addresses. Images can be written as JPEGs to
 * external storage under unique names, or cached in app-private files. In the cache, category
 * images get a "cate_" prefix and rounded corners. Images can also be decoded at a reduced scale
 * chosen by file size. upload_users is static state: loadSetting fills it from SharedPreferences,
 * updateSetting and removeUser rebuild it, and both then call saveSetting to write it back.
 * loadSetting must run before either of those, because upload_users is null until then.
 */
package com.dalvonix.michaeljacksonwallpapers.util;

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

import com.dalvonix.michaeljacksonwallpapers.DalvonixApp;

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
	 * Shared by every caller. It is stored as one tab-joined string under the key "email".
	 */
	public static String[] upload_users;
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	public String default_upload_user;
	/**
	 * Returns the absolute path of a quality-100 JPEG under external storage in an APPNAME folder,
	 * or null when the file cannot be opened or written.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap){

		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		// If the folder cannot be created, the FileOutputStream constructor throws
		// FileNotFoundException and the method returns null.
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect,randName());
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(outPutFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)	;
			os.close();
			return outPutFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:"+e.getMessage());
			return null;
		} catch (IOException e) {
			AWLog.e("save picture err:"+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Makes two names created in the same millisecond still differ, such as APPNAME12345_1.jpg and
	 * APPNAME12345_2.jpg.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();
	
	public static String randName(){
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// The name is APPNAME, then the wall-clock time in milliseconds and a per-process
		// counter, then ".jpg".
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static Bitmap readCategoryImage(Context context,String url){
		
		return readImage(context,url,true);
		
	}
	
	public static Bitmap readImage(Context context,String url){
		
		return readImage(context,url,false);
		
	}
	/**
	 * The "cate_" prefix keeps the category copy and the plain copy of the same URL in separate
	 * files. Any exception, including a missing file, yields null. decodeStream also gives null
	 * for undecodable data.
	 */
	private static Bitmap readImage(Context context,String url,boolean isCategory){
		String filename=StringUtil.url2Path(url);	
		if(isCategory){			
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :"+filename);
		FileInputStream fis = null;
		Bitmap bitmap=null;
		try {
			fis=context.openFileInput(filename);
			BufferedInputStream buf=new BufferedInputStream(fis);
			bitmap=BitmapFactory.decodeStream(buf);
		} catch(Exception e){
			bitmap=null;
		}finally{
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
	
	public static Bitmap cacheCategoryImage(Context context,String url){
		return cacheImage(context,url,true,true);
	}
	
	public static Bitmap cacheImage(Context context,String url){
		return cacheImage(context,url,false,false);
	}
	/**
	 * Cache file
	 * @param context
	 * @param url
	 * @return
	 */
	private static Bitmap cacheImage(Context context,String url, boolean isround,boolean isCategory ){
		// Reads from the cache first. On a miss it downloads, optionally rounds the corners, and
		// saves under the same name readImage derives, so the next call hits the cache. If saving
		// fails, null is returned even though the download succeeded.
		Bitmap bitmap=readImage(context,url,isCategory);
		if(bitmap==null){	
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if(isround){
					bitmap = getRoundedCornerBitmap(bitmap);
				}

				String fname= StringUtil.url2Path(url);
				if(isCategory){
					fname="cate_"+fname;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG keeps the transparent corners produced by getRoundedCornerBitmap.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos=context.openFileOutput(fname, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch(Exception e){
					bitmap=null;
				}finally{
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
	 * @param bitmap 原图 
	 * @return 圆角图片 
	 */  
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {  
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap  
				.getHeight(), Bitmap.Config.ARGB_8888);  
		Canvas canvas = new Canvas(output);  
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
		final RectF rectF = new RectF(rect);  
		final float round = 4;  
		paint.setAntiAlias(true);  
		canvas.drawARGB(0, 0, 0, 0);  
		paint.setColor(0xFF424242);  
		canvas.drawRoundRect(rectF, round, round, paint);  
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		canvas.drawBitmap(bitmap, rect, rect, paint);  
		return output;  
	}  


	/**
	 * Maps a touch point to a quadrant: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 * The split is at x=160 and y=200, and any y below 70 gives -1. For example, (100, 250) gives
	 * 2 and (200, 100) gives 1.
	 */
	public static int get4Position(float x,float y){
		if(y<70){
			return -1;
		}

		if(x<160){
			if(y<200){
				return 0;
			}else{
				return 2;
			}
		}else{
			if(y<200){
				return 1;
			}else{
				return 3;
			}

		}
	}
	public static void tolMessage(Context context,String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	public static void tolMessage(Context context,int resid){
		Toast.makeText(context, context.getString(resid), Toast.LENGTH_SHORT).show();
	}
	
    public static Bitmap fitSizeImg(String img_path) {
        Bitmap resizeBmp=null;
        BitmapFactory.Options opts;

        // A null or empty path returns null without touching the disk. A missing file has length
        // 0, so it takes sample size 1, and decodeFile returns null.
        if(null==img_path||img_path.length()<1){
            return resizeBmp;
        }

        File file = new File(img_path);

        opts=new BitmapFactory.Options();

        //若小于20k ,原始图片显示
        if(file.length()<20*1024){
            opts.inSampleSize = 1;
        }
        //若小于50k ,原始图片1/2显示
        else if(file.length()<50*1024){
            opts.inSampleSize = 2;
        }
        //若小于300k ,原始图片1/4显示
        else if(file.length()<300*1024){
            opts.inSampleSize = 4;
        }
        //若小于800k ,原始图片1/6显示
        else if(file.length()<800*1024){
            opts.inSampleSize = 6;
        }
        //若小于1024k ,原始图片1/8显示
        else if(file.length()<1024*1024){
            opts.inSampleSize = 8;
        }
        //大于1024k,原始图片1/10显示
        else{
            opts.inSampleSize = 10;
        }

        // For example, a 120 KB file falls under 300 KB, gets inSampleSize 4, and is decoded at
        // about a quarter of its width and height.
        resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);

        return resizeBmp;
    }

	public static void loadSetting(Context ctx) {

		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,Context.MODE_PRIVATE);
		String emails = settings.getString("email", "");
		// An empty stored value splits into one empty string, so upload_users is never empty after
		// loading.
		upload_users = emails.split("\t");
		
	}
	/**
	 * The tab join reverses loadSetting's split. commit writes synchronously.
	 */
	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1 = new StringBuilder();
		int size=upload_users.length;
		for (int i=0;i<size;i++) {
			if (i > 0)
				s1.append("\t");
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}
	
	/**
	 * Builds an array one shorter that holds every entry except the one at index. This is an
	 * instance method, but it changes the static list.
	 */
	public void removeUser(Context ctx,int index){
        int i,l,size;
        size=upload_users.length-1;
        String[] u1 = new String[size];
        l=0;

        size=upload_users.length;
        for (i = 0; i < size; i++) {
            if (index != i) {
                u1[l++] = upload_users[i];
            }
        }
        upload_users =u1;
        saveSetting(ctx);
	}
	/**
	 * An empty string returns -1 without searching. Otherwise it returns the first matching
	 * position.
	 */
	private static int getUserIndex(String s){
        int i,size;
        if(!s.equals("")){
        	size=upload_users.length;
        	for(i=0;i<size;i++){
        		if(s.equals(upload_users[i])){
        			return i;
        		}
        	}
        }
        return -1;
	}

	/**
	 * Puts addr first and keeps the others in order. With ["a","b","c"], adding "b" finds index 1,
	 * keeps size 3 and gives ["b","a","c"]. Adding "d" finds index -1 and gives ["d","a","b","c"].
	 */
	public static void updateSetting(Context ctx,String addr) {

        int i,l,size;
        int index=-1;
        size=upload_users.length+1;
        if(size>0){
            index=getUserIndex(addr);
            if(index>=0){
                size--;
            }
        }
        String[] u1 = new String[size];
        l=1;
        // the new address always goes first
        u1[0]=addr;
        size=upload_users.length;
        for (i = 0; i < size; i++) {
            // When index is -1 this test is always true, so every old entry is copied after the
            // new one.
            if (index != i) {
                u1[l++] = upload_users[i];
            }
        }
        upload_users =u1;
        saveSetting(ctx);
	}

	
}
