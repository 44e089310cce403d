/*
 * Static helpers for image files, touch positions, toasts and a stored list of upload email
 * addresses. Remote images are cached in the app's private files: cacheImage tries readImage
 * first, downloads through HttpUtils only on a miss, then writes PNG bytes under the same
 * url-derived name so the next read finds them; the category variants add a "cate_" prefix and,
 * when caching, rounded corners. Saved wallpapers go as JPEG files named by randName into a folder
 * named after DalvonixApp.APPNAME on external storage. The email list lives in the static
 * upload_users array, which loadSetting must fill before updateSetting or removeUser change it and
 * write it back through saveSetting.
 */
package com.dalvonix.vampirewallpapers.util;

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

import com.dalvonix.vampirewallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  系统工具类
 *
 */
public class DalvonixTools {

	/**
	 * 将bitmap保存到SD卡中
	 * 
	 */
	public static String writeBitmap2SDCard(Bitmap b) {

        // Returns the saved file's absolute path, or null when the file cannot be opened or
        // written. The path is set only after compress has run and the file is closed.
        String path = null;
        File sdCardDir = Environment.getExternalStorageDirectory();
        File appdir = new File(sdCardDir.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
        AWLog.i("sdcrad path:" + appdir.getAbsolutePath());
        // The mkdirs result is not checked; a folder that cannot be made shows up as the
        // IOException thrown when the stream is opened.
        appdir.mkdirs();
        File paper = new File(appdir,randName());
        FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(paper);
            try {
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                fos.close();
            }
            path = paper.getAbsolutePath();
        } catch (IOException e) {
        	AWLog.e("save picture err:" + e.getMessage());
        }
        
        return path;
    }

	/**
	 * Shared by every call in the process, so two names made in the same millisecond still differ,
	 * ending for example in _1.jpg and _2.jpg.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String randName(){
		StringBuffer str = new StringBuffer();
		str.append(DalvonixApp.APPNAME);
		// The wall-clock time in milliseconds, then "_" and a per-process counter.
		str.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return str.toString();
	}
	/**
	 * 读取本地image 
	 * 
	 */
	public static Bitmap readCategoryImage(Context context,String url) {
		return readImage(context, url, true);
	}
	
	public static Bitmap readImage(Context context,String url) {
		return readImage(context, url, false);
	}

