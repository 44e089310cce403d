/*
 * Static helpers for image files, toasts, touch areas and a remembered list of upload users.
 * Images are cached in app-private files under a name derived from the URL, with a "cate_" prefix
 * for category images: cacheImage reads that file first and only downloads and writes it when
 * absent, while writeBitmap2SDCard saves JPEGs to external storage under names from randName.
 * upload_users is shared static state: loadSetting must fill it from preferences before
 * updateSetting, which moves a user to the front and writes the list back as one tab-joined
 * string.
 */
package com.dalvonix.friendquoteswallpapers.util;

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

import com.dalvonix.friendquoteswallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools {

	public static final String PREFS_USER_RECORD = "DalvonixUser";
	public static String[] upload_users;
	/**
	 * Atomic, so concurrent callers of randName never receive the same count.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();
	
	/**
	 * 函数写入图象信息
	 * 
	 * @param bit
	 * @return 返回写入图片的地址
	 * 
	 */
	public static String writeBitmap2SDCard(Bitmap bit) {
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		// If the directory cannot be created, opening the stream below throws
		// FileNotFoundException, an IOException, and the method returns null.
		imgDirect.mkdirs();
		// The name comes from randName(), which combines wall-clock time with a per-process
		// counter, so each call gets its own file.
		File outPutfile = new File(imgDirect, randName());
		String imgPath;
		try {
			FileOutputStream fos = new FileOutputStream(outPutfile);
			try {
				// Closing in finally releases the file even when compress throws a runtime
				// exception.
				bit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			imgPath = outPutfile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
			imgPath = null;
		}
		return imgPath;
	}

	/**
	 * 生成随机文件名
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// Wall-clock time in milliseconds, plus a counter for calls within the same millisecond.
		sb.append(System.currentTimeMillis());
		sb.append('_').append(nameCounter.incrementAndGet());
		sb.append(".jpg");
		return sb.toString();
	}
	/**
	 * 从目录中读入图
	 */
	public static Bitmap readCategoryImage(Context ctx,String url){
		return readImage(ctx,url,true);
	}
	public static Bitmap readImage(Context ctx,String url){
		return readImage(ctx,url,false);
	}
	private static Bitmap readImage(Context ctx,String url,boolean isCategory){
		Bitmap mBmp = null;
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			// Same prefix that cacheImage writes, so the category and plain copies of one URL are
			// separate files.
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :"+filename);
		FileInputStream fis = null;
		try {
			fis = ctx.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			// decodeStream yields null for unreadable data, and a missing file throws and is
			// turned into null; either way callers treat null as not cached.
			mBmp = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			mBmp = null;
		}finally {
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mBmp;
	}
	public static Bitmap cacheCategoryImage(Context ctx,String url){
		return cacheImage(ctx,url,true,true);
	}
	public static Bitmap  cacheImage(Context ctx,String url){
		return cacheImage(ctx,url,false,false);
	}
	private static Bitmap cacheImage(Context ctx,String url,boolean isround,boolean isCategory){
		Bitmap bmp = readImage(ctx,url,isCategory);
		if(bmp==null){
			// Only reached on a cache miss; a null download is returned as it is and nothing is
			// written.
			bmp  = HttpUtils.downloadBitmap(url);
			if (bmp != null) {
				if(isround){
					// Rounding happens before saving, so later cache hits already return rounded
					// images.
					bmp = getRoundedCornerBitmap(bmp);
				}
				String fileName = StringUtil.url2Path(url);
				if(isCategory){
					fileName = "cate_"+fileName;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG keeps the transparent corners produced by rounding.
				bmp.compress(Bitmap.CompressFormat.PNG, 100,baos);
				FileOutputStream fos = null;
				try {
					fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// A failed write returns null even though the download succeeded, so the next
					// call downloads again.
					bmp = null;
				} finally {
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
		return bmp;
	}
	private static Bitmap getRoundedCornerBitmap(Bitmap map) {
        Bitmap output = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, map.getWidth(), map.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 4;
        paint.setAntiAlias(true);
        // Starts fully transparent so only the rounded shape carries alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps bitmap pixels only where the rounded rectangle was drawn, cutting each
        // corner with a 4 pixel radius; the grey paint color itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(map, rect, rect, paint);
        return output;
    }
	/**
	 * get the anx position 
	 * @param x
	 * @param y
	 * @return  
	 */
	public static int get4Position(float x, float y) {
		// Touches with y below 70 fall outside the grid. Example: (100, 250) passes this check, is
		// left of 160 and at or below 200, so returns 2; (200, 100) returns 1.
		if (y < 70) {
			return -1;
		}
		if (x < 160) {
			if (y < 200) {
				return 0;
			} else {
				return 2;
			}
		} else {
			if (y < 200) {
				return 1;
			} else {
				return 3;
			}
		}
	}
	public static void tolMessage(Context ctx,String message){
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();;
	}
	
	public static void tolMessage(Context ctx,int def_msg_id){
		Toast.makeText(ctx,ctx.getString(def_msg_id), Toast.LENGTH_SHORT).show();;
	}
	
	
	public static void loadSetting(Context ctx){
		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// An empty stored value splits into a one-element array holding "", so upload_users is
		// never empty after loading.
		String default_upload_users = settings.getString("email", "");
		upload_users = default_upload_users.split("\t");
	}
	private static void saveSetting(Context ctx){
		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int size = upload_users.length;
		StringBuilder te = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if(i>0){
				te.append("\t");
			}
			te.append(upload_users[i]);
		}
		editor.putString("email", te.toString());
		editor.commit();
	}
	private static int getUserIndex(String user){
		// An empty user always gives -1, even if "" is in the list.
		if(!user.equals("")){
			int size = upload_users.length;
			for (int i = 0; i < size; i++) {
				if(user.equals(upload_users[i])){
					return i;
				}
			}
			return -1;
		}else{
			return -1;
		}
	}
	public static void updateSetting(Context ctx,String user){
		int temp_length = 1;
		boolean isneedDel = false;
		int user_index = -1;
		// upload_users must already be set by loadSetting, or this throws NullPointerException.
		if(upload_users.length>0){
			user_index = getUserIndex(user);
			if(user_index >=0){
				isneedDel = true;
				temp_length--;
			}
		}
		// Example: with ["a","b","c"], user "b" is found at 1, so the length stays 3 and the
		// result is ["b","a","c"]; user "d" gives length 4 and ["d","a","b","c"].
		String[] tmp_users = new String[upload_users.length+temp_length];
		tmp_users[0] = user;
		int temp_index = 1;
		for (int i = 0,len = upload_users.length; i < len; i++) {
			// Skips the user's old slot so the moved user appears only once.
			if(isneedDel && user_index==i){
				continue;
			}else{
				tmp_users[temp_index] = upload_users[i];
				temp_index++;
			}
		}
		upload_users = tmp_users;
		saveSetting(ctx);
	}
	
	
}
