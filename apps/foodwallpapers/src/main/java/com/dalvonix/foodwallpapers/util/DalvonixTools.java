/*
 * Gathers static helpers for wallpaper images and for a small list of remembered user emails.
 * Images pass through a two-level cache: cacheImage and cacheCategoryImage first try readImage on
 * the app's private file named by StringUtil.url2Path, and only on a miss do they download through
 * HttpUtils, optionally round the corners, and write a PNG back under that same name. Other
 * helpers save a bitmap to external storage, shrink a file on decode according to its byte size,
 * map a touch point to a quadrant and show toasts. The email list lives in the static upload_users
 * array, which loadSetting fills from shared preferences and which updateSetting and removeUser
 * rewrite and persist, so loadSetting must run first.
 */
package com.dalvonix.foodwallpapers.util;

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

import com.dalvonix.foodwallpapers.DalvonixApp;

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
	 * Returns the saved file's absolute path, or null if the file could not be written. The image
	 * is written as JPEG at quality 100.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		File sdcardpath = Environment.getExternalStorageDirectory();

		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);

		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		// The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
		// below throws and the method returns null.
		imgDirect.mkdirs();

		File outPutFile = new File(imgDirect, randName());
		String sucessPath = null;

		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			sucessPath = outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
		}

		return sucessPath;
	}

	/**
	 * Shared across threads; incrementAndGet gives each call a distinct number, so two names made
	 * in the same millisecond still differ.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * The file name is APPNAME followed by the current wall-clock time in milliseconds, a
	 * per-process counter and ".jpg".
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

	private static Bitmap readImage(Context context, String url,
			boolean isCategory) {
		Bitmap bitmap = null;
		String filename = StringUtil.url2Path(url);
		// The cate_ prefix keeps a category image and a plain image of the same url in separate
		// files; cacheImage applies the same rule, so reads and writes meet.
		if (isCategory) {
			filename = "cate_" + filename;
		}

		AWLog.i("read bitmap path :" + filename);
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			// decodeStream yields null for data it cannot decode, and any exception, such as a
			// missing file, is swallowed, so null is the only sign of a cache miss.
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
	 * Category images are cached with rounded corners and the cate_ prefix; plain images get
	 * neither.
	 */
	public static Bitmap cacheCategoryImage(Context context, String url) {
		return cacheImage(context, url, true, true);
	}
	
	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false, false);
	}

	/**
	 * 尝试从本地获取图片，获取不到从网络下载图片并保存到本地
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	private static Bitmap cacheImage(Context context, String url,
			boolean isround, boolean isCategory) {
		Bitmap bitmap = readImage(context, url, isCategory);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				
				if (isround) {
					// Rounding happens before saving, so the cached file already holds the rounded
					// image and later reads skip this step.
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				
				String s = StringUtil.url2Path(url);
				if (isCategory) {
					s = "cate_" + s;
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Saved as lossless PNG, which keeps the transparent corners left by rounding; the
				// whole image is encoded in memory before the file is opened.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(s,
							Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// If the file cannot be written, the downloaded bitmap is dropped and null is
					// returned, just as for a failed download.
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

	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// The corner radius is in pixels, independent of screen density and image size.
		final float roundPx = 4;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the image's pixels only where the rounded rectangle was painted, so the
		// four corners stay transparent; the grey colour serves only as the mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * 返回触到了4分显壁纸中的哪一部分, -1 表示无效, 0-3 为四个区域
	 * 
	 * @param x
	 * @param y
	 * @return
	 */

	public static int get4Position(float x, float y) {
		int pos = -1;

		// Touches with y under 70 fall outside the grid; after that, x splits left from right at
		// 160 and y splits top from bottom at 200. For example, (100, 150) gives 0, (200, 150)
		// gives 1, (100, 250) gives 2 and (200, 300) gives 3.
		if (y < 70) {
			pos = -1;
		} else if (x < 160) {
			if (y < 200) {
				pos = 0;
			} else {
				pos = 2;
			}
		} else {
			if (y < 200) {
				pos = 1;
			} else {
				pos = 3;
			}
		}

		return pos;
	}

	/**
	 * 显示简单Toast框
	 * 
	 * @param context
	 * @param info
	 */
	public static void tolMessage(Context context, String info) {
		Toast toast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 显示简单Toast框
	 * 
	 * @param context
	 * @param rid
	 */
	public static void tolMessage(Context context, int rid) {
		Toast toast = Toast.makeText(context, context.getString(rid),
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 缩小对的图片的大小.
	 * 
	 * @param path
	 * @return
	 */
	public static Bitmap fitSizeImg(String path) {
		if (path == null || path.length() < 1)
			return null;

		File f = new File(path);

		BitmapFactory.Options opt = new BitmapFactory.Options();

		// Larger files get a larger sample size; for example, a 102400-byte file falls in the
		// 50-300k band and is decoded with inSampleSize 4, a quarter of its width and height.
		if (f.length() < 20480) { // 0-20k
			opt.inSampleSize = 1;
		} else if (f.length() < 51200) { // 20-50k
			opt.inSampleSize = 2;
		} else if (f.length() < 307200) { // 50-300k
			opt.inSampleSize = 4;
		} else if (f.length() < 819200) { // 300-800k
			opt.inSampleSize = 6;
		} else if (f.length() < 1048576) { // 800-1024k
			opt.inSampleSize = 8;
		} else {
			opt.inSampleSize = 10;
		}

		// Returns null if the file is missing or is not a decodable image.
		return BitmapFactory.decodeFile(f.getPath(), opt);
	}

	// 以下为 用户登陆 上传用户 曾经登陆的 用户信息
	public static String[] upload_users;

	public static void loadSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String emailstr = userRecord.getString("email", "");
		// Emails are stored as one tab-separated string; an empty stored value still splits into
		// one empty entry, so upload_users is never empty after loading.
		upload_users = emailstr.split("\t");

	}

	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();

		StringBuilder s1 = new StringBuilder();

		// Joins the array back together with tabs, the inverse of the split in loadSetting.
		int size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (i > 0)
				s1.append("\t");
			s1.append(upload_users[i]);
		}

		editor.putString("email", s1.toString());
		editor.commit();
	}

	public String default_upload_user;

	/**
	 * index must lie within upload_users, or the copy overruns u1; the copy drops that one entry,
	 * so removing index 1 from [a, b, c] leaves [a, c], and the result is saved at once.
	 */
	public void removeUser(Context ctx, int index) {
		int l = 0;
		int size = upload_users.length - 1;
		String[] u1 = new String[size];

		size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (index != i) {
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}

	private static int getUserIndex(String s) {
		// An empty email never matches, even though loadSetting can leave an empty entry in the
		// list.
		if (!s.equals("")) {
			int size = upload_users.length;
			for (int i = 0; i < size; i++) {
				if (s.equals(upload_users[i]))
					return i;
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Moves email to the front, or adds it there: with [a, b, c], updating b gives [b, a, c] and
	 * updating d gives [d, a, b, c]; the list is saved right away.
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
		size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (index != i) {
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);
	}
}
