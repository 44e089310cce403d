/*
 * Static helpers the app's screens share. Images fetched by URL are cached as PNG files in
 * app-private storage, and that copy is read back before any download. Full-size pictures are
 * saved as JPEG files in an APPNAME folder on external storage. A tab-separated list of upload
 * email addresses is kept in shared preferences. That list lives in the static upload_users array,
 * so loadSetting must run before updateSetting, which rewrites the array and persists it straight
 * away. Category images get a "cate_" file-name prefix and rounded corners, so they are stored
 * apart from the plain copy of the same URL.
 */
package com.dalvonix.lilwaynewallpapers.util;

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

import com.dalvonix.lilwaynewallpapers.DalvonixApp;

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
	 * Most recently used address first; null until loadSetting has run.
	 */
	public static String[] upload_users;

	/**
	 * Returns the absolute path of the written file, or null on an IOException. If mkdirs could
	 * not create the folder, opening the stream throws FileNotFoundException, which is an
	 * IOException, so that case also ends in null.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		String savedLocation_;
		File sdcardpath_ = Environment.getExternalStorageDirectory();
		File imgDirect_ = new File(sdcardpath_.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect_.getAbsolutePath());
		imgDirect_.mkdirs();
		File outPutFile_ = new File(imgDirect_, DalvonixTools.randName());

		try {
			FileOutputStream fos = new FileOutputStream(outPutFile_);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				// Closing in finally releases the file even when compress throws; a failing close
				// lands in the catch below and yields null.
				fos.close();
			}
			savedLocation_ = outPutFile_.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
			savedLocation_ = null;
		}
		return savedLocation_;
	}

	/**
	 * Shared by all callers; being atomic, two threads saving at once each take a different
	 * suffix.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// Uses the wall-clock time in milliseconds and a per-process counter, so names never repeat.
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
	 * Looks only in app-private file storage, never the network. The file name is url2Path(url),
	 * prefixed with "cate_" for category images. Any exception, including a missing file, yields
	 * null, and so does data that BitmapFactory cannot decode.
	 */
	private static Bitmap readImage(Context context, String url,
			boolean isCateogry) {
		Bitmap bitmap = null;
		String filename = StringUtil.url2Path(url);
		if (isCateogry) {
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			bitmap = null;
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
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

	/**
	 * Cache first: a stored copy is returned as it is, since rounding happened before it was
	 * written. On a miss the image is downloaded, rounded if asked, and written as lossless PNG
	 * under the same name readImage looks for. A failed download returns null. A failed write also
	 * returns null, even though a bitmap was downloaded.
	 */
	private static Bitmap cacheImage(Context context, String url, boolean isround,
			boolean isCateogry) {

		Bitmap bitmap = readImage(context, url, isCateogry);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);

			if (bitmap != null) {
				if(isround)
					bitmap=getRoundedCornerBitmap(bitmap);
				String path = StringUtil.url2Path(url);
				if (isCateogry) {
					path = "cate_" + path;
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				FileOutputStream fos = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name rather than appending
					// to it.
					fos = context.openFileOutput(path, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					bitmap = null;
				} finally {
					if (fos != null)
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

	/**
	 * Paints an opaque rounded rectangle with a 4-pixel radius on a transparent canvas of the same
	 * size. It then draws the source with SRC_IN, which keeps source pixels only where the
	 * rectangle left alpha, so the four corners come out transparent. Only the alpha of color
	 * affects the result.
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
	 * Sorts a touch into a two-by-two grid. y below 70 lies outside it (-1), x below 160 picks the
	 * left column, and y below 200 picks the top row. So (100, 150) gives 0, (200, 150) gives 1,
	 * (100, 300) gives 2 and (200, 50) gives -1.
	 */
	public static int get4Position(float x, float y) {
		if (y < 70)
			return -1;
		if (x < 160) {
			if (y < 200)
				return 0;
			return 2;
		} else {
			if (y < 200)
				return 1;
			return 3;
		}
	}

	public static void tolMessage(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context ctx, int msgid) {
		Toast.makeText(ctx, ctx.getString(msgid), Toast.LENGTH_SHORT).show();
	}

	/**
	 * With no stored value this is "".split("\t"), which is the one-element array {""}, not an
	 * empty array.
	 */
	public static void loadSetting(Context ctx) {
		String users = ctx.getApplicationContext().getSharedPreferences(
				PREFS_USER_RECORD, Context.MODE_PRIVATE).getString("email", "");
		upload_users = users.split("\t");
	}

	/**
	 * Joins the array with tabs under the "email" key; commit writes synchronously before
	 * returning.
	 */
	private static void saveSetting(Context ctx) {

		SharedPreferences settings = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		StringBuilder s1 = new StringBuilder();
		for (int i = 0, size = upload_users.length; i < size; ++i) {
			if (i > 0)
				s1.append("\t");
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());

		editor.commit();
	}

	/**
	 * The match is exact and case-sensitive. An empty email is never found, so updateSetting
	 * treats "" as a new entry.
	 */
	private static int getUserIndex(String email) {
		if (!email.equals("")) {
			for (int i = 0; i < upload_users.length; ++i)
				if (email.equals(upload_users[i])) {
					return i;
				}
		}
		return -1;
	}

	/**
	 * The address goes to slot 0 and the rest keep their order, skipping its old slot. With
	 * {"a","b","c"} and "b", index 1 is skipped, giving {"b","a","c"}; with "d" the array grows to
	 * {"d","a","b","c"}. From a fresh {""}, adding "a" gives {"a",""}, which is saved as "a\t" and
	 * loads back as {"a"}, because split drops trailing empty strings.
	 */
	public static void updateSetting(Context ctx, String email) {
		int len = upload_users.length + 1;
		int i = -1;
		if (len > 0) {
			i = getUserIndex(email); // 防止重複
			if (i >= 0)
				--len;
		}

		String u1[] = new String[len];
		u1[0] = email;
		int l = 1;
		for (int j = 0, size = upload_users.length; j < size; ++j) {
			// i is -1 for a new address, so nothing is skipped then.
			if (i == j)
				continue;
			u1[l++] = upload_users[j];
		}
		upload_users = u1;

		saveSetting(ctx);
	}

}
