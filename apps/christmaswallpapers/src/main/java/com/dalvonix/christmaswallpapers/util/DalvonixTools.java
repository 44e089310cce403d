package com.dalvonix.christmaswallpapers.util;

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

import com.dalvonix.christmaswallpapers.DalvonixApp;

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
	 * write bitmap to sdcard as a JPEG file
	 * @return the absolute path of the written file, or null on error
	 * */
	public static String writeBitmap2SDCard(Bitmap mBitmap) {
		// save picture to sdcard
		String file_str=null;
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		File f = new File(imgDirect, randName());
		FileOutputStream fos;
			try {
				fos = new FileOutputStream(f);
				try {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					// The path is recorded only once the stream has opened, so null always means
					// the file could not be created.
					file_str=f.getAbsolutePath();
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				AWLog.e("save picture err:" + e.getMessage());
			}

		return file_str;
	}

	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * Builds APPNAME followed by the wall-clock time in milliseconds and a per-process counter,
	 * e.g. APPNAME + 1293840000000 + "_" + 1 + ".jpg".
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static Bitmap readCategoryImage(Context ctx,String url){		
		return readImage(ctx,url,true);
	}
	
	/**
	 *  read a cached bitmap image from the app's private files
	 * @param ctx - application  context
	 * @param url - remote images  url
	 */
	public static Bitmap readImage(Context ctx,String url){		
		return readImage(ctx,url,false);
	}
	/**
	 * get bitmap object from the app's private files
	 * @param ctx - application  context
	 * @param url - remote images  url
	 * @param isCategory - if true, the file name is prefixed with "cate_"
	 */
	private static Bitmap readImage(Context ctx,String url,boolean isCategory){
		FileInputStream fis = null;
		Bitmap bmp = null;
		String filename = StringUtil.url2Path(url);
		// The "cate_" prefix keeps rounded category copies apart from plain copies cached for the
		// same url.
		if(isCategory)filename = "cate_"+filename;
		AWLog.i("read bitmap path :"+filename);
		try {
		            fis = ctx.openFileInput(filename);
		            BufferedInputStream buf = new BufferedInputStream(fis);
		            // Any failure, including a missing cache file, ends as a null bitmap, which
		            // callers treat as a cache miss.
		            bmp = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
		
		} finally {
		            if (fis != null) {
		                        try {
		                                    fis.close();
		                        } catch (IOException e) {
		                                    e.printStackTrace();
		                        }
		            }
		}
		return bmp;
	}
	
	
	/**
	 * read the category image from the local cache, or download it from the server,
	 * round its corners and cache it in the app's private files
	 * @param ctx - application  context
	 * @param url - remote images  url
	 */
	public static Bitmap cacheCategoryImage(Context ctx,String url){
		return cacheImage(ctx ,url ,true ,true);
	}
	
	/**
	 * read the image from the local cache, or download it from the server
	 * and cache it in the app's private files
	 * @param ctx - application  context
	 * @param url - remote images  url
	 */
	public static Bitmap cacheImage(Context ctx,String url){
		return cacheImage( ctx ,url ,false ,false);
	}
	
	private static Bitmap cacheImage(Context ctx, String url,boolean isround,boolean isCategory) {
		Bitmap bmp = readImage(ctx,url,isCategory);
		if (bmp == null) {
		            bmp = HttpUtils.downloadBitmap(url);
		            if (bmp != null) {
		            	// Rounding happens before caching, so later cache reads return the rounded
		            	// image without reprocessing.
		            	if(isround)bmp = getRoundedCornerBitmap(bmp);
		                        FileOutputStream fos = null;
		                        String cacheName = StringUtil.url2Path(url);
		                        if(isCategory)cacheName = "cate_"+cacheName;
		                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                        // Encoded as PNG even for downloaded JPEGs, so the transparent
		                        // rounded corners survive in the cache.
		                        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		                        try {
		                                    fos = ctx.openFileOutput(cacheName, Context.MODE_PRIVATE);
		                                    fos.write(baos.toByteArray());
		                        } catch (Exception e) {
		                                    // A failed cache write returns null even though the
		                                    // download worked, matching a failed download.
		                                    bmp = null;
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
		}
		return bmp;
	}
	
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
    {
        // ARGB_8888 is needed so the pixels outside the rounded corners can stay transparent.
        Bitmap output=Bitmap.createBitmap(bitmap.getWidth(),
                            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(output);
        final Paint paint=new Paint();
        
        final Rect rect=new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF=new RectF(rect);
        final float roundPx=4;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // Must be set after the mask is drawn: SRC_IN keeps source pixels only where the rounded
        // rectangle is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

	
	
	
    /**
     * Maps a touch in raw pixels to 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, or -1;
     * e.g. (200, 150) gives 1.
     */
    public static int get4Position(float x,float y){
    	// touches above y=70 hit none of the four buttons
    	int pos = -1;
    	if(y<70){       
    		pos = -1;
    	}
    	//left column
        else if(x<160){
        	
        	if(y < 200){
        		pos = 0;
        	}else {
        		pos = 2;
        	}
        }
        else {
            if(y<200){
            	pos = 1;
            }else{
            	pos = 3;
            }
        }
        return pos;
	}
	
	
	  /**
     * displays a short toast message
     */
    public static void tolMessage(Context ctx, String msg){
        Toast.makeText(ctx, msg , Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * displays a short toast message
     * @param resid - the resource id of the message
     */
    public static void tolMessage(Context ctx, int resid){
        Toast.makeText(ctx, ctx.getString(resid), Toast.LENGTH_SHORT).show();
    }
	
    public static Bitmap fitSizeImg(String fileStr) {
		Bitmap resizeBmp = null;
		if (null != fileStr && fileStr.length() >= 1) {// 判断路径是否为空
			// 生成文件对象
			File file = new File(fileStr);
			// 获取文件的大小
			long fileSize = file.length();

			// The decoder rounds inSampleSize down to a power of two, so 6 acts as 4 and 10 as 8;
			// e.g. a 400 KB file gives 6, decoded at a quarter of the width and height.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (fileSize < 20480) { // 0-20k
				opts.inSampleSize = 1;
			} else if (fileSize < 51200) { // 20-50k
				opts.inSampleSize = 2;
			} else if (fileSize < 307200) { // 50-300k
				opts.inSampleSize = 4;
			} else if (fileSize < 819200) { // 300-800k
				opts.inSampleSize = 6;
			} else if (fileSize < 1048576) { // 800-1024k
				opts.inSampleSize = 8;
			} else { // 1024k以上
				opts.inSampleSize = 10;
			}
			// A missing file has length 0, gets sample size 1 and decodes to null.
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}

		return resizeBmp;
	}
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	public String default_upload_user;
	/**
	 * Tab-separated emails, most recent first; null until loadSetting runs, so it must be called
	 * before the other user methods.
	 */
	public static String[] upload_users;
	public static void loadSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String s = userRecord.getString("email", "");		
		// An empty stored value splits into one empty entry, so the array is never empty after
		// loading.
		upload_users = s.split("\t");		 
	}
	
	private static void saveSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		// Joined with tabs to match the split in loadSetting; an entry containing a tab would come
		// back as two.
		StringBuilder s = new StringBuilder();
		int size = upload_users.length;		
		for(int i=0; i<size; i++){
			if(i>0) s.append("\t");
			s.append(upload_users[i]);
		}
		editor.putString("email",s.toString());
		editor.commit();
	}
	
	/**
	 * i must be a valid index; otherwise every element is copied into an array one shorter, which
	 * throws.
	 */
	public void removeUser(Context ctx, int i){
		String[] u1 = new String[upload_users.length-1];
		int l = 0;
		int size = upload_users.length;
		for(int j=0; j<size; j++){
			if(i==j) continue;
			u1[l++] = upload_users[j];
		}
		upload_users = u1;
		saveSetting(ctx);
	}
	
	private static int getUserIndex(String s){
		// An empty string never matches, so it is always added as a new entry.
		if(s.equals("")) return -1;
		for(int i=0; i<upload_users.length; i++){
			if(s.equals(upload_users[i])) return i;
		}
		return -1;
	}
	
	/**
	 * Moves s to the front without duplicating it: [a, b, c] with "b" gives [b, a, c]; with "d"
	 * gives [d, a, b, c].
	 */
	public static void updateSetting(Context ctx, String s){
		
		int rmIndex = -1;
		int newSize = upload_users.length+1;
		if(newSize>0){
			rmIndex = getUserIndex(s);
			if(rmIndex>=0)
				newSize = newSize - 1;
		
		}
		
		String[] u1 = new String[newSize];
		u1[0] = s;
		int l = 1;
		int size = upload_users.length;
		for(int j=0; j<size; j++){
			if(rmIndex==j) continue;
			u1[l++] = upload_users[j];
		}
		upload_users = u1;
		saveSetting(ctx);
	}
}
