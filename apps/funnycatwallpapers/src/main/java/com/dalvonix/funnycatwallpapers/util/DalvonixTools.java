/*
 * Static helpers for images and for a small list of upload user emails. Downloaded images are
 * cached as PNG files in app-private storage, named from their URL, and are read back before any
 * new download. Category images are rounded and stored under a "cate_" prefix. The static
 * upload_users array is shared state: loadSetting fills it from SharedPreferences as tab-separated
 * text, and updateSetting and removeUser rewrite it and save it through saveSetting. loadSetting
 * must therefore run before either of those two. Other helpers save a bitmap to external storage,
 * map a touch point to one of four grid cells, show toasts and decode files downsampled by size.
 */
package com.dalvonix.funnycatwallpapers.util;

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

import com.dalvonix.funnycatwallpapers.DalvonixApp;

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
	 * SharedPreferences file holding the tab-separated email list under the key "email".
	 */
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	public static String[] upload_users;
	public String default_upload_user;

	/**
	 * Writes a JPEG at quality 100 under a folder named after the app, using a fresh name from
	 * randName. Returns the absolute path, or null if the file cannot be opened or written.
	 */
	public static String writeBitmap2SDCard(Bitmap bmp) {
		File sdcardpath = Environment.getExternalStorageDirectory();

		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		File fpath = new File(imgDirect, randName());
		try {
			FileOutputStream out = new FileOutputStream(fpath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return fpath.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:" + e.getMessage());
			return null;
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
			return null;
		}
	}

	/**
	 * 生成随机名字
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String randName() {
		StringBuffer name = new StringBuffer();
		name.append(DalvonixApp.APPNAME);
		// Wall-clock time plus a per-process counter, so two calls never produce the same name.
		name.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return name.toString();
	}

	public static Bitmap readCategoryImage(Context context, String url) {
		return readImage(context, url, true);
	}

	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url, false);
	}

	/**
	 * 读取图片
	 * 
	 * @param isCategory
	 *            标识categoryImage
	 */
	private static Bitmap readImage(Context context, String url,
			boolean isCategory) {
		Bitmap bitmap = null;
		FileInputStream in = null;
		// Uses the same URL-to-name mapping and "cate_" prefix as cacheImage, so reads find the
		// files it writes.
		String filename = StringUtil.url2Path(url);
		if (isCategory) {
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		try {
			in = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(in);
			// A missing or undecodable file yields null, since every exception is swallowed;
			// cacheImage treats that null as a cache miss.
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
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
		// On a miss the image is downloaded, rounded if requested and then cached. Rounding
		// happens before encoding, so the stored copy is already rounded and later reads skip that
		// step.
		Bitmap bitmap = readImage(context, url, isCategory);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if (isround) {
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				FileOutputStream out = null;

				String filename = StringUtil.url2Path(url);
				if (isCategory) {
					filename = "cate_" + filename;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is used so the transparent corners left by rounding survive in the cached
				// file.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bitmapdata = baos.toByteArray();
				try {
					out = context.openFileOutput(filename, Context.MODE_PRIVATE);
					out.write(bitmapdata);
				} catch (Exception e) {
					// A failed write returns null even though the download succeeded, so callers
					// see the same result as a failed download.
					bitmap = null;
				} finally {
					if (out != null) {
						try {
							out.close();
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

		// ARGB_8888 gives the result an alpha channel, so the masked corners can stay transparent.
		Bitmap roundcontinerBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(roundcontinerBitmap);

		final int color = 0xff424242;

		Paint paint = new Paint();
		// 格式化图片区域大小
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 4;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// Draws an opaque rounded rectangle with a 4-pixel radius as a mask. SRC_IN then keeps the
		// source bitmap's pixels only where this mask was drawn.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bitmap, rect, rect, paint);

		return roundcontinerBitmap;
	}

	/**
	 * @return 0,1,2,3 图片位置,-1 ,点下标题
	 */
	public static int get4Position(float x, float y) {
		// Touches above y=70 count as the title. Otherwise x=160 splits left from right and y=200
		// splits top from bottom: (100,150) gives 0 and (200,250) gives 3.
		if (y < 70) {
			return -1;
		}
		int res = -1;
		if (x < 160) {// left
			if (y < 200) {
				res = 0;
			} else
				res = 2;
		} else {// right
			if (y < 200) {
				res = 1;
			} else
				res = 3;
		}
		return res;
	}

	public static void tolMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context context, int msgid) {
		String msg = context.getString(msgid);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static Bitmap fitSizeImg(String filePath) {
		Bitmap resizeBmp = null;
		if (filePath == null || filePath.length() < 1)
			return resizeBmp;
		File file = new File(filePath);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The sample size is chosen from the file size. A 100 KB file (102400 bytes) falls in the
		// 51200–307200 band and gets 4, so it decodes at about a quarter of its width and height.
		// A missing file has length 0 and gets 1.
		if (file.length() < 20480) {
			// 0-20k
			opts.inSampleSize = 1;
		} else if (file.length() < 51200) {
			// 20-50k
			opts.inSampleSize = 2;
		} else if (file.length() < 307200) {
			// 50-300k
			opts.inSampleSize = 4;
		} else if (file.length() < 819200) {
			// 300-800k
			opts.inSampleSize = 6;
		} else if (file.length() < 1048576) {
			// 800-1024k
			opts.inSampleSize = 8;
		} else {
			// 1024k+
			opts.inSampleSize = 10;
		}
		resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		return resizeBmp;
	}

	public static void loadSetting(Context ctx) {
		Context context = ctx.getApplicationContext();
		SharedPreferences appuser = context.getSharedPreferences(PREFS_USER_RECORD,
		 Context.MODE_PRIVATE);
		String useremails = appuser.getString("email", "");
		// An empty stored value splits into a one-element array holding an empty string, not an
		// empty array.
		upload_users = useremails.split("\t");
	}

	private static void saveSetting(Context ctx) {
		Context context = ctx.getApplicationContext();
		SharedPreferences appuser = context.getSharedPreferences(PREFS_USER_RECORD,
				 Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appuser.edit();
		StringBuilder s1 = new StringBuilder();
		// Joins the entries with tabs, the reverse of the split in loadSetting.
		for (int i = 0, l = upload_users.length; i < l; i++) {
			if (i > 0) {
				s1.append("\t");
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}

	public void removeUser(Context ctx, int users_id) {
		// update u1
		String[] u1 = new String[upload_users.length - 1];
		int l = 0;
		for (int i = 0, len = upload_users.length; i < len; i++) {
			if (users_id == i) {
				continue;
			}
			u1[l] = upload_users[i];
			l++;
		}
		upload_users = u1;
		saveSetting(ctx);
	}

	private static int getUserIndex(String s) {
		int result = -1;
		// The empty string is never reported as present, so updateSetting always puts it at the
		// front as a new entry.
		if (s.equals("")) {
			return result;
		}
		for (int i = 0; i < upload_users.length; i++) {
			if (s.equals(upload_users[i])) {

				return i;
			}
		}
		return result;
	}

	public static void updateSetting(Context ctx, String u0) {
		// update u1
		int l = 1;
		int len = upload_users.length + 1;
		int users_id = -1;
		if (len > 0) {
			users_id = getUserIndex(u0);
			if (users_id >= 0) {
				len--;
			}
		}
		// Moves u0 to the front and keeps the others in order. For {a,b,c}, "b" gives {b,a,c} and
		// "d" gives {d,a,b,c}.
		String[] u1 = new String[len];
		u1[0] = u0;
		for (int i = 0, ln = upload_users.length; i < ln; i++) {
			if (users_id == i) {
				// 已经在最前面了
				continue;
			}
			u1[l] = upload_users[i];
			l++;
		}
		upload_users = u1;

		saveSetting(ctx);

	}
}
