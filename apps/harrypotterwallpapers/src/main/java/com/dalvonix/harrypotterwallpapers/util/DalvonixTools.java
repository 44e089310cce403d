/*
 * Image and user-list helpers used by the app. Downloaded images are cached in app-private files
 * named from the URL, with a "cate_" prefix for category images. cacheImage reads that cache first
 * and downloads only on a miss, then stores the result so the next read finds it. Other helpers
 * write bitmaps to external storage, decode local files with a sample size chosen from file size,
 * map touch points to screen quadrants and show toasts. A recent-user list lives in the static
 * upload_users array and is saved to SharedPreferences as one tab-joined string; loadSetting must
 * run before updateSetting or removeUser, since the array is null until then.
 */
package com.dalvonix.harrypotterwallpapers.util;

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

import com.dalvonix.harrypotterwallpapers.DalvonixApp;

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
	 * Shared by all instances and static methods; after loadSetting it always holds at least one
	 * element, an empty string when nothing was saved.
	 */
	public static String[] upload_users;
	public String default_upload_user;
	/**
	 * Per-process counter that randName appends, so two names made in the same millisecond still
	 * differ.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String writeBitmap2SDCard(Bitmap b) {
		FileOutputStream fos;
		String filepath = null;
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		// The result is ignored; the directory may already exist, and a real failure shows up when
		// the stream is opened.
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());
		try {
			fos = new FileOutputStream(outPutFile);
			// The bitmap is written as JPEG at quality 100; null is returned only if the output
			// file cannot be opened or written.
			try {
				b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			filepath = outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
		}
		return filepath;

	}
	
	public static String randName(){
		StringBuffer sb=new StringBuffer();
		// Wall-clock time in milliseconds and a per-process counter, so two saves never share a name.
		sb.append(DalvonixApp.APPNAME).append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static Bitmap readCategoryImage(Context ctx, String url) {
		// Same URL, but under the "cate_" name, so a category copy and a plain copy of one image
		// are cached apart.
		return readImage(ctx, url,true);
	}
	
	public static Bitmap readImage(Context ctx, String url) {
		return readImage(ctx, url,false);
	}
	
	private static Bitmap readImage(Context ctx, String url,boolean isCategory) {
		String filename = StringUtil.url2Path(url);
		
		if(isCategory){
			// This prefix must match the one cacheImage writes with, or cached category images are
			// never found.
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :"+filename);
		FileInputStream in = null;
		Bitmap bmp = null;
		try {
			in = ctx.openFileInput(filename);
			BufferedInputStream buffer = new BufferedInputStream(in);
			// Any exception, including a missing cache file, leaves bmp null, which cacheImage
			// treats as a cache miss.
			bmp = BitmapFactory.decodeStream(buffer);
		} catch (Exception e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bmp;
	}
	
	public static Bitmap cacheCategoryImage(Context ctx, String url){
		// Category images are rounded and cached under the "cate_" name; plain images are neither.
		return cacheImage(ctx, url, true,true);
	}
	
	public static Bitmap cacheImage(Context ctx, String url){
		return cacheImage(ctx, url, false,false);
	}

	/**
	 * 从缓存中读取，没有则下载，然后返回并缓存 app picture url->bitmap
	 */
	private static Bitmap cacheImage(Context ctx, String url,boolean isround,boolean isCategory) {
		Bitmap bmp=readImage(ctx, url,isCategory);
		if (bmp == null) {
			bmp = HttpUtils.downloadBitmap(url);
			if (bmp != null) {
				if(isround)
					bmp = getRoundedCornerBitmap( bmp);
				String filename =  StringUtil.url2Path(url);
				if(isCategory){
					filename = "cate_"+filename;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG keeps the transparent corners that JPEG would lose.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
				byte[] bytes = bos.toByteArray();
				FileOutputStream out = null;
				try {
					out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
					out.write(bytes);
				} catch (Exception e) {
					// A failed write makes the call return null even though the download worked,
					// so the caller sees a miss.
					bmp = null;
				} finally {
					try {
						if (out != null)
							out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return bmp;
	}

	private static Bitmap getRoundedCornerBitmap( Bitmap bitmap) {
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
		// Paints an opaque rounded rectangle with a 4-pixel corner radius; only its alpha matters
		// for the next step.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the rectangle was drawn, so the corners stay fully
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	
	/**
	 * whole screen get location 4 block
	 */
	public static int get4Position(float x,float y){
		// Fixed pixel bounds: y below 70 gives -1, x splits at 160 and y at 200. For example
		// (100,150) gives 0, (200,150) gives 1, (100,250) gives 2 and (200,250) gives 3.
		if(y<70){
			return -1;
		}else if(x<160){
			if(y<200){
				return 0;
			}
			return 2;
		} else{
			if(y<200){
				return 1;
			}
			return 3;
		}
		
	}
	
	
	public static void tolMessage(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context ctx, int msg) {
		Toast.makeText(ctx, ctx.getString(msg), Toast.LENGTH_SHORT).show();
	}

	public static Bitmap fitSizeImg(String filePath) {
		Bitmap resizeBmp = null;
		if (filePath != null && filePath.length() >= 1) {
			File file = new File(filePath);
			BitmapFactory.Options opt = new BitmapFactory.Options();

			// Larger files decode at lower resolution, with bounds of 20 KB, 50 KB, 300 KB, 800 KB
			// and 1 MB. A 100 KB file (102400 bytes) gets sample size 4. A missing file has length
			// 0 and gets 1, and decodeFile then returns null.
			if (file.length() < 20480) {
				opt.inSampleSize = 1;
			} else if (file.length() < 51200) {
				opt.inSampleSize = 2;
			} else if (file.length() < 307200) {
				opt.inSampleSize = 4;
			} else if (file.length() < 819200) {
				opt.inSampleSize = 6;
			} else if (file.length() < 1048576) {
				opt.inSampleSize = 8;
			} else {
				opt.inSampleSize = 10;
			}
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opt);
		}

		return resizeBmp;
	}

	public static void loadSetting(Context context) {
		SharedPreferences userRecord = context.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,
				Context.MODE_PRIVATE);
		String recent_users_str = userRecord.getString("email", "");
		// Splitting "" yields one empty element, and trailing empty parts of the saved string are
		// dropped.
		upload_users=recent_users_str.split("\t");
	}
	
	private static void saveSetting(Context context) {
		SharedPreferences userRecord = context.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder saveStr = new StringBuilder();
		
		for (int j = 0, size = upload_users.length; j < size; j++) {
			if (j > 0)
				saveStr.append("\t");
			saveStr.append(upload_users[j]);
		}
		editor.putString("email", saveStr.toString());
		// commit writes synchronously and blocks until the preferences are stored.
		editor.commit();
	}
	
	public void removeUser(Context context,int index) {
		// The new array is one shorter, so index must be a real position in upload_users;
		// otherwise the copy runs past the end.
		String[] upload_users_new = new String[upload_users.length - 1];
		int j = 0;
		for (int i = 0, size = upload_users.length; i < size; i++) {
			if (index == i) {
			} else {
				upload_users_new[j++] = upload_users[i];
			}
		}
		upload_users=upload_users_new;
		saveSetting(context);
	}

	private static int getUserIndex(String email) {
		// An empty string never matches, so updateSetting always adds "" as a new front entry.
		if (email.equals(""))
			return -1;
		for (int i = 0, size = upload_users.length; i < size; i++) {
			if (email.equals(upload_users[i])) {
				return i;
			}
		}
		return -1;
	}

	public static void updateSetting(Context context, String txt) {
		String[] upload_users_new;
		int index = -1;
		int start = 0;
		// 不存在则添加到最前面
		if ((upload_users_new = new String[upload_users.length + 1]).length > 0) {
			index = getUserIndex(txt);
			if (index >= 0)
				upload_users_new = new String[upload_users.length];
		}

		upload_users_new[start] = txt;
		start = 1;

		// copy the remaining users, skipping the one moved to the front
		for (int i = 0, size = upload_users.length; i < size; i++) {
			if (index == i) {
			} else {
				upload_users_new[start++] = upload_users[i];
			}

		}
		upload_users=upload_users_new;
		saveSetting(context);

	}
	
}
