/*
 * Groups image and settings helpers used across the app. Remote images go through cacheImage,
 * which first tries readImage on an app-private file named from the URL and, on a miss, downloads,
 * optionally rounds the corners, and writes a PNG under that same name for the next read. Category
 * images add a "cate_" prefix to that file name in both the read and write paths, keeping the two
 * caches apart. Upload user emails live in the static upload_users array, which loadSetting fills
 * from SharedPreferences and which removeUser and updateSetting rewrite before saving it back as
 * one tab-joined string. loadSetting must run before those methods, since they read upload_users
 * directly.
 */
package com.dalvonix.drostewallpapers.util;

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

import com.dalvonix.drostewallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools {

	public final static String PREFS_USER_RECORD = "DalvonixUser";
	public String default_upload_user;
	/**
	 * Shared by all callers; persisted under the "email" key as entries joined with tab
	 * characters.
	 */
	public static String[] upload_users;

	/**
	 * Saves a JPEG at quality 100 into a folder named after the app under external storage,
	 * returning the absolute path, or null if the file cannot be opened.
	 */
	public static String writeBitmap2SDCard(Bitmap bmp) {
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		File file = new File(imgDirect, randName());
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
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
		return file.getAbsolutePath();
	}

	/**
	 * Lets two names made in the same millisecond still differ.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// The number is the wall-clock time in milliseconds and a per-process counter.
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}

	public static Bitmap readCategoryImage(Context ctx, String url) {
		return readImage(ctx, url, true);
	}
	
	public static Bitmap readImage(Context ctx, String url) {
		return readImage(ctx, url, false);
	}

	private static Bitmap readImage(Context ctx, String url, boolean isCategory) {
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			// A missing file or any other exception is swallowed and yields null, which cacheImage
			// treats as a cache miss.
			fis = ctx.openFileInput(filename);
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
	
	public static Bitmap cacheCategoryImage(Context ctx ,String url){
		return cacheImage(ctx, url, true, true);
	}
	
	public static Bitmap cacheImage(Context ctx ,String url){
		return cacheImage(ctx, url, false, false);
	}
	
	private static Bitmap cacheImage(Context ctx,String url,boolean isround,boolean isCategory) {
		Bitmap bitmap = readImage(ctx, url, isCategory);
		if (bitmap == null) {
			// A failed download returns null at once, so nothing is written to the cache.
			bitmap = HttpUtils.downloadBitmap(url);
			if(bitmap == null){
				return null;
			}
			if(isround){
				bitmap = getRoundedCornerBitmap(bitmap);
			}
			String fileName = StringUtil.url2Path(url);
			if(isCategory){
				fileName = "cate_" + fileName;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The cache is always written as PNG at quality 100, whatever the source format was.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			FileOutputStream fos = null;
			try {
				fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(baos.toByteArray());
			} catch (Exception e) {
				// A failed write returns null even though the download succeeded, so the caller
				// gets no bitmap this time.
				bitmap = null;
			} finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;
	}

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
		// The rounded rectangle, with a 4-pixel corner radius, acts as a mask; only its coverage
		// matters, not its grey colour.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask was drawn, so the four corners of the
		// output stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Get position
	 * 
	 * @return -1 {Top band, y < 70}<br>
	 *         0 {UpLeft}<br>
	 *         1 {UpRight}<br>
	 *         2 {LowerLeft}<br>
	 *         3 {LowerRight}
	 */
	public static int get4Position(float x, float y) {
		// Touches in the band y < 70 return -1 before any quadrant check; below it, x 160 and y
		// 200 split the area, e.g. (100, 250) gives 2.
		if(y < 70){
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

	public static void tolMessage(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context ctx, int resId) {
		Toast.makeText(ctx, ctx.getString(resId), Toast.LENGTH_SHORT).show();
	}

	public static Bitmap fitSizeImg(String filePath) {
		Bitmap resizeBmp = null;
		if (filePath != null && filePath.length() >= 1) {
			File file = new File(filePath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The file size on disk picks the sample factor, e.g. a 100 KB file (102400 bytes)
			// falls in the 50–300 KB band and is decoded with inSampleSize 4.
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
		SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String users = sp.getString("email", "");		
		// An empty stored value splits into a one-element array holding an empty string, not an
		// empty array.
		upload_users = users.split("\t");
	}

	private static void saveSetting(Context ctx) {
	    SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		StringBuilder sb = new StringBuilder();
		// Joins entries with tabs, the separator loadSetting splits on, so a round trip keeps the
		// same entries.
		for(int i = 0, len = upload_users.length; i < len; i++) {
			if(i > 0) {
				sb.append("\t");
			}
			sb.append(upload_users[i]);
		}
		editor.putString("email", sb.toString());
		editor.commit();
	}
	
	public void removeUser(Context ctx, int index) {
		// The new array is one shorter and copies every entry except the one at index, which must
		// be a valid position.
		String[] new_upload_users = new String[upload_users.length-1];		
		int itemIndex = 0;
		for(int i = 0, len = upload_users.length; i < len; i++) {
			if(index != i) {
				new_upload_users[itemIndex] = upload_users[i];
				itemIndex++;
			}
		}
		upload_users = new_upload_users;
		saveSetting(ctx);		
	}

	private static int getUserIndex(String email) {
		// An empty email never matches, so it is always treated as a new entry.
		if(!email.equals("")) {
			for(int i = 0; i < upload_users.length; i++) {
				if(email.equals(upload_users[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	public static void updateSetting(Context ctx, String email) {
		int sameUserIndex = -1;
		int new_len = upload_users.length + 1;
		if(new_len > 0) {
			sameUserIndex = getUserIndex(email);
			if(sameUserIndex >= 0) {
				new_len--;
			}
		}
		// Puts email first and keeps the others in order, dropping its old copy: with [a, b, c],
		// email b gives [b, a, c] and email d gives [d, a, b, c].
		String[] new_upload_users = new String[new_len];
		new_upload_users[0] = email;
		int itemIndex = 1;
		for(int i = 0, len = upload_users.length; i < len; i++) {
			if(sameUserIndex != i) {
				new_upload_users[itemIndex] = upload_users[i];
				itemIndex++;
			}
		}
		upload_users = new_upload_users;
		saveSetting(ctx);
	}
}
