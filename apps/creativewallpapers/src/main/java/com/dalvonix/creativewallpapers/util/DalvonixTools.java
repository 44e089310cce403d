/*
 * Static helpers for image files, toasts and a saved list of uploader emails. cacheImage caches
 * remote images in the app's private storage. It tries readImage first and only downloads on a
 * miss, optionally rounds the corners, and writes a PNG named from the URL. A "cate_" prefix keeps
 * category copies separate. The email list lives in the static upload_users array: loadSetting
 * fills it from SharedPreferences, and updateSetting and removeUser rewrite it and persist it as
 * one tab-joined string. loadSetting has to run first, since the others read upload_users.length.
 */
package com.dalvonix.creativewallpapers.util;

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

import com.dalvonix.creativewallpapers.DalvonixApp;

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

	public String default_upload_user;

	/**
	 * Writes a full-quality JPEG into an app-named folder under external storage and returns its
	 * absolute path, or null if opening or writing the file throws. randName gives every save a
	 * fresh file name.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		File sdcardpath = Environment.getExternalStorageDirectory();

		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());
		String saveimagepath = null;
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			saveimagepath = outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
		}
		return saveimagepath;
	}

	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * The number is the wall-clock time in milliseconds and a per-process counter, so no two calls
	 * give the same name.
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static Bitmap readCategoryImage(Context context,String url){
		return readImage(context, url,true);
	}

	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url,false);
	}
	
	/**
	 * Any failure, such as a missing file or unreadable data, is swallowed and gives null, which
	 * cacheImage treats as a cache miss.
	 */
	private static Bitmap readImage(Context context, String url,boolean isCategory) {
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :" + filename);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bitmap = BitmapFactory.decodeStream(buf);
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
		return bitmap;
	}

	public static Bitmap cacheCategoryImage(Context context,String url){
		return cacheImage(context, url, true,true);
	}
	
	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false,false);
	}

	/**
	 * A download counts only if it is also stored: when the file write fails, this returns null
	 * even though the bitmap was fetched. PNG keeps the transparent corners that rounding
	 * produces.
	 */
	private static Bitmap cacheImage(Context context, String url,boolean isround,boolean isCategory) {
		Bitmap bitmap = readImage(context, url,isCategory);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if(isround){
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String filename = StringUtil.url2Path(url);
				if(isCategory){
					filename = "cate_"+filename;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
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
		}
		return bitmap;
	}

	/**
	 * Draws a rounded rectangle with radius 4, then draws the source with SRC_IN so only pixels
	 * inside that shape are kept. The corners stay transparent, and the shape's own color does not
	 * show.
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

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Returns -1 when y is below 70. Otherwise it returns a cell from 0 to 3, split at x 160 and y
	 * 200. For example, (200, 250) has x of at least 160 and y of at least 200, giving 3.
	 */
	public static int get4Position(float x, float y) {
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

	public static void tolMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context context, int resId) {
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Larger files decode at lower resolution. For example, a 102400-byte file falls under 307200
	 * and gets inSampleSize 4. A null or empty path returns null. A missing file has length 0 and
	 * gets sample size 1.
	 */
	public static Bitmap fitSizeImg(String path) {
		Bitmap resizeBmp = null;
		if (path != null && path.length() >= 1) {
			File file = new File(path);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (file.length() < 20480) { // 0-20k
				opts.inSampleSize = 1;
			} else if (file.length() < 51200) { // 20-50k
				opts.inSampleSize = 2;
			} else if (file.length() < 307200) { // 50-300k
				opts.inSampleSize = 4;
			} else if (file.length() < 819200) { // 300-800k
				opts.inSampleSize = 6;
			} else if (file.length() < 1048576) { // 800k-1M
				opts.inSampleSize = 8;
			} else { // 1M and more
				opts.inSampleSize = 10;
			}
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}

	public static String[] upload_users;

	public static void loadSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// With nothing saved, splitting the empty string gives a one-element array holding "", so
		// upload_users is non-null after this call.
		String s = userRecord.getString("email", "");
		upload_users = s.split("\t");
	}

	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1 = new StringBuilder();
		// Joins with the same tab that loadSetting splits on, so the list round-trips as long as
		// no email contains a tab.
		for (int i = 0, l = upload_users.length; i < l; i++) {
			if (i > 0) {
				s1.append("\t");
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}

	public void removeUser(Context ctx, int index) {
		// index must lie within the array. Any other value copies every entry into the shorter
		// array and throws ArrayIndexOutOfBoundsException.
		String[] u1 = new String[upload_users.length - 1];
		int l = 0;
		for (int i = 0, size = upload_users.length; i < size; i++) {
			if (index == i) {
				continue;
			}
			u1[l++] = upload_users[i];
		}
		upload_users = u1;
		saveSetting(ctx);
	}

	private static int getUserIndex(String s) {
		if (!s.equals("")) {
			for (int i = 0; i < upload_users.length; i++) {
				if (s.equals(upload_users[i])) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Moves email to the front, dropping any earlier copy, then persists the list. For example,
	 * with ["b", "a"] and email "a", the index is 1, size drops from 3 to 2, and the result is
	 * ["a", "b"]. An email not yet listed grows the array by one.
	 */
	public static void updateSetting(Context ctx, String email) {
		int size = upload_users.length + 1;
		int index = -1;
		if (size > 0) {
			index = getUserIndex(email);
			if (index >= 0)
				size--;
		}
		String[] u1 = new String[size];
		u1[0] = email;
		int l = 1;
		for (int i = 0, sizeall = upload_users.length; i < sizeall; i++) {
			if (index == i) {
				continue;
			}
			u1[l++] = upload_users[i];
		}
		upload_users = u1;
		saveSetting(ctx);
	}
}
