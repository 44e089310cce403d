/*
 * Static helpers for images, touch mapping, toasts and a stored list of upload emails. Images are
 * cached in app-private files: cacheImage tries readImage first and, on a miss, downloads the
 * image, optionally rounds its corners and writes a PNG under the name readImage will look for.
 * Category images get a "cate_" prefix on that name. The email list lives in the static
 * upload_users array, which loadSetting fills from SharedPreferences and saveSetting writes back
 * as one tab-joined string. loadSetting must run before updateSetting, removeUser or getUserIndex
 * touch the array.
 */
package com.dalvonix.basketballwallpapers.util;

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

import com.dalvonix.basketballwallpapers.DalvonixApp;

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
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * Writes into a folder named after the app on external storage and returns the absolute path
	 * of the JPEG, or null when the file cannot be opened.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		// The name is APPNAME plus the wall-clock time in ms, "_", a per-process counter and
		// ".jpg"; e.g. 1234 and 5 give APPNAME1234_5.jpg.
		File outPutFile = new File(imgDirect, randName());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outPutFile);
			// Quality 100; the compress result is not checked, so the path is returned whatever
			// compress reports.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			return outPutFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:" + e.getMessage());
			return null;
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

	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// The counter is process-wide and atomic, so two names made in the same millisecond still
		// differ.
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}

	public static Bitmap readCategoryImage(Context ctx, String url) {
		return readImage(ctx, url, true);
	}

	public static Bitmap readImage(Context ctx, String url) {
		return readImage(ctx, url, false);
	}

	/**
	 * Looks up the private file named by StringUtil.url2Path(url), prefixed with "cate_" for
	 * category images. A missing file or any other exception gives null, and so does a stream
	 * BitmapFactory cannot decode.
	 */
	private static Bitmap readImage(Context ctx, String url, boolean isCategory) {
		FileInputStream fis = null;
		BufferedInputStream buf = null;
		String filename = StringUtil.url2Path(url);
		if (isCategory) {
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);

		Bitmap bitmap = null;
		try {
			fis = ctx.openFileInput(filename);
			buf = new BufferedInputStream(fis);
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception ex) {
			bitmap = null;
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

	public static Bitmap cacheCategoryImage(Context ctx, String url) {
		// Category images are both rounded and stored under the "cate_" name, so readCategoryImage
		// finds them later.
		return cacheImage(ctx, url, true, true);
	}

	public static Bitmap cacheImage(Context ctx, String url) {
		return cacheImage(ctx, url, false, false);
	}

	private static Bitmap cacheImage(Context ctx, String url, boolean isround, boolean isCategory) {
		Bitmap bitmap = readImage(ctx, url, isCategory);
		if (bitmap == null) {
			// Also null when the download fails, and nothing is cached then.
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if (isround) {
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String filename = StringUtil.url2Path(url);
				if (isCategory) {
					filename = "cate_" + filename;
				}
				// The bitmap is PNG-encoded into memory first, then written. If opening or writing
				// the file throws, null is returned even though the download succeeded, and the
				// next call downloads again.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception ex) {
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
	 * Paints an opaque rounded rectangle of radius 4 px the size of the source, then draws the
	 * source with SRC_IN. SRC_IN keeps source pixels only where that rectangle was painted, which
	 * leaves the corners transparent.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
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
	 * Maps a touch point to a quadrant: -1 above the top bar, otherwise
	 * 0 top left, 1 top right, 2 bottom left, 3 bottom right.
	 */
	public static int get4Position(float x, float y) {
		// Examples: (100, 150) gives 0, (200, 250) gives 3, and any y below 70 gives -1 whatever x
		// is.
		if (y < 70) {
			return -1;
		}
		if (x < 160) {
			if (y < 200) {
				return 0;
			}
			return 2;
		}
		if (y < 200) {
			return 1;
		}
		return 3;
	}

	public static void tolMessage(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context ctx, int id) {
		Toast.makeText(ctx, ctx.getString(id), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 图片的大小适应，根据文件大小对图片进行缩放
	 */
	public static Bitmap fitSizeImg(String imgPath) {
		Bitmap resizeBmp = null;
		// A null or empty path returns null, and a missing file has length 0 and decodes to null.
		// Example: a 102400-byte file falls in the 51200 to 307199 band, so inSampleSize is 4 and
		// the decode is about a quarter of the width and height.
		if (imgPath != null && imgPath.length() >= 1) {
			File file = new File(imgPath);
			BitmapFactory.Options opts = new BitmapFactory.Options();

			if (file.length() < 20480) { // 0-20k
				opts.inSampleSize = 1;
			} else if (file.length() < 51200) { // 20-50k
				opts.inSampleSize = 2;
			} else if (file.length() < 307200) { // 50-300k
				opts.inSampleSize = 4;
			} else if (file.length() < 819200) { // 300-800k
				opts.inSampleSize = 6;
			} else if (file.length() < 1048576) { // 800k-1m
				opts.inSampleSize = 8;
			} else {
				opts.inSampleSize = 10;
			}
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}

	public static void loadSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String strUsers = userRecord.getString("email", "");
		// An empty or missing entry gives a one-element array holding "", which getUserIndex never
		// matches.
		upload_users = strUsers.split("\t");
	}

	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder strUsers = new StringBuilder();
		// Joins the array with tabs. Trailing empty entries vanish on the next split, so ["x", ""]
		// is stored as "x\t" and reloads as ["x"].
		for (int i = 0, size = upload_users.length; i < size; i++) {
			if (i > 0) {
				strUsers.append("\t");
			}
			strUsers.append(upload_users[i]);
		}
		editor.putString("email", strUsers.toString());
		editor.commit();
	}

	/**
	 * pos must be a valid index; otherwise no element is skipped and the copy runs past newUsers.
	 * The result is saved right away.
	 */
	public void removeUser(Context ctx, int pos) {
		String[] newUsers = new String[upload_users.length - 1];
		int j = 0;
		for (int i = 0, size = upload_users.length; i < size; i++) {
			if (pos != i) {
				newUsers[j] = upload_users[i];
				j += 1;
			}
		}
		upload_users = newUsers;
		saveSetting(ctx);
	}

	private static int getUserIndex(String newUser) {
		// An empty string always yields -1, even if "" is in the array.
		if (!newUser.equals("")) {
			for (int j = 0; j < upload_users.length; j++) {
				if (newUser.equals(upload_users[j]))
					return j;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Moves or adds myemail to the front and saves. With users [a, b, c], "b" gives [b, a, c], and
	 * a new "d" gives [d, a, b, c].
	 */
	public static void updateSetting(Context ctx, String myemail) {
		int where = -1;
		int len = upload_users.length + 1;
		if (len > 0) {
			where = getUserIndex(myemail);
			// A found email shrinks the new array by one, because its old slot is skipped below.
			if (where>=0) len--;
		}

		String[] newUsers = new String[len]; // remain how many
		newUsers[0] = myemail;
		int j = 1;
		for (int i = 0, size = upload_users.length; i < size; i++) {
			if (where != i) {
				newUsers[j] = upload_users[i];
				j += 1;
			}
		}
		upload_users = newUsers;
		saveSetting(ctx);
	}
}
