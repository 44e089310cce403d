/*
 * Helpers for images, touch hit-testing, toasts and a saved list of upload users. Images fetched
 * by URL are cached in the app's private files under a name built by StringUtil.url2Path, with a
 * "cate_" prefix for category images. cacheImage tries readImage first and only downloads and
 * writes the file on a miss, so the next read finds it. The upload user list lives in the static
 * upload_users array: loadSetting fills it from shared preferences and saveSetting writes it back
 * as one tab-joined string. loadSetting has to run before updateSetting or removeUser, since both
 * read its length.
 */
package com.dalvonix.animalwallpapers.util;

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

import com.dalvonix.animalwallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DalvonixTools {
	/**
	 * Writes the bitmap as a quality-100 JPEG into an APPNAME folder at the external storage root,
	 * creating the folder if needed. Returns the file's absolute path, or null if opening or
	 * writing fails.
	 */
	public static String writeBitmap2SDCard(Bitmap bm) {
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(outPutFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return outPutFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:" + e.getMessage());
			return null;
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
			return null;
		}
	}

	/**
	 * The name is APPNAME, then a random UUID, then ".jpg".
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(UUID.randomUUID().toString()).append(".jpg");
		return sb.toString();
	}

	public static Bitmap readCategoryImage(Context ctx, String url) {
		return readImage(ctx, url, true);
	}

	public static Bitmap readImage(Context ctx, String url) {
		return readImage(ctx, url, false);
	}

	/**
	 * Returns null when the cached file is missing or cannot be decoded, and cacheImage takes that
	 * as a cache miss.
	 */
	private static Bitmap readImage(Context ctx, String url, boolean isCategory) {
		FileInputStream fis = null;
		Bitmap bmp = null;
		String filename = StringUtil.url2Path(url);
		if (isCategory) {
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		try {
			fis = ctx.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bmp = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			bmp = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// ignore this issue
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}

	/**
	 * Category images are stored with rounded corners and under the "cate_" prefix, so they never
	 * share a cache file with cacheImage for the same URL.
	 */
	public static Bitmap cacheCategoryImage(Context ctx, String url) {
		return cacheImage(ctx, url, true, true);
	}

	public static Bitmap cacheImage(Context ctx, String url) {
		return cacheImage(ctx, url, false, false);
	}

	/**
	 * On a miss, the downloaded bitmap is rounded if asked, encoded as PNG and written with
	 * MODE_PRIVATE under the same name that readImage reads. If writing fails, null is returned
	 * even though the download succeeded.
	 */
	private static Bitmap cacheImage(Context ctx, String url, boolean isround, boolean isCategory) {
		Bitmap bmp = readImage(ctx, url, isCategory);
		if (bmp == null) {
			bmp = HttpUtils.downloadBitmap(url);
			if (bmp != null) {
				if (isround) {
					bmp = getRoundedCornerBitmap(bmp);
				}
				String cachePath = StringUtil.url2Path(url);
				if (isCategory) {
					cachePath = "cate_" + cachePath;
				}
				FileOutputStream fos = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				try {
					fos = ctx.openFileOutput(cachePath, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					bmp = null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							// ignore this issue
							e.printStackTrace();
						}
					}
				}
			}
		}
		return bmp;
	}

	/**
	 * Fills a same-size ARGB_8888 canvas with a rounded rectangle of radius 4, then draws the
	 * source with SRC_IN. Source pixels are kept only where that shape was drawn, which leaves the
	 * four corners transparent.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, 4, 4, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	// Maps a touch point to one of four quadrants, or -1 for the top strip
	public static int get4Position(float x, float y) {
		// Pixel bounds are fixed: y below 70 gives -1, x below 160 picks the left column, and y
		// below 200 picks the top row. Example: (100, 150) gives 0, (200, 250) gives 3, and (300,
		// 40) gives -1.
		int position = -1;
		if (y < 70) {
			return position;
		} else if (x < 160) {
			if (y < 200) {
				position = 0;
			} else {
				position = 2;
			}
		} else {
			if (y < 200) {
				position = 1;
			} else {
				position = 3;
			}
		}
		return position;
	}

	public static void tolMessage(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context ctx, int msgID) {
		Toast.makeText(ctx, ctx.getString(msgID), Toast.LENGTH_SHORT).show();
	}

	public final static String PREFS_USER_RECORD = "DalvonixUser";

	public String default_upload_user;
	public static String[] upload_users;

	/**
	 * Picks a decode sample size from the file's byte length alone, without reading the image
	 * dimensions. Example: a 102400-byte file is under 307200, so inSampleSize is 4. A null or
	 * empty path returns null.
	 */
	public static Bitmap fitSizeImg(String urlpath) {
		Bitmap resizeBmp = null;
		if (urlpath != null && urlpath.length() >= 1) {
			File file = new File(urlpath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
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

	/**
	 * A missing key reads as "", which split turns into a one-element array holding the empty
	 * string, not an empty array.
	 */
	public static void loadSetting(Context ctx) {
		String email = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE).getString("email", "");
		upload_users = email.split("\t");
	}

	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = userRecord.edit();

		StringBuilder res = new StringBuilder();
		int size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				res.append("\t");
			}
			res.append(upload_users[i]);
		}
		e.putString("email", res.toString());
		e.commit();
	}

	/**
	 * Copies every entry except index pos into an array one shorter, then saves it. pos must be a
	 * valid index into upload_users.
	 */
	public void removeUser(Context ctx, int pos) {
		int size = upload_users.length - 1;
		String[] temp = new String[size];
		int index = 0;
		size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (pos == i) {
				continue;
			}
			temp[index] = upload_users[i];
			index++;
		}
		upload_users = temp;
		saveSetting(ctx);
	}

	/**
	 * Empty input returns -1 at once, so an empty name is never matched.
	 */
	private static int getUserIndex(String str) {
		if (str.equals("")) {
			return -1;
		}
		for (int i = 0; i < upload_users.length; i++) {
			if (str.equals(upload_users[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves or inserts newUser at the front, then saves. Example: with {"a","b","c"}, "b" is found
	 * at index 1, so the array stays length 3 and becomes {"b","a","c"}. "d" is not found, so the
	 * result is {"d","a","b","c"}.
	 */
	public static void updateSetting(Context ctx, String newUser) {
		int index = -1;
		int size = upload_users.length + 1;
		if (size > 0) {
			index = getUserIndex(newUser);
			if (index >= 0) {
				size = size - 1;
			}
		}
		String[] temp = new String[size];
		temp[0] = newUser;
		int temp_index = 1;
		size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (index == i) {
				continue;
			}
			temp[temp_index] = upload_users[i];
			temp_index++;
		}
		upload_users = temp;
		saveSetting(ctx);
	}

}
