/*
 * Holds static helpers for image files, screen taps, toasts and a saved list of email addresses.
 * Remote images go through cacheImage: it tries the app-private file named from the URL, and on a
 * miss it downloads, optionally rounds the corners, and writes the result back as PNG. The "cate_"
 * prefix keeps category copies apart from plain ones for the same URL. The static upload_users
 * array is shared state. It is null until loadSetting fills it from preferences, and removeUser
 * and updateSetting rebuild it and then persist it through saveSetting.
 */
package com.dalvonix.mileycyruswallpapers.util;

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

import com.dalvonix.mileycyruswallpapers.DalvonixApp;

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
	 * Writes the bitmap as a quality-100 JPEG into a folder named after APPNAME on external
	 * storage. Returns the absolute path, or null when the file cannot be written.
	 */
	public static String writeBitmap2SDCard(Bitmap out){
		  
		  String path = null;
		  File sdcardpath = Environment.getExternalStorageDirectory();
		  File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		  AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		  // The return value of mkdirs is ignored; if the folder cannot be made, the stream below
		  // fails and the method returns null.
		  imgDirect.mkdirs();
		  File outPutFile = new File(imgDirect,randName());
		  FileOutputStream fos;
			  try {
				fos = new FileOutputStream(outPutFile);
				out.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				path = outPutFile.getAbsolutePath();
			} catch (IOException e) {
				AWLog.e("save picture err:"+e.getMessage());
			}
		
		  return path;
	}
	
	private static final AtomicInteger nameCounter = new AtomicInteger();
	
	public static String randName(){
		StringBuffer out = new StringBuffer();
		out.append(DalvonixApp.APPNAME);
		// Wall-clock time in milliseconds plus a per-process counter, so no two calls share a name.
		out.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		
		return out.toString();
	}
	
	public static Bitmap readCategoryImage(Context context,String url){
		return readImage(context,url,true);
	}
	
	public static Bitmap readImage(Context context,String url){
		return readImage(context,url,false);
	}
	
	/**
	 * Any failure, including a file that was never cached, yields null, which cacheImage treats as
	 * a cache miss.
	 */
	private static Bitmap readImage(Context context,String url,boolean isCategory){
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :"+filename);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			bitmap = null;
		} finally {
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	public static Bitmap cacheCategoryImage(Context context,String url){
		return cacheImage(context,url,true,true);
	}
	
	public static Bitmap cacheImage(Context context,String url){
		return cacheImage(context,url,false,false);
	}
	
	/**
	 * Rounding happens before saving, so the cached file already holds the rounded image and later
	 * reads skip this step. The cached copy is always PNG at quality 100, whatever the download
	 * format was.
	 */
	private static Bitmap cacheImage(Context context,String url,boolean isround,boolean isCategory){
		Bitmap bitmap = readImage(context,url,isCategory);
		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(url);
			if (bitmap != null) {
				if(isround)
					bitmap = getRoundedCornerBitmap(bitmap);
				String filename = StringUtil.url2Path(url);
				if(isCategory){
					filename = "cate_" + filename;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// A failed write discards the downloaded bitmap too, so the caller gets null,
					// not an uncached image.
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
		}
		return bitmap;
	}

	/**
	 * Clears a same-size ARGB canvas, then paints an opaque rounded rectangle with a 4-pixel
	 * corner radius. With SRC_IN the source bitmap is drawn only where that rectangle has alpha,
	 * so the four corners end up transparent.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap cropedImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cropedImage);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, 4, 4, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return cropedImage;
	}
	
	/**
	 * Maps a touch to a 2×2 grid below a 70-pixel top band. For example, x=200, y=150 gives 1
	 * (right, top), x=100, y=250 gives 2 (left, bottom), and any y under 70 gives -1.
	 */
	public static int get4Position(float x,float y){
		int pos = -1;
		if(y < 70){
			pos = -1;
		}else{
			if(x < 160){
				if(y < 200){
					pos = 0;
				}else{
					pos = 2;
				}
			}else{
				if(y < 200){
					pos = 1;
				}else{
					pos = 3;
				}
			}
		}
		return pos;
	}
	
	public static void tolMessage(Context ctx,String msg){
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context ctx,int resid){
		Toast.makeText(ctx, ctx.getString(resid), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Picks a decode sample size from the file's byte size rather than its pixel size. For
	 * example, a 102400-byte file falls in the 51200–307200 range, so inSampleSize is 4. It
	 * returns null for a null or empty name.
	 */
	public static Bitmap fitSizeImg(String fileName){
		Bitmap resizeBmp = null;
		if(fileName == null || fileName.length() < 1) return resizeBmp;
		File file = new File(fileName);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (file.length() < 20480){           //0-20k
	           opts.inSampleSize = 1;
		}else if(file.length() < 51200){     //20-50k
	           opts.inSampleSize = 2;
		}else if(file.length() < 307200){    //50-300k
	           opts.inSampleSize = 4;
		}else if(file.length() < 819200){    //300-800k
	           opts.inSampleSize = 6;
		}else if(file.length() < 1048576){   //800-1M
	           opts.inSampleSize = 8;
		}else{                             //1m+
	           opts.inSampleSize = 10;
		}
		resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts); 
		return resizeBmp;
	}
	
	/**
	 * Must run before removeUser or updateSetting, which read upload_users without a null check.
	 * The stored value is one tab-separated string.
	 */
	public static void loadSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		upload_users = userRecord.getString("email", "").split("\t");
	}
	
	/**
	 * Joins the entries with tabs, the inverse of the split in loadSetting, and commits
	 * synchronously.
	 */
	private static void saveSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		StringBuilder s1 = new StringBuilder();
		int s = upload_users.length;
		for(int i=0;i < s;i++){
			if(i > 0) s1.append("\t");
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}
	
	public static String[] upload_users;
	
	public String default_upload_user;
	
	/**
	 * index must lie in 0..length-1, because the new array is exactly one shorter and must be
	 * filled completely. For example, {a,b,c} with index 1 becomes {a,c}.
	 */
	public void removeUser(Context ctx,int index){
		String[] u1 = new String[upload_users.length-1];
		int l = 0;
		int s = upload_users.length;
		for(int i=0;i < s;i++){
			if(index != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		
		saveSetting(ctx);
	}
	
	/**
	 * Returns -1 for an empty string without searching, so updateSetting always prepends an empty
	 * email as a new entry.
	 */
	private static int getUserIndex(String s){
		if( !s.equals("")){
			for(int i = 0;i<upload_users.length;i++){
				if(s.equals(upload_users[i])){
					return i;
				}
			}
			return -1;
		}else{
			return -1;
		}
	}
	
	/**
	 * Moves or adds email to the front. For example, {a,b,c} with b gives {b,a,c}, because a match
	 * shrinks the size back to 3. With d it gives {d,a,b,c}. The condition on s is always true,
	 * since s is at least 1.
	 */
	public static void updateSetting(Context ctx,String email){
		int s = upload_users.length + 1;
		int index = -1;
		if(s > 0){
			index = getUserIndex(email);
			if(index >= 0){
				s--;
			}
		}
		
		// the given email goes first, the others keep their order
		String[] u1 = new String[s];
		u1[0] = email;
		int l = 1;
		s = upload_users.length;
		for(int i=0;i < s;i++){
			// When index is -1, no position is skipped and every old entry is copied after the new
			// one.
			if(index != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		
		saveSetting(ctx);
	}

}
