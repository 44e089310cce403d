/*
 * Static helpers for the wallpaper screens: writing a bitmap as JPEG to external storage, a
 * download-through cache of images in the app's private files, rounded-corner drawing, quadrant
 * hit testing, size-based sampled decoding, toasts, and a list of used email names kept in
 * SharedPreferences. readImage and cacheImage share one file name derived from the URL, with a
 * "cate_" prefix for category images. The user list lives in the static upload_users array.
 * loadSetting must run before removeUser or updateSetting, which rewrite that array and persist it
 * tab-joined.
 */
package com.dalvonix.justinbieberwallpapers.util;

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

import com.dalvonix.justinbieberwallpapers.DalvonixApp;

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
	 * Tab-split contents of the "email" preference; null until loadSetting runs.
	 */
	public static String []upload_users=null;
	public String default_upload_user;

	/**
	 * 写图片到SD卡上面
	 * 
	 * @param bitmap
	 * @return 路径
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		// Creates the APPNAME folder under external storage if needed and writes a full-quality
		// JPEG under a name from randName. Returns the absolute path, or null when opening,
		// writing or closing throws IOException.
		String picturePath = "";
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());

		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());

		try {
			FileOutputStream out = new FileOutputStream(outPutFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				picturePath = outPutFile.getAbsolutePath();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			picturePath = null;
			AWLog.e("save picture err:" + e.getMessage());
		}
		return picturePath;
	}

	/**
	 * incrementAndGet gives each call its own sequence number even when called from several
	 * threads within one millisecond.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * 获取一个随机的名字，格式为 ：APPNAME + 时间_序号 + .jpg
	 * 
	 * @return
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// Wall-clock time in milliseconds and a per-process counter, so no two saves share a name.
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}

	/**
	 * 从FILE目录中读取分类的BITMAP
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readCategoryImage(Context context, String url) {
		return readImage(context, url, true);
	}

	/**
	 * 从FILE目录中读取BITMAP
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap readImage(Context context, String url) {
		return readImage(context, url, false);
	}

	/**
	 * 从FILE目录中读取BITMAP
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	private static Bitmap readImage(Context context, String url,
			boolean isCategory) {
		// Any failure, including a missing cache file, is swallowed and yields null, which
		// cacheImage treats as a cache miss.
		Bitmap bitmap = null;
		// The name must be built the same way as in cacheImage, "cate_" prefix included, or cached
		// files will never be found.
		String fileName = StringUtil.url2Path(url);
		if (isCategory) {
			fileName = "cate_" + fileName;
		}
		AWLog.i("read bitmap path :" + fileName);
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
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

	public static Bitmap cacheCategoryImage(Context context, String url) {
		return cacheImage(context, url, true, true);
	}

	public static Bitmap cacheImage(Context context, String url) {
		return cacheImage(context, url, false, false);
	}

	/**
	 * 存储图片到FILE目录
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	private static Bitmap cacheImage(Context context, String url,
			boolean isround, boolean isCategory) {
		// Cache first: a hit returns the stored bitmap without downloading again. Category images
		// were rounded before saving, so a hit is not rounded a second time.
		Bitmap bitmap = readImage(context, url, isCategory);
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = HttpUtils.downloadBitmap(url);
		if (bitmap == null) {
			return null;
		}
		if (isround) {
			bitmap = getRoundedCornerBitmap(bitmap);
		}
		String fileName = StringUtil.url2Path(url);
		if (isCategory) {
			fileName = "cate_" + fileName;
		}
		// Encoded as PNG at full quality into memory before the file opens, so the stored copy
		// keeps the transparent rounded corners.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(baos.toByteArray());
		} catch (Exception e) {
			// A failed write returns null even though the download succeeded, and nothing usable
			// is cached.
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
		return bitmap;
	}

	/**
	 * 将图片制作成圆角图片
	 * 
	 * @param bitmap
	 * @return
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		// Draws an opaque rounded rectangle of radius 4 px, then draws the source with SRC_IN so
		// its pixels survive only where that shape was painted. The four corners come out
		// transparent in the ARGB_8888 output.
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
	 * 获取位置
	 * 
	 * @param x
	 * @param y
	 * @return -1 或 0,1,2,3 四个值
	 */
	public static int get4Position(float x, float y) {
		// The top 70 units belong to no cell. Below that, x splits at 160 and y splits at 200. For
		// example, (100, 250) is left and lower, giving 2, while (200, 100) gives 1.
		if (y < 70f) {
			return -1;
		}

		if (x < 320f / 2) {
			if (y < 200f) {
				return 0;
			}

			return 2;
		}

		if (y < 200f) {
			return 1;
		}

		return 3;
	}

	/**
	 * 显示提示信息
	 * 
	 * @param context
	 * @param msg
	 */
	public static void tolMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示提示信息
	 * 
	 * @param context
	 * @param resId
	 */
	public static void tolMessage(Context context, int resId) {
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * 按一定的比例缩放图片
	 * 
	 * @param picUri
	 * @return
	 */
	public static Bitmap fitSizeImg(String picUri) {
		Bitmap resizeBmp = null;
		// A null or empty path returns null without touching the file system.
		if (picUri == null || picUri.length() < 1) {
			return resizeBmp;
		}
		File file = new File(picUri);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Larger files decode at a larger sample size to keep the decoded bitmap small. A
		// 100000-byte file falls in the 51200–307200 band and gets 4, about a quarter of the width
		// and height.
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
		resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);

		return resizeBmp;
	}
	
	/**
	 * 读取使用过的用户名
	 * @param ctx
	 */
	public static void loadSetting(Context ctx)
	{
		Context context = ctx.getApplicationContext();
		SharedPreferences userRecord = context.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// With nothing stored, the default "" splits into one empty entry, so the array is never
		// empty after this call.
		String value =userRecord.getString("email", "");
		upload_users = value.split("\t");		
	}
	
	/**
	 * 保存使用过的用户名
	 * @param ctx
	 */
	private static void saveSetting(Context ctx)
	{
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1 = new StringBuilder();
		// Joins entries with tabs, the separator loadSetting splits on. An entry containing a tab
		// would split into two on the next load.
		for ( int i=0; i<upload_users.length; i++ ) 
		{
			if (i>0) {
				s1.append("\t");
			} 
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}
	
	public void removeUser(Context ctx,int pos)
	{
		// pos must be a valid index: the new array has one slot fewer, so every entry except the
		// one at pos has to fit.
		String []u1 = new String[upload_users.length-1];
		int l=0;
		for (int i=0;i<upload_users.length;i++)
		{
			if(pos==i)continue;
			u1[l] = upload_users[i];
			l++;
		}
		upload_users=u1;
		saveSetting(ctx);
	}
	
	private static int getUserIndex(String s)
	{
		// Empty input is never reported as present, so an empty email is always added as a new
		// entry.
		if(s.equals("")){return -1;}
		for (int i=0;i<upload_users.length;i++)
		{
			  if (s.equals(upload_users[i]))
			  {
				  return i;
			  }
		}
		return -1;
	}
	
	/**
	 * Moves email to the front and drops its earlier copy. With users ["a", "b"], email "b" gives
	 * index 1 and size 2, yielding ["b", "a"]; email "c" gives size 3 and ["c", "a", "b"].
	 */
	public static void updateSetting(Context ctx,String email)
	{
		int index = -1;
		int size = upload_users.length+1;
		if(size>0 ){
			index = getUserIndex(email);
			if(index>=0){
				size--;
			}
		}
		
		// the given email goes first, followed by the other stored users
		String []u1 = new String[size];
		u1[0]=email;
		int l=0;
		for (int i=0;i<upload_users.length;i++)
		{
			if(index==i)continue;	
			u1[1+l] = upload_users[i];
			l++;
		}
		upload_users=u1;
		saveSetting(ctx);
	}		
	
}
