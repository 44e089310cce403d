/*
 * Helpers for images, toasts and a stored list of user emails. Remote images go through
 * cacheImage, which first tries readImage on a file in app-private storage named from the URL, and
 * only on a miss downloads, optionally rounds the corners, and writes PNG bytes under that same
 * name so the next read hits; the category variants add a "cate_" prefix and rounding.
 * writeBitmap2SDCard saves a JPEG to an app folder on external storage under a name from randName.
 * The email list lives in the static upload_users array, filled by loadSetting and written back to
 * shared preferences, tab-joined, after each change.
 */
package com.dalvonix.twilightwallpapers.util;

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

import com.dalvonix.twilightwallpapers.DalvonixApp;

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
	 * Returns the saved file's absolute path, or null when opening or closing the stream fails;
	 * the folder is created first if missing.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {

		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		String picpath = "";
		File outPutFile = new File(imgDirect, randName());
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(outPutFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			picpath = outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
			picpath = null;
		}

		return picpath;
	}

	/**
	 * Appended after the millisecond time so two names made in the same millisecond still differ,
	 * e.g. ..._1.jpg and ..._2.jpg.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/** APPNAME, the wall-clock time in milliseconds, "_" and a per-process counter, ".jpg". */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}

	/**
	 * reture category 's bitmap
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readCategoryImage(Context context, String url) {
		return readImage(context, url, true);
	}

	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url, false);
	}

	private static Bitmap readImage(Context context, String url, boolean isCategory) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		String filename = StringUtil.url2Path(url);
		// The prefix keeps category copies apart from plain copies of the same URL and matches the
		// name cacheImage writes.
		if(isCategory) {
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :" + filename);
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
	 * cache category image
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap cacheCategoryImage(Context context, String url){
		return cacheImage(context, url,true,true);
	}

	
	public static Bitmap cacheImage(Context context, String url){
		return cacheImage(context, url,false,false);
	}
	
	private static Bitmap cacheImage(Context context, String url,boolean isround,boolean isCategory) {
		Bitmap bitmap = null;
		bitmap = readImage(context, url,isCategory);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if(isround){
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String s = StringUtil.url2Path(url);
				if(isCategory) {
					s = "cate_"+s;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG keeps the transparent corners made by rounding, which JPEG would lose.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(s, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// A failed write makes the method return null even though the download worked,
					// so the caller gets no image.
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
	 * 圆角图片
	 * 
	 * @param bitmap
	 * @return
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 4f;

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent so the corners outside the round rectangle
		// stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN draws the source only where the round rectangle already has alpha, cutting away
		// the 4-pixel-radius corners; the paint colour itself never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Maps a point to one of four cells split at x 160 and y 200, with y below 70 giving -1; for
	 * example (200, 250) gives 3 and (100, 100) gives 0.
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

	public static void tolMessage(Context context, int messageid) {
		Toast.makeText(context, context.getString(messageid), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 说明：根据path展示缩略图
	 */

	public static Bitmap fitSizeImg(String path) {
		Bitmap resizeBmp = null;
		// A null or empty path returns null without touching the file system.
		if (path != null && path.length() >= 1) {
			File file = new File(path);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// 根据文件大小计算缩放比例
			if (file.length() < 20480) {// 0-20k
				opts.inSampleSize = 1;
			} else if (file.length() < 51200) {// 20-50k
				opts.inSampleSize = 2;
			} else if (file.length() < 307200) {// 50-300k
				opts.inSampleSize = 4;
			} else if (file.length() < 819200) {// 300-800k
				opts.inSampleSize = 6;
			} else if (file.length() < 1048576) {// 800-1024k
				opts.inSampleSize = 8;
			} else {
				opts.inSampleSize = 10;
			}
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}
	
	/**
	 * Null until loadSetting runs, so loadSetting must come before the other list methods.
	 */
	public static String[] upload_users;
	/**
	 * 读取用户列表
	 * @param ctx
	 */
	public static void loadSetting(Context ctx) {
		SharedPreferences UserRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String strings_users = UserRecord.getString("email", "");
		// With nothing stored, splitting the empty string yields one empty entry, not an empty
		// array.
		upload_users = strings_users.split("\t");
	}

	/**
	 * 保存用户列表
	 * @param ctx
	 */
	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();

		// Joins entries with tabs, the inverse of the split in loadSetting; trailing empty entries
		// vanish on the next load because split drops them.
		StringBuilder s1 = new StringBuilder();
		int len = upload_users.length;
		for (int i = 0; i < len; i++) {
			if (i > 0)
				s1.append("\t");
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());

		editor.commit();
	}

	public String default_upload_user;
	/**
	 * 删除用户
	 * @param ctx
	 * @param idx
	 */
	public void removeUser(Context ctx, int idx) {
		// idx must be a valid index into a non-empty list; the new array is exactly one shorter
		// and keeps every other entry in order.
		String[] u1 = new String[upload_users.length - 1];
		int l = 0;
		int len = upload_users.length;
		for (int i = 0; i < len; i++) {
			if (idx == i)
				continue;
			u1[l++] = upload_users[i];
		}
		upload_users = u1;
		saveSetting(ctx);
	}

	private static int getUserIndex(String s) {
		// An empty string never matches and gives -1, even if the list holds an empty entry.
		if (!s.equals("")) {
			for (int i = 0; i < upload_users.length; ++i) {
				if (s.equals(upload_users[i]))
					return i;
			}
			return -1;
		} else {
			return -1;
		}
	}
	
	/**
	 * 添加用户邮箱到列表中
	 * @param ctx
	 * @param s
	 */
	public static void updateSetting(Context ctx,String s) {

		// Puts s first and drops any earlier copy of it: [a, b, c] with s = b gives [b, a, c],
		// while s = d gives [d, a, b, c].
		int size = upload_users.length + 1;
		int idx = -1;
		if (size > 0) {
			idx = getUserIndex(s);
			if (idx >= 0)
				--size;
		}
		String[] u1 = new String[size];
		u1[0] = s;
		int l = 1;
		int len = upload_users.length;
		for (int i = 0; i < len; i++) {
			if (idx == i)
				continue;
			u1[l++] = upload_users[i];
		}
		upload_users = u1;
		saveSetting(ctx);
	}

}
