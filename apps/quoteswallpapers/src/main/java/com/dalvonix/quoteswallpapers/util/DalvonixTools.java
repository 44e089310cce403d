/*
 * Static helpers for images, touch areas, toasts and a remembered list of upload addresses. Images
 * go through cacheImage: a copy in app-private storage is read first, and only on a miss is the
 * URL downloaded, optionally rounded, saved as PNG under a name from StringUtil.url2Path and
 * returned. The address list lives in the static upload_users array, which loadSetting fills from
 * SharedPreferences and which updateSetting and removeUser rewrite and save back as tab-separated
 * text.
 */
package com.dalvonix.quoteswallpapers.util;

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

import com.dalvonix.quoteswallpapers.DalvonixApp;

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
	/**
	 * Writes the bitmap as a full-quality JPEG into a folder named after DalvonixApp.APPNAME on
	 * external storage. Returns the absolute path, or null when the file cannot be written.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		// mkdirs returns false when the folder already exists; the result is ignored, so an
		// existing folder is reused.
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());

		try {

			FileOutputStream fos = new FileOutputStream(outPutFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
			return null;
		}

	}

	private static final AtomicInteger nameCounter = new AtomicInteger();

	/** Wall-clock time in milliseconds and a per-process counter, so no two calls share a name. */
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
	 * Category copies use the same name with a "cate_" prefix, so one URL can have both a plain
	 * and a category file. Any failure, including a missing file, is swallowed and gives null,
	 * which cacheImage treats as a cache miss.
	 */
	private static Bitmap readImage(Context context, String url,
			boolean isCategory) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		String filename = StringUtil.url2Path(url);
		if (isCategory)
			filename = "cate_" + filename;
		AWLog.i("read bitmap path :" + filename);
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

	/**
	 * Category images are given rounded corners before caching, so later reads return the rounded
	 * version.
	 */
	public static Bitmap cacheCategoryImage(Context context, String url) {

		return cacheImage(context, url, true, true);
	}
	public static Bitmap cacheImage(Context context, String url) {

		return cacheImage(context, url, false, false);
	}

	private static Bitmap cacheImage(Context context, String url,
			boolean isRound, boolean isCategory) {

		Bitmap bitmap = readImage(context, url, isCategory);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {

				if (isRound)
					bitmap = getRoundedCornerBitmap(bitmap);
				String fileName = StringUtil.url2Path(url);
				if (isCategory) {
					fileName = "cate_" + fileName;
				}
				// The PNG bytes are built in memory first; if opening or writing the private file
				// fails, null is returned even though the download worked.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(fileName,
							Context.MODE_PRIVATE);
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
	 * Paints an opaque rounded rectangle with a 4-pixel radius, then draws the source with SRC_IN
	 * so its pixels survive only where the rectangle was painted. The corners stay transparent,
	 * and the paint colour only marks coverage.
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
	 * Returns -1 when y is below 70. Otherwise x below 160 is left and y below 200 is top, giving
	 * 0 top left, 1 top right, 2 bottom left and 3 bottom right; e.g. (100, 250) gives 2 and (200,
	 * 100) gives 1.
	 */
	public static int get4Position(float x, float y) {
		int result = -1;

		if (y < 70) {
			result = -1;
		} else {
			if (x < 160) {
				if (y < 200) {
					result = 0; // 左上
				} else {
					result = 2; // 左下
				}
			} else {
				if (y < 200) {
					result = 1; // 右上
				} else {
					result = 3; // 右下
				}
			}
		}

		return result;
	}

	public static void tolMessage(Context context, String message) {

		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	public static void tolMessage(Context context, int resId) {

		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
	}
	/**
	 * Picks the sample size from the file length in bytes, not from the pixel size. A 100000-byte
	 * file falls between 51200 and 307200 and gets 4, so it is decoded at about a quarter of its
	 * width and height. Null or empty names return null.
	 */
	public static Bitmap fitSizeImg(String fileName) {
		Bitmap resizeBmp = null;
		BitmapFactory.Options opts = null;
		if (fileName != null && fileName.length() >= 1) {
			// 根据图片的SDCard路径读出Bitmap
			File file = new File(fileName);
			// 按文件大小选择采样率
			opts = new BitmapFactory.Options();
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
			} else { // 1M-
				opts.inSampleSize = 10;
			}
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}

	/**
	 * position must index an existing entry, since the copy is one shorter and assumes exactly one
	 * element is skipped. loadSetting must run first.
	 */
	public void removeUser(Context ctx, int position) {
		String[] u1 = new String[upload_users.length - 1];
		int l = 0;

		for (int i = 0; i < upload_users.length; i++) {
			if (position != i) {
				u1[l++] = upload_users[i];
			}
		}

		upload_users = u1;
		saveSetting(ctx);
	}

	/**
	 * Returns -1 for an empty string or one not in the list.
	 */
	private static int getUserIndex(String s) {
		int r = -1;

		if (!s.equals("")) {
			for (int i = 0; i < upload_users.length; i++) {
				if (s.equals(upload_users[i])) {
					r = i;
					break;
				}
			}
		}

		return r;
	}

	/**
	 * Moves email to the front and drops any earlier copy. With ["b","a"], "a" gives index 1,
	 * offset 0 and ["a","b"]; "c" gives index -1 and ["c","b","a"].
	 */
	public static void updateSetting(Context ctx, String email) {
		int offset = 1;
		int index = -1;

		if (upload_users.length + offset > 0) {
			index = getUserIndex(email);
			if (index >= 0) {
				offset--;
			}
		}

		String[] u1 = new String[upload_users.length + offset];
		int l = 1;

		u1[0] = email;
		for (int i = 0; i < upload_users.length; i++) {
			if (index != i) {
				u1[l++] = upload_users[i];
			}
		}

		upload_users = u1;
		saveSetting(ctx);
	}
	public static void loadSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);

		// Empty stored text splits to one empty entry; updateSetting("a") then gives ["a",""],
		// saved as "a\t", and the next split drops the trailing empty string.
		upload_users = userRecord.getString("email", "").split("\t");
	}

	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1 = new StringBuilder();

		for (int i = 0, l = upload_users.length; i < l; i++) {
			if (i > 0) {
				s1.append("\t");
			}

			s1.append(upload_users[i]);
		}

		editor.putString("email", s1.toString());

		// commit writes synchronously, so the list is stored before the method returns.
		editor.commit();
	}
	/**
	 * Most recent address first; null until loadSetting runs.
	 */
	public static String[] upload_users;
	public String default_upload_user;

}
