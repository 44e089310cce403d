/*
 * Static helpers for images, toasts and a saved list of upload emails. Images fetched by URL go
 * through cacheImage or cacheCategoryImage, which first try readImage on app-private storage and
 * download through HttpUtils only on a miss, writing the result back under the same file name so
 * later reads hit the cache. The email list lives in the static upload_users array: loadSetting
 * fills it from SharedPreferences as tab-separated text, and updateSetting and removeUser rewrite
 * and persist it through saveSetting, so loadSetting must run before either. Other helpers save a
 * bitmap as JPEG on external storage, pick a decode sample size from file length and map an x/y
 * point to one of four cells.
 */
package com.dalvonix.funnyanimewallpapers.util;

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

import com.dalvonix.funnyanimewallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DalvoNix Tools Class
 */
public class DalvonixTools {
    public static final String PREFS_USER_RECORD = "DalvonixUser";
    /**
     * Shared by all callers through the class; it stays null until loadSetting runs.
     */
    public static String[] upload_users;  // upload user record
    
    public String default_upload_user;  // upload user default
 
    
	/**
	 * Save bitmap to file
	 * 
	 * @param bitmap
	 * @return absolute path of the file, or null on failure
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		// Stays null when the file cannot be opened or written; otherwise becomes the absolute
		// path of the new JPEG inside the APPNAME folder at the external storage root.
		String filename = null;
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		// randName gives each call a fresh file name, so earlier saves are not overwritten.
		File outPutFile = new File(imgDirect, DalvonixTools.randName());
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			filename = outPutFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:" + e.getMessage());
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
		}
		return filename;
	}
	
	/**
	 * Random name
	 * 
	 * @return
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * Two calls in the same millisecond still get distinct names because the counter increments on
	 * every call.
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// Name is APPNAME, then the wall-clock time in ms and a per-process counter, then ".jpg",
		// e.g. APPNAME + "1300000000000_1.jpg".
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
    
	/**
	 * Read Category Image
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readCategoryImage(Context context, String url) {
		return readImage(context, url, true);
	}
	
	/**
	 * Read Image
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url, false);
	}
    
	private static Bitmap readImage(Context context, String url, boolean isCategory) {
    	// The cache file name is derived from the URL by StringUtil.url2Path; the "cate_" prefix
    	// keeps category copies, which are stored with rounded corners, apart from plain copies of
    	// the same URL.
    	String filename = StringUtil.url2Path(url);
    	if (isCategory) {
    		filename = "cate_" + filename;
    	}
    	AWLog.i("read bitmap path :" + filename);
    	Bitmap b = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			b = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			b = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
    }
	
	/**
	 * Cache Category Image
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap cacheCategoryImage(Context context, String url) {
		return cacheImage(context, url, true, true);
	}
	
	/**
	 * Cache Image
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false, false);
	}
	
    private static Bitmap cacheImage(Context context, String url, boolean isround, boolean isCategory) {
    	// A cached hit is returned as stored without rounding again, because a category copy was
    	// already rounded before it was written.
    	Bitmap bitmap = readImage(context, url, isCategory);
		if (bitmap != null) {
			return bitmap;
		}
    	bitmap = HttpUtils.downloadBitmap(url);
    	if (null != bitmap) {
    		// Only cacheCategoryImage passes isround as true.
    		if (isround) {
    			bitmap = getRoundedCornerBitmap(bitmap);
    		}
			
			String filename = StringUtil.url2Path(url);
    		
    		if (isCategory) {
    			filename = "cate_" + filename;
    		}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG keeps the transparent corners made by getRoundedCornerBitmap, and the file name
			// is built the same way as in readImage so the next read finds it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(baos.toByteArray());
			} catch (Exception e) {
				// If the write fails, the downloaded bitmap is dropped and null is returned, the
				// same as a failed download.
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
    
    private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
    	Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 4.0f;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // The rounded rectangle acts as a mask: with SRC_IN the source bitmap is drawn only where
        // the mask is opaque, so the corners outside the 4-pixel radius stay transparent and the
        // mask colour itself does not show.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
	
	
	public static int get4Position(float x,float y){
		int pos = -1;
		int titleHeight = 70; //标题高度
		
		// Trace: (100, 150) passes this check and has x < 160 and y < 200, giving 0; (200, 250)
		// gives 3; any y below 70 gives -1 whatever x is.
		if(y < titleHeight){
			pos = -1;
		}else{
			if(x < 160){
				if(y < 200){
					pos = 0;
				}else{
					pos = 2;
				}
			}else{
				if(y < 200){
					pos = 1;
				}else{
					pos = 3;
				}
			}	
		}
		return pos;
	}
	
	public static void tolMessage(Context ctx ,String s){
		Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context ctx,int rid){
		Toast.makeText(ctx, ctx.getString(rid), Toast.LENGTH_SHORT).show();
	}
	
    // Decodes the image with a sample size chosen from the file size;
    // files of 1M or more are scaled down to 1/10.
    public static Bitmap fitSizeImg(String picPath){
    	Bitmap resizeBmp = null;
    	if(picPath == null || picPath.length() < 1){
    		return resizeBmp;
    	}
    	
    	File file = new File(picPath);
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	//检查大小
    	if(file.length() < 20 * 1024){  //20k
    		opts.inSampleSize = 1;
    	}else if(file.length() < 50 * 1024){  //50k
    		opts.inSampleSize = 2;
    	}else if(file.length() < 300 * 1024){  //300k
    		opts.inSampleSize = 4;
    	}else if(file.length() < 800 * 1024){  //800k
    		opts.inSampleSize = 6;
    	}else if(file.length() < 1024 * 1024){ //1M
    		opts.inSampleSize = 8;
    	}else{
    		opts.inSampleSize = 10;
    	}
    	resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
    	return resizeBmp;
    }

	public static void loadSetting(Context ctx) {
		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// A missing or empty preference still yields a one-element array holding "", because
		// splitting an empty string returns one empty entry; getUserIndex never matches that
		// entry.
		upload_users = settings.getString("email", "").split("\t");
	}
	
	private static void saveSetting(Context ctx) {
		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Entries are joined with tabs, the same separator loadSetting splits on, so the stored
		// text can be split back into the list.
		StringBuilder s1 = new StringBuilder();
		int size = upload_users.length;
		for (int i = 0; i < size; ++i) {
			if (i > 0)
				s1.append("\t");
			s1.append(upload_users[i]);
		}
		
		editor.putString("email", s1.toString());
		editor.commit();
	}
	
	public void removeUser(Context ctx, int index) {
		// index must be a valid position, since exactly one skipped entry makes the copy fit the
		// array one shorter; e.g. removing index 1 from ["a","b","c"] gives ["a","c"].
		String[] u1 = new String[upload_users.length - 1];
		int l = 0;
		int size = upload_users.length;
		for (int i = 0; i < size; ++i) {
			if (index != i) {
				u1[l++] = upload_users[i];
			}
		}
		upload_users = u1;
		
		saveSetting(ctx);
	}
	
	private static int getUserIndex(String s) {
		// An empty string is reported as absent without scanning.
		if (s.equals(""))
			return -1;
		for (int i = 0; i < upload_users.length; ++i) {
			if (s.equals(upload_users[i]))
				return i;
		}
		return -1;
		
	}

	public static void updateSetting(Context ctx, String email) {
		int index = -1;
		// The new array starts one longer than the current list and shrinks by one when email is
		// already present, because that old entry is left out of the copy.
		int size = upload_users.length + 1;
		if (size > 0) {
			index = getUserIndex(email);
			if (index >= 0)
				size--;
		}
		String[] u1 = new String[size];
		// The given email always goes first: with ["a","b"], updating "b" gives ["b","a"] and
		// updating "c" gives ["c","a","b"].
		u1[0] = email;
		int l = 1;
		size = upload_users.length;
		for (int i = 0; i < size; ++i) {
			if (index != i) {
				u1[l++] = upload_users[i];
			}
		}
		upload_users = u1;
		saveSetting(ctx);
			
		
	}
}
