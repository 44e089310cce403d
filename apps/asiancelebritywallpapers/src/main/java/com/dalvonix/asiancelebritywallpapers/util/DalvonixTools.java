/*
 * Helpers for bitmaps, toasts and a stored list of upload users. Downloaded images are cached as
 * PNG files in app-private storage, named by StringUtil.url2Path with a "cate_" prefix for
 * category images, and readImage and cacheImage must build the same name for a cache hit.
 * upload_users is static state loaded from SharedPreferences by loadSetting. updateSetting and
 * removeUser change it and write it back through saveSetting, so loadSetting must run before
 * either, because upload_users starts out null.
 */
package com.dalvonix.asiancelebritywallpapers.util;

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

import com.dalvonix.asiancelebritywallpapers.DalvonixApp;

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
	 * write bitmap to the sdcard as a jpeg
	 * 
	 * @param bm
	 * @return the absolute path of the written file, or null on failure
	 */
	public static String writeBitmap2SDCard(Bitmap bm) {

		// first get the sdcard path
		File sdcardpath = Environment.getExternalStorageDirectory();
		// The folder is APPNAME under external storage; mkdirs returns quietly if the folder
		// already exists.
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		String outPath = null;
		File outPutFile = new File(imgDirect, randName());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outPutFile);
			// The bitmap is written as JPEG at quality 100, so the file carries the randName
			// ".jpg" extension.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			outPath = outPutFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:" + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					AWLog.e("save picture err:" + e.getMessage());
				}
			}
		}

		return outPath;
	}

	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String randName() {
		StringBuffer s = new StringBuffer();
		s.append(DalvonixApp.APPNAME);
		// The counter keeps names distinct when two calls fall in the same millisecond, for
		// example millis 5 with counts 1 and 2 gives "...5_1.jpg" and "...5_2.jpg".
		s.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return s.toString();
	}

	public static Bitmap readCategoryImage(Context ctx, String url) {
		return readImage(ctx, url, true);
	}

	public static Bitmap readImage(Context ctx, String url) {
		return readImage(ctx, url, false);
	}

	private static Bitmap readImage(Context ctx, String url, boolean isCategory) {
		Bitmap bm = null;
		String filename = StringUtil.url2Path(url);
		if (isCategory) {
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		FileInputStream fis = null;
		try {
			// openFileInput throws when no cached file exists; the empty catch turns that, or any
			// decode failure, into a null result.
			fis = ctx.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bm = BitmapFactory.decodeStream(buf);
		} catch (Exception ex) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bm;
	}

	public static Bitmap cacheCategoryImage(Context ctx, String url) {
		return cacheImage(ctx, url, true, true);
	}

	public static Bitmap cacheImage(Context ctx, String url) {
		return cacheImage(ctx, url, false, false);
	}

	private static Bitmap cacheImage(Context ctx, String url, boolean isround,
			boolean isCategory) {
		// Checks the cache first; it downloads only on a miss, and only category images are
		// rounded before caching.
		Bitmap bm = readImage(ctx, url, isCategory);

		if (bm == null) {
			bm = HttpUtils.downloadBitmap(url);
			if (bm != null) {
				if (isround) {
					bm = getRoundedCornerBitmap(bm);
				}
				String s = StringUtil.url2Path(url);
				if (isCategory) {
					s = "cate_" + s;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The image is stored as PNG so the cached copy keeps the transparent corners made
				// by getRoundedCornerBitmap.
				bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = ctx.openFileOutput(s, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception ex) {
					// A failed write returns null even though the download succeeded, so the
					// caller sees the same result as a failed download.
					bm = null;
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

		return bm;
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
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// Paints an opaque rounded rectangle with a radius of 4 px. SRC_IN then keeps source
		// pixels only where that shape is opaque, which leaves the corners transparent.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/***
	 * 点在哪一个位置 4种位置
	 * 
	 * @param x
	 *            坐标
	 * @param y
	 *            坐标
	 * 
	 * @return -1 above the top area, otherwise 0-3
	 */
	public static int get4Position(float x, float y) {
		// The left half is x below 160 and the top row is y below 200; for example (200, 250) is
		// the right half and bottom row, so it returns 3.
		if (y < 70) {
			return -1;
		} else {
			if (x < 160) {// 前一半
				return y < 200 ? 0 : 2;

			} else {// 后一半
				return y < 200 ? 1 : 3;
			}
		}
	}

	public static void tolMessage(Context ctx, String str) {
		Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context ctx, int strId) {
		Toast.makeText(ctx, ctx.getString(strId), Toast.LENGTH_SHORT).show();
	}

	public static Bitmap fitSizeImg(String fileName) {

		Bitmap resizeBmp = null;

		if (fileName != null && fileName.length() >= 1) {

			File file = new File(fileName);
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// The sample size grows with file size; for example a 100 KB file (102400 bytes) falls
			// in 50-300k and is decoded at inSampleSize 4.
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
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}

		return resizeBmp;

	}

	public final static String PREFS_USER_RECORD = "DalvonixUser";

	public static String[] upload_users = null;

	public static void loadSetting(Context ctx) {
		SharedPreferences settings = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String ss = settings.getString("email", "");
		// An empty stored string splits into a one-element array holding "", not an empty array.
		upload_users = ss.split("\t");
	}

	private static void saveSetting(Context ctx) {
		SharedPreferences settings = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		StringBuilder s = new StringBuilder();
		int l = 0;
		// The users are joined with tabs so loadSetting's split rebuilds the same array; commit
		// writes synchronously.
		for (String s1 : upload_users) {
			if (l > 0) {
				s.append("\t");
			}
			s.append(s1);
			l++;
		}
		editor.putString("email", s.toString());
		editor.commit();
	}

	public String default_upload_user = null;

	/**
	 * The index must be within 0..length-1; any other value makes the loop write past the end of
	 * the shorter array.
	 */
	public void removeUser(Context ctx, int index) {
		String[] u1 = new String[upload_users.length - 1];
		int l = 0;
		for (int i = 0; i < upload_users.length; i++) {
			if (index != i) {
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}

	private static int getUserIndex(String s) {
		// An empty string always returns -1, so updateSetting with "" adds another "" entry.
		if (!s.equals("")) {
			for (int i = 0; i < upload_users.length; i++) {
				if (s.equals(upload_users[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	public static void updateSetting(Context ctx, String email) {
		int l = 1;
		int index = -1;
		if (upload_users.length + 1 > 0) {
			index = getUserIndex(email);
			// A known email keeps the length and an unknown one adds a slot; for example ["a","b"]
			// with "b" gives index 1, length 2, and the loop yields ["b","a"].
			l = (index >= 0) ? (upload_users.length) : (upload_users.length + 1);
		}
		String[] u1 = new String[l];
		// The given email always goes first, with the rest after it in their old order and its old
		// position skipped.
		u1[0] = email;

		l = 1;
		for (int i = 0; i < upload_users.length; i++) {
			if (index != i) {
				u1[l] = upload_users[i];
				l++;
			}
		}

		upload_users = u1;
		saveSetting(ctx);
	}

}
