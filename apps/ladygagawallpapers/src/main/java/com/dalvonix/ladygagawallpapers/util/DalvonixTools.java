/*
 * Holds app helpers: saving bitmaps to external storage, an image cache that reads app-private
 * files and falls back to a network download, touch-to-quadrant mapping, toasts, size-based
 * downsampled decoding, and a list of upload users kept in SharedPreferences. cacheImage writes
 * files under the same names readImage looks up, with "cate_" prepended for category images. The
 * static upload_users array must be filled by loadSetting before removeUser or updateSetting run,
 * and each change is written straight back through saveSetting.
 */
package com.dalvonix.ladygagawallpapers.util;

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

import com.dalvonix.ladygagawallpapers.DalvonixApp;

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
	public String default_upload_user;
	/**
	 * Writes a JPEG at quality 100 into an APPNAME folder under external storage, using a name
	 * from randName. Returns the absolute path, or null if opening, writing or closing throws
	 * IOException.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());
		String s = null;
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				s = outPutFile.getAbsolutePath();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
		}
		return s;
	}

	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * The number is the wall-clock time in milliseconds and a per-process counter. For example,
	 * APPNAME "X", 1293840000000 ms and the first save give "X1293840000000_1.jpg".
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}

	public static Bitmap readCategoryImage(Context context, String url) {
		return readImage(context, url, true);
	}

	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url, false);
	}
	
	/**
	 * Any failure, including a missing cache file, is swallowed and gives null, which cacheImage
	 * treats as a cache miss.
	 */
	private static Bitmap readImage(Context context, String url,
			boolean isCategory) {
		String filename = StringUtil.url2Path(url);
		if (isCategory) {
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);

		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			
		} finally{
			if (fis!=null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public static Bitmap cacheCategoryImage(Context context, String url) {
		return cacheImage(context, url, true, true);
	}

	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false, false);
	}
	
	/**
	 * On a miss it downloads, optionally rounds the corners, and saves a PNG under the name
	 * readImage will use next time. If that write fails, the downloaded bitmap is dropped and null
	 * is returned.
	 */
	private static Bitmap cacheImage(Context context, String url,
			boolean isround, boolean isCategory) {
		Bitmap bitmap = readImage(context, url, isCategory);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if (isround) {
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String s = StringUtil.url2Path(url);
				if (isCategory) {
					s = "cate_" + s;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(s, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					bitmap = null;
				}finally{
					if (fos!=null) {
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
	 * 得到圆角图片
	 */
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
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps bitmap pixels only where the rounded rectangle was painted, so the 4 px
		// corners stay transparent in the ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * 获取触控点 4个 矩阵块 的索引
	 * 
	 * @return -1 无 矩阵 块；0 左上，1 右上，2 左下，3 右下
	 */
	public static int get4Position(float x, float y) {
		// Example: (100, 150) gives 0 and (200, 250) gives 3; any y below 70 gives -1. Boundary
		// values go to the right or lower block, so x = 160 counts as right.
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

	public static void tolMessage(Context c, String s) {
		Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context c, int messageid) {
		Toast.makeText(c, c.getString(messageid), Toast.LENGTH_SHORT).show();
	}

	public static Bitmap fitSizeImg(String urlpath) {
		Bitmap resizeBmp = null;
		if (urlpath == null || urlpath.length() < 1) {
			return resizeBmp;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();

		File file = new File(urlpath);

		// File.length is 0 for a missing file, which falls in the first bucket. A 100000-byte file
		// falls in 50–300k and decodes at a quarter of each dimension.
		if (file.length() < 20480) // 0-20k
		{
			opts.inSampleSize = 1;
		} else if (file.length() < 51200) // 20-50k
		{
			opts.inSampleSize = 2;
		} else if (file.length() < 307200) // 50-300k
		{
			opts.inSampleSize = 4;
		} else if (file.length() < 819200) // 300-800k
		{
			opts.inSampleSize = 6;
		} else if (file.length() < 1048576) // 800-1024k
		{
			opts.inSampleSize = 8;
		} else {
			opts.inSampleSize = 10;
		}

		resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);

		return resizeBmp;
	}
	
	public static void loadSetting(Context ctx){
		SharedPreferences preference = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,Context.MODE_PRIVATE);
		// With nothing saved, "".split yields one empty string, so upload_users starts as [""].
		String saved = preference.getString("email", "");
		upload_users = saved.split("\t");
	}
	
	private static void saveSetting(Context ctx){
		SharedPreferences user_record  = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user_record.edit();
		// Joins the users with tabs, the separator loadSetting splits on; split drops trailing
		// empty strings, so an empty last entry is lost on reload.
		StringBuilder s1 = new StringBuilder();
		for (int i = 0, l = upload_users.length; i< l; i++){
			if (i>0){
				s1.append("\t");
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
		
	}
	
	/**
	 * position must be a valid index into a non-empty upload_users, otherwise the copy or the
	 * array size fails with an exception.
	 */
	public void removeUser(Context ctx,int position){
		String u1[] =  new String[upload_users.length -1];
		int l = 0;
		for (int i = 0, j = upload_users.length; i< j; i++){
			if(position != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}
	
	/**
	 * An empty string returns -1 without searching.
	 */
	private static int getUserIndex(String s){
		if(!s.equals("")){
			for (int i = 0, j = upload_users.length; i< j; i++){
				if (s.equals(upload_users[i])){
					return i;
				}
			}
		}else{
			return -1;
		}
		
		return -1;
	}
	/**
	 * Puts new_user first and keeps the others in order, dropping its old copy. Example:
	 * ["a","b","c"] with "b" finds idx 1 and length 3, giving ["b","a","c"]; with "d" idx stays
	 * -1, giving ["d","a","b","c"].
	 */
	public static void updateSetting(Context ctx,String new_user){
		int idx = -1;
		int length = upload_users.length+1;
		// An array length is at least 0, so length is at least 1 and this branch always runs.
		if( length > 0){
			
			idx = getUserIndex(new_user);
			if( idx >=0 ){
				length--;
			}
			
		}
		String u1[] =  new String[length];
		u1[0] = new_user;
		int l = 1;
		for (int i = 0, j = upload_users.length; i< j; i++){
			if(idx != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}
}