	private static Bitmap readImage(Context context,String url, boolean isCategory) {
		// The name must be derived exactly as in cacheImage, prefix included, or cached files are
		// never found.
		String filename = StringUtil.url2Path(url);
		if (isCategory) {
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			bitmap = null;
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

	/**
	 * 缓存image到本地 方便离线读取
	 * 
	 * @param url
	 */
	public static Bitmap cacheCategoryImage(Context context,String url) {
		return cacheImage(context, url, true, true);
	}

	public static Bitmap cacheImage(Context context,String url) {
		return cacheImage(context, url, false, false);
	}

	private static Bitmap cacheImage(Context context,String url, boolean isround, boolean isCategory) {
		Bitmap bitmap = null;
		bitmap = readImage(context, url, isCategory);
		if (bitmap == null) {//download
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if (isround) {
					bitmap = getRoundedCornerBitmap(bitmap);
				}

				String filename = StringUtil.url2Path(url);
				if (isCategory) {
					filename = "cate_" + filename;
				}

				// The bitmap is encoded as PNG in memory before the file is opened, so the cached
				// copy is lossless and keeps the transparent corners made by rounding.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(filename,
							Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// A failed write turns the result into null even though the download worked,
					// so the caller sees the same outcome as a failed download.
					bitmap = null;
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

	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 4;

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent, then paints an opaque rounded rectangle with
		// a corner radius of 4 as a mask.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask was painted, so the image fills the
		// rounded shape and the four corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Maps a point to one of four cells split at x 160 and y 200, with y below 70 excluded: (100,
	 * 150) gives 0, (200, 150) gives 1, (100, 250) gives 2, (200, 250) gives 3 and (300, 40) gives
	 * -1.
	 */
	public static int get4Position(float x, float y) {
		if (y < 70) {
			return -1;
		}
		if(x < 160) {
			if (y < 200) {
				return 0;
			}else {
				return 2;
			}
		}else {
			if (y < 200) {
				return 1;
			}else {
				return 3;
			}
		}
	}

	public static void tolMessage(Context context,String s){
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context context,int id){
		Toast.makeText(context, context.getString(id), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 按比例缩小图片
	 * 
	 */
	public static Bitmap fitSizeImg(String path) { 
		if (path == null || path.length() < 1) {
			return null;
		}
		File file = new File(path);
        
        // The sample size grows with the file length in bytes so bigger files decode to smaller
        // bitmaps; a 100000-byte file is under 307200 and gets 4, reading about every fourth pixel
        // each way. A missing file has length 0, gets 1, and decodeFile then returns null.
        BitmapFactory.Options opts=new BitmapFactory.Options();
        if(file.length()<20480){	    //0-20k
            opts.inSampleSize=1;
    	}else if(file.length()<51200){    //20-50k
            opts.inSampleSize=2;	     
    	}else if(file.length()<307200){   //50-300k
            opts.inSampleSize=4;
    	}else if(file.length()<819200){   //300-800k
            opts.inSampleSize=6;
    	}else if(file.length()<1048576){  //800-1024k
            opts.inSampleSize=8;
    	}else{
            opts.inSampleSize=10;
        }
       return  BitmapFactory.decodeFile(file.getPath(), opts); 
	}

	
	public final static String PREFS_USER_RECORD = "DalvonixUser";
	/**
	 * Filled by loadSetting; each method here that reads it assumes loadSetting has already run,
	 * otherwise the array is null.
	 */
	public static String [] upload_users ;
	public String default_upload_user;
	
	public static void loadSetting(Context ctx){
		SharedPreferences appSettings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// An empty stored value splits into a one-element array holding an empty string, not an
		// empty array; split also drops trailing empty entries, so a saved "x" followed by a tab
		// loads back as just "x".
		upload_users = appSettings.getString("email", "").split("\t");
	}
	
	private static void saveSetting(Context ctx){
		SharedPreferences appSettings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appSettings.edit();
		
		StringBuilder eamil_string = new StringBuilder();
		// Joins the entries with tabs, the separator loadSetting splits on; commit writes
		// synchronously and its boolean result is ignored.
		for (int i = 0, size = upload_users.length ; i < size ; i++) {
			if(i > 0)
				eamil_string.append("\t");
			eamil_string.append(upload_users[i]);
		}
		editor.putString("email", eamil_string.toString());
		editor.commit();
	}
	
	public void removeUser(Context ctx, int index){
		// index must be a valid position; otherwise no entry is skipped and the copy runs past the
		// end of the array that is one shorter.
		int size = upload_users.length - 1; 
		String [] users = new String[size];
		for (int i = 0, j = 0, max= upload_users.length ; i < max ; i++) {
			if(index != i){
				users[j] = upload_users[i];
				j++;
			}
		}
		upload_users = users;
		saveSetting(ctx);
	}
	
	private static int getUserIndex(String mail){
		// An empty mail never matches, even when the list holds an empty entry; mail must not be
		// null.
		if(!mail.equals("")){
			for(int i = 0; i < upload_users.length; i++){
				if(mail.equals(upload_users[i])){
					return i;
				}
			}
			return -1;
		}else{
			return -1;
		}
	}
	
	public static void updateSetting(Context ctx, String mail){
		//check whether new user email exists.
		int pos = -1;//index of the existing entry, -1 if none
		// Moves mail to the front: when it is already listed the size stays the same and its old
		// slot is skipped, otherwise the list grows by one. For example [a, b, c] with b gives [b,
		// a, c], and with d gives [d, a, b, c].
		int new_size = upload_users.length + 1;
		if(new_size > 0){
			pos = getUserIndex(mail);
			if(pos >= 0)
				--new_size;
		}
		
		String [] users = new String[new_size];
		users[0] = mail;//add new to first
		
		for (int i = 0, j = 1, max= upload_users.length ; i < max ; i++) {
			if(pos != i){
				users[j] = upload_users[i];
				j++;
			}
		}
		upload_users = users;
		saveSetting(ctx);
	}
	
}
