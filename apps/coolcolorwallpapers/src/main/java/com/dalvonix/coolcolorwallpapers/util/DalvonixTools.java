/*
 * Static helpers for images, toasts and a saved list of upload e-mail addresses. Downloaded
 * bitmaps are cached in app-private files named from the URL via StringUtil.url2Path. Category
 * images get a "cate_" prefix and rounded corners, and readImage reads the cache back before
 * cacheImage falls back to HttpUtils. writeBitmap2SDCard saves a JPEG to external storage under a
 * name from randName. The e-mail list lives in the static upload_users: loadSetting fills it from
 * tab-separated SharedPreferences text, and updateSetting and removeUser rebuild it and persist it
 * through saveSetting, so loadSetting must run before them.
 */
package com.dalvonix.coolcolorwallpapers.util;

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

import com.dalvonix.coolcolorwallpapers.DalvonixApp;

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
	 * Shared by all instances and null until loadSetting runs; element 0 is the most recently used
	 * address.
	 */
	public static String[] upload_users;
	
	public String default_upload_user;
	
	public static String writeBitmap2SDCard(Bitmap bit) {
		String path = null;
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME + "");
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		// randName makes each file name distinct, so earlier saves are never overwritten.
		File outPutFile = new File(imgDirect, DalvonixTools.randName());
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			try {
				bit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				// Closed in finally so the stream is released even if compress throws.
				fos.close();
			}
			path = outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
		}
		// Returns null when the output file cannot be opened or written.
		return path;
	}
	
	/**
	 * The counter separates names generated within the same millisecond in this process.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String randName() {
		StringBuffer str = new StringBuffer();
		str.append(DalvonixApp.APPNAME);
		// Gives APPNAME, then the millisecond time, "_", the counter value and ".jpg", e.g.
		// ...1700000000000_5.jpg.
		str.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return str.toString();
	}
	
	public static Bitmap readCategoryImage(Context context, String url) {
		return readImage(context, url, true);
	}
	
	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url, false);
	}
	
	private static Bitmap readImage(Context context, String url, boolean category) {
		Bitmap out = null;
		String filename = StringUtil.url2Path(url);
		if (category) {
			// The prefix keeps the rounded category copy apart from the plain copy of the same
			// URL.
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		FileInputStream fis = null;
		try {
			// Reads from the app's private files directory; a missing file throws
			// FileNotFoundException, which the catch turns into a null return.
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			// decodeStream also yields null when the file holds no decodable image.
			out = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			out = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return out;
	}
	
	public static Bitmap cacheCategoryImage(Context context, String url) {
		return cacheImage(context, url, true, true);
	}
	
	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false, false);
	}
	
	private static Bitmap cacheImage(Context context, String url, boolean round, boolean category) {
		// A cache hit returns at once, with no download.
		Bitmap out = readImage(context, url, category);
		if (out == null) {
			out = HttpUtils.downloadBitmap(url);
			// A failed download returns null and writes nothing.
			if (out == null) return out;
			if (round) {
				//设置圆角图片
				out = getRoundedCornerBitmap(out);
			}
			String filename = StringUtil.url2Path(url);
			if (category) {
				filename = "cate_" + filename;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG keeps the alpha channel, so the transparent rounded corners survive in the
			// cache.
			out.compress(Bitmap.CompressFormat.PNG, 100, baos);
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(baos.toByteArray());
			} catch (Exception e) {
				// If the cache write fails, null is returned although the download succeeded, and
				// the next call downloads again.
				out = null;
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
		return out;
	}
	
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // The corner radius is a fixed 4 pixels, whatever the bitmap size.
        final float roundPx = 4;
        paint.setAntiAlias(true);
        // Clears the output to fully transparent so the corners outside the rounded rectangle stay
        // empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded mask is opaque; the mask's grey colour
        // never shows, only its alpha matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
	}
	
	public static int get4Position(float x,float y){
		// Taps with y below 70 return -1; the rest are split at x 160 and y 200, e.g. (200, 100)
		// gives 1 and (100, 250) gives 2.
		if (y < 70) return -1;
		if(x<160){
			if(y<200) return 0;
			else return 2;
		}else {
			if(y<200) return 1;
			else return 3;
		}
	}
	
	public static void tolMessage(Context ctx,String msg){
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context ctx,int msg){
		// msg is a string resource id resolved through the context.
		Toast.makeText(ctx, ctx.getString(msg), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 *  图片大小自动调整
	 * @param path
	 * @return
	 */
	@SuppressWarnings("resource")
	public static Bitmap fitSizeImg(String path){
		Bitmap resizeBmp = null;
		if (path != null && path.length() >= 1) {
			File file = new File(path);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The sample size grows with the file's byte length; e.g. a 100000-byte file falls in
			// the third band, so it is decoded at about a quarter of its width and height. The
			// decoder may round 6 and 10 down to a power of two.
			if (file.length() < 20480) { // 0-20k
				opts.inSampleSize = 1;
			} else if (file.length() < 51200) { // 20-50k
				opts.inSampleSize = 2;
			} else if (file.length() < 307200) { // 50-300k
				opts.inSampleSize = 4;
			} else if (file.length() < 819200) { // 300-800k
				opts.inSampleSize = 6;
			} else if (file.length() < 1048576) { // 800-1024k
				opts.inSampleSize = 8;
			} else {
				opts.inSampleSize = 10;
			}
			// Returns null for a null or empty path, or when the file can't be decoded.
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}
	
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	/**
	 * 获取用户配置信息
	 * @param ctx
	 */
	public static void loadSetting(Context ctx){
		SharedPreferences auto = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String us = auto.getString("email", "");
		// With nothing stored, the default "" splits into a one-element array holding an empty
		// string.
		upload_users = us.split("\t");
	}
	
	/**
	 * 保存配置
	 * @param ctx
	 */
	private static void saveSetting(Context ctx){
		SharedPreferences auto = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = auto.edit();
		StringBuilder users = new StringBuilder();
		int n = upload_users.length;
		// Joins the entries with tabs, the separator that loadSetting splits on.
		for (int i = 0; i < n; i++) {
			if(i>0){
				users.append("\t");
			}
			users.append(upload_users[i]);
		}
		edit.putString("email", users.toString());
		edit.commit();
	}
	
	/**
	 * Removes the user at the given index and saves the list.
	 * @param ctx
	 */
	public void removeUser(Context ctx,int index){
		// index must lie in 0..length-1; any other value skips no element, and the copy overruns
		// the shorter array.
		String[] us = new String[upload_users.length-1];
		int j = 0;
		int n = upload_users.length;
		for (int i = 0; i < n; i++) {
			if (index==i) {
				continue;
			}
			us[j] = upload_users[i];
			j++;
		}
		upload_users = us;
		saveSetting(ctx);
	}
	
	private static int getUserIndex(String email){
		int idx = -1;
		// An empty address never matches and gives -1; a null address would throw on equals.
		if(!email.equals("")){
			int n = upload_users.length;
			for (int i = 0; i < n; i++) {
				if(email.equals(upload_users[i])){
					return i;
				}
			}
		}
		return idx;
	}
	
	// Puts the e-mail first in the list, dropping an earlier copy of it
	public static void updateSetting(Context ctx,String email){
		int index = -1;
		// Worked example: with [a, b, c] and email b, index is 1 and num shrinks to 3, giving [b,
		// a, c]; a new address d gives num 4 and [d, a, b, c].
		int num = upload_users.length+1;
		if (num>0) {
			index = getUserIndex(email);
			if(index>=0){
				num = num-1;
			}
		}
		String[] us = new String[num];
		us[0] = email;
		int j = 1;
		int n = upload_users.length;
		for (int i = 0; i < n; i++) {
			if (index==i) {
				continue;
			}
			us[j] = upload_users[i];
			j++;
		}
		upload_users = us;
		saveSetting(ctx);
	}
}
