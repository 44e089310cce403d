/*
 * Static helpers used by the screens. They keep an image cache in app-private files that falls
 * back to downloading, export a bitmap as a JPEG on external storage, round corners, show toasts,
 * map a tap to a quadrant, and keep a recent-email list in SharedPreferences. Cached images are
 * named by StringUtil.url2Path of the URL, with a "cate_" prefix for category images, so readImage
 * and cacheImage share entries only when called with the same flag. The email list lives in the
 * static upload_users array: loadSetting fills it, and updateSetting reorders and stores it.
 */
package com.dalvonix.carwallpapers.util;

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

import com.dalvonix.carwallpapers.DalvonixApp;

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
	/**
	 * Shared by all callers in the process, so two names taken in the same millisecond still
	 * differ.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * The number is the wall-clock time in milliseconds and a per-process counter.
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}

	public static String writeBitmap2SDCard(Bitmap bm) {
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		// The mkdirs result is not checked; if the directory is missing, opening the stream throws
		// and the method returns null.
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, DalvonixTools.randName());
		String pngPath = null;
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			// Set only after the write and close succeed, so null tells the caller nothing was
			// saved.
			pngPath = outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
		}

		return pngPath;
	}

	public static Bitmap readCategoryImage(Context context, String url) {
		return readImage(context, url, true);
	}

	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url, false);
	}

	private static Bitmap readImage(Context context, String url,
			boolean isCategory) {
		String filename = StringUtil.url2Path(url);
		if (isCategory) {
			// Category images use their own file name, so one URL can have both a rounded and a
			// plain cached copy.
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

	public static Bitmap cacheCategoryImage(Context context, String url) {
		return cacheImage(context, url, true, true);
	}

	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false, false);
	}

	private static Bitmap cacheImage(Context context, String url,
			boolean isround, boolean isCategory) {
		Bitmap bitmap = readImage(context, url, isCategory);
		// On a miss the download is processed, then written back as PNG under the same name
		// readImage looks up.
		if (null == bitmap) {
			bitmap = HttpUtils.downloadBitmap(url);
			if (null != bitmap) {
				if (isround) {
					// Rounding happens before caching, so later cache reads already return the
					// rounded version.
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				// 缓存
				String filename = StringUtil.url2Path(url);
				if (isCategory) {
					filename = "cate_" + filename;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(filename,
							Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// If the write fails, the downloaded bitmap is dropped and null is returned,
					// the same as a failed download.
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
		final float roundPx = 4;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// The mask is an opaque rounded rectangle of radius 4 px on a transparent canvas; SRC_IN
		// then keeps source pixels only where the mask was drawn, so the four corners become
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Splits the touch area at x 160 and y 200: (100, 250) gives 2 and (200, 100) gives 1, while
	 * any y below 70 gives -1 whatever x is.
	 */
	public static int get4Position(float motionX, float motionY) {
		if (motionY < 70) {
			return -1;
		}
		if (motionX < (320 / 2)) {
			if (motionY < 200) {
				return 0;
			} else {
				return 2;
			}

		} else {
			if (motionY < 200) {
				return 1;
			} else {
				return 3;
			}
		}
	}
	
	public static void tolMessage(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context ctx, int id) {
		Toast.makeText(ctx, ctx.getString(id), Toast.LENGTH_SHORT).show();
	}


	public static void loadSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// With nothing saved, "".split gives one empty string, so upload_users is never null after
		// this call.
		upload_users = userRecord.getString("email", "").split("\t");
	}

	private static void saveSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1 = new StringBuilder();
		// Entries are joined with tabs, the separator loadSetting splits on; split drops trailing
		// empty strings, so an empty last entry is gone on the next load.
		int size = upload_users.length;
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				s1.append("\t");
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit(); // 提交修改
	}

	private static int getUserIndex(String s) {
		// An empty string never matches, so updateSetting always adds it as a new entry.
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
	 * Needs loadSetting first, since it reads upload_users. Moves s to the front and drops any
	 * earlier copy: with {a, b}, adding b gives {b, a} and adding c gives {c, a, b}.
	 */
	public static void updateSetting(Context ctx, String s) {
		int size = upload_users.length + 1;
		int index = -1;
		if (size > 0) {
			index = getUserIndex(s);
			if (index >= 0)
				size--;
		}

		String[] u1 = new String[size];
		u1[0] = s;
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
