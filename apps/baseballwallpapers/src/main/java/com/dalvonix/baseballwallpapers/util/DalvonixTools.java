/*
 * Helpers for wallpaper images, on-screen hints and a remembered list of upload users. Downloaded
 * images are cached in app-private files whose names come from the URL, and category covers get a
 * "cate_" prefix and rounded corners. Reads and writes use the same name derivation, so the cache
 * can find what it stored. Pictures can also be saved as JPEG to external storage, or decoded at a
 * reduced size depending on file length. The upload users are kept in the static upload_users
 * array and persisted as one tab-joined preference string. loadSetting must run before
 * updateSetting or removeUser, because those methods read the array.
 */
package com.dalvonix.baseballwallpapers.util;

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

import com.dalvonix.baseballwallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools {

	/**** upload picture users begin ****/
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	/**
	 * Shared by all instances and static callers. It is null until loadSetting runs, and
	 * updateSetting keeps the most recently used user first.
	 */
	public static String[] upload_users;
	public String default_upload_user;
	

	/**
	 * 将bitmap写入到sdcard中
	 * 
	 * @param bitmap
	 * @return 返回图片地址
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		// Returns null when the file cannot be opened. The picture is stored as a full-quality
		// JPEG in a folder named after DalvonixApp.APPNAME.
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		// The return value of mkdirs is not checked. If the folder cannot be made, the
		// FileOutputStream below fails and the method returns null.
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, DalvonixTools.randName());
		String out = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outPutFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			out = outPutFile.getAbsolutePath();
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
		return out;
	}


	/**
	 * Keeps two names created in the same millisecond distinct, for example ..._1.jpg and
	 * ..._2.jpg.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// The name is the app name plus the current wall-clock time in milliseconds and a per-process counter.
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}

	
	/**
	 * 读取内部图片缓存
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readCategoryImage(Context context, String url) {
		return readImage(context, url, true);
	}

	/**
	 * 读取内部图片缓存
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url, false);
	}
	
	/**
	 * 读取内部图片缓存
	 * @param context
	 * @param url
	 * @param isCategory 是否是期刊图片
	 * @return
	 */
	private static Bitmap readImage(Context context, String url, boolean isCategory) {
		// Uses the same name derivation and prefix as cacheImage, so a read finds the file that
		// the cache wrote.
		String filename = StringUtil.url2Path(url);
		if(isCategory) {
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
	
	/**
	 * 下载期刊封面到本地
	 */
	public static Bitmap cacheCategoryImage(Context context, String url) {
		return cacheImage(context, url, true, true);
	}
	
	/**
	 * 下载壁纸到本地
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false, false);
	}
	/**
	 * 获取图片缓存
	 * @param context
	 * @param url
	 * @param isround 是否圆角
	 * @param isCategory 是否是期刊
	 * @return
	 */
	private static Bitmap cacheImage(Context context, String url, boolean isround, boolean isCategory) {
		// The cache is checked first, and the network download happens only on a miss.
		Bitmap bitmap = readImage(context, url, isCategory);
		if(bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if(bitmap != null){
				// Rounding is applied before saving, so the cached file already has rounded
				// corners and later reads need no rounding.
				if(isround) {
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String fileName = StringUtil.url2Path(url);
				if(isCategory) {
					fileName = "cate_" + fileName;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Saved as PNG at any source format, which keeps the transparent corners made by
				// rounding.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// If the file cannot be written, the caller gets null even though the download
					// succeeded.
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
	 * Paints a rounded rectangle with a 4-pixel radius as a mask, then draws the source with
	 * SRC_IN so source pixels survive only where the mask is opaque. The corners come out
	 * transparent. Only the alpha of the mask colour affects the result.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap){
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
	 * Splits the touch point into quadrants: 0 top-left, 1 top-right, 2 bottom-left, 3
	 * bottom-right, or -1 above the band. For example, (100, 250) passes y >= 70, has x < 160 and
	 * y >= 200, and returns 2. The point (300, 50) returns -1.
	 */
	public static int get4Position(float x, float y) {
		if (y < 70F)// 通知栏
			return -1;
		if (x < 160F)// 左边
			if (y < 200F)// 上
				return 0;
			else// 下
				return 2;
		else// 右边
		if (y < 200F)// 上
			return 1;
		else// 下
			return 3;
	}

	/**
	 * Toast形式提示
	 * 
	 * @param ctx
	 * @param text
	 */
	public static void tolMessage(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Toast形式提示
	 * 
	 * @param ctx
	 * @param textId
	 */
	public static void tolMessage(Context ctx, int textId) {
		Toast.makeText(ctx, ctx.getString(textId), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 获得图片文件指定大小的Bitmap
	 * 
	 * @param pathName
	 *            加入文件名Path
	 * @return 返回Bitmap
	 */
	public static Bitmap fitSizeImg(String pathName) {
		Bitmap resizeBmp = null;

		// A null or empty path returns null without touching the file system.
		if (pathName != null && pathName.length() >= 1) {
			File file = new File(pathName);
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// Sizes are in bytes. A 100000-byte file falls between 51200 and 307200, so it decodes
			// with inSampleSize 4. A missing file has length 0 and decodes with 1.
			if (file.length() < 20480) { // 0-20k
				opts.inSampleSize = 1;
			} else if (file.length() < 51200) { // 20-50K
				opts.inSampleSize = 2;
			} else if (file.length() < 307200) { // 50-300K
				opts.inSampleSize = 4;
			} else if (file.length() < 819200) { // 300-800K
				opts.inSampleSize = 6;
			} else if (file.length() < 1048576) { // 800-1024K
				opts.inSampleSize = 8;
			} else { // 1024K-
				opts.inSampleSize = 10;
			}

			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}

		return resizeBmp;
	}

	/**
	 * *用户设置
	 * */

	public static void loadSetting(Context ctx) {
		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,
				Context.MODE_PRIVATE);
		// An empty stored value splits into a one-element array holding "", not an empty array.
		upload_users = settings.getString("email", "").split("\t");
	}

	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		// Joins the entries with tabs, which is the inverse of the split in loadSetting.
		StringBuilder users = new StringBuilder();
		int len = upload_users.length;
		for (int k = 0; k < len; k++) {
			if (k > 0)
				users.append("\t");
			users.append(upload_users[k]);
		}
		editor.putString("email", users.toString());
		editor.commit();
	}

	public void removeUser(Context ctx, int idx) {
		// idx must be between 0 and length - 1. Otherwise every entry is copied into an array one
		// slot shorter, and an ArrayIndexOutOfBoundsException is thrown.
		String[] removed = new String[upload_users.length - 1];
		int k = 0;
		for (int i = 0, len = upload_users.length; i < len; i++) {
			if (idx != i) {
				removed[k++] = upload_users[i];
			}
		}
		upload_users = removed;
		saveSetting(ctx);
	}

	private static int getUserIndex(String user) {
		int result = -1;
		// An empty user name never matches and yields -1. Otherwise the index of the first equal
		// entry is returned.
		if (!user.equals("")) {
			for (int i = 0; i < upload_users.length; i++) {
				String u = upload_users[i];
				if (user.equals(u)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Moves the user to the front, adding them if they are absent. For ["a","b","c"], "b" gives
	 * idx 1, len 3 and ["b","a","c"], while "d" gives ["d","a","b","c"].
	 */
	public static void updateSetting(Context ctx, String user) {
		int len = upload_users.length + 1;
		int idx = -1;
		if (len > 0) {
			idx = getUserIndex(user);
			if (idx >= 0) {
				len--;
			}
		}
		String[] newUsers = new String[len];
		int k = 1;
		// Slot 0 is reserved for the new user. Copying starts at k = 1 and skips the user's old
		// index, so no duplicate is kept.
		newUsers[0] = user;
		for (int i = 0; i < upload_users.length; i++) {
			if (idx != i) {
				newUsers[k++] = upload_users[i];
			}
		}
		upload_users = newUsers;
		saveSetting(ctx);
	}

}
