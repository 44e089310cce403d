/*
 * Gathers static helpers for images, toasts, a touch-grid lookup and a list of upload email
 * addresses. Downloaded images are cached as PNG files in the app's private storage, named by
 * StringUtil.url2Path of the URL with a "cate_" prefix for category images. cacheImage tries
 * readImage first and downloads through HttpUtils only on a miss. writeBitmap2SDCard saves a
 * separate JPEG copy to external storage. The email list is the static upload_users array, stored
 * in shared preferences as one tab-joined string, and loadSetting must run before any method that
 * reads it.
 */
package com.dalvonix.christmasfatherpics.util;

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

import com.dalvonix.christmasfatherpics.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 公共类
 */
public class DalvonixTools {

	public static final String PREFS_USER_RECORD = "DalvonixUser";
	/**
	 * Shared by every instance and static caller, and null until loadSetting runs.
	 */
	public static String[] upload_users;
	public String default_upload_user;

	/**
	 * 将图片保存在内存卡上
	 */
	public static String writeBitmap2SDCard(Bitmap mbitmap) {
		String savedImgPath = null;
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		// The result of mkdirs is ignored. If the folder cannot be made, opening the stream throws
		// FileNotFoundException, which is caught as an IOException, and null is returned.
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			try {
				mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				savedImgPath = outPutFile.getAbsolutePath();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
		}
		return savedImgPath;
	}

	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * The name is APPNAME, then the wall-clock time in milliseconds and a per-process counter,
	 * then ".jpg".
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

	@SuppressWarnings("resource")
	private static Bitmap readImage(Context context, String url, boolean iscategory) {
		// This must build the same name that cacheImage writes.
		String filename = StringUtil.url2Path(url);
		if (iscategory) {
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			// openFileInput reads from the app's private files directory. A missing file throws
			// and yields null, and data that cannot be decoded also gives null.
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
		return cacheImage(context, url, true,true);
	}

	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false,false);
	}

	@SuppressWarnings("resource")
	private static Bitmap cacheImage(Context context, String url, boolean isround,boolean iscategory) {
		// A cache hit is returned as is. Rounding is applied only before writing, so stored
		// category images are already rounded.
		Bitmap bitmap = readImage(context, url,iscategory);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if(bitmap != null) {
				if (isround) {
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String fileName = StringUtil.url2Path(url);
				if (iscategory) {
					fileName = "cate_"+fileName;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// A failed write discards the downloaded bitmap. The caller then gets null
					// even though the download succeeded, and the next call downloads again.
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
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// Draws an opaque rounded mask with a 4-pixel corner radius. With SRC_IN, the next draw
		// keeps source pixels only where this mask is set, which leaves the corners transparent.
		canvas.drawRoundRect(rectF, 4, 4, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static int get4Position(float x, float y) {
		// Maps a point onto a 2x2 grid below a top band 70 units high. An x under 160 is the left
		// column and a y under 200 is the top row. For example, (200, 250) is right and bottom,
		// giving 3, while (100, 50) falls in the band, giving -1.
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

	public static void tolMessage(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context context, int res) {
		Toast.makeText(context, context.getString(res), Toast.LENGTH_SHORT).show();
	}

	public static Bitmap fitSizeImg(String fileName) {
		File file;
		if (fileName == null || fileName.length() < 1) {
			return null;
		} else {
			file = new java.io.File(fileName);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The thresholds are file sizes in bytes. A 100 KB file (102400 bytes) falls in the
			// 50-300k band, so it decodes at a quarter of its width and height. A missing file has
			// length 0 and gets sample size 1.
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
			return BitmapFactory.decodeFile(file.getPath(), opts);
		}
	}

	public static void loadSetting(Context ctx) {
		SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// An empty stored value splits into a one-element array holding "", not into an empty
		// array.
		upload_users = sp.getString("email", "").split("\t");
	}

	private static void saveSetting(Context ctx) {
		SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		StringBuilder sb = new StringBuilder();
		final int N = upload_users.length;
		for (int i = 0; i < N; i++) {
			if (i > 0) {
				sb.append("\t");
			}
			sb.append(upload_users[i]);
		}
		editor.putString("email", sb.toString());
		editor.commit();
	}

	public void removeUser(Context ctx, int position) {
		// position must be a valid index. The other entries keep their order in an array one
		// element shorter.
		String[] new_users = new String[upload_users.length - 1];
		int x = 0;
		final int N = upload_users.length;
		for (int i = 0; i < N; i++) {
			if (position != i) {
				new_users[x] = upload_users[i];
				x++;
			}
		}

		upload_users = new_users;
		saveSetting(ctx);
	}

	private static int getUserIndex(String email) {
		if (!email.equals("")) {
			final int N = upload_users.length;
			for (int i = 0; i < N; i++) {
				if (email.equals(upload_users[i])) {
					return i;
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	public static void updateSetting(Context ctx, String email) {
		int new_count = upload_users.length + 1;
		int index = -1;

		if (new_count > 0) {
			// An email already in the list is not counted twice. The array keeps its length, and
			// the old copy is skipped below.
			index = getUserIndex(email);
			if (index >= 0) {
				new_count = new_count - 1;
			}
		}

		String[] new_users = new String[new_count];
		// The email always goes first, so this moves it to the front. With {"a","b"}, adding "b"
		// gives {"b","a"} and adding "c" gives {"c","a","b"}.
		new_users[0] = email;

		int x = 1;
		final int N = upload_users.length;
		for (int i = 0; i < N; i++) {
			if (index != i) {
				new_users[x] = upload_users[i];
				x++;
			}
		}
		upload_users = new_users;
		saveSetting(ctx);
	}
}
