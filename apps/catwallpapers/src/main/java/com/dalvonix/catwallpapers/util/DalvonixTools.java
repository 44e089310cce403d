/*
 * Helpers for image storage and display, mapping a touch point to a screen area, toasts, and a
 * saved list of upload-user emails. Images follow two paths: writeBitmap2SDCard saves a bitmap as
 * a uniquely named JPEG on external storage, while cacheImage and readImage share one naming rule,
 * so an image downloaded once is written to app-private files and read back from there on later
 * calls. The email list lives in the static upload_users array. loadSetting fills it from shared
 * preferences, and updateSetting and removeUser change it and write it back through saveSetting.
 * loadSetting must therefore run before those two, which read upload_users directly.
 */
package com.dalvonix.catwallpapers.util;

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

import com.dalvonix.catwallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools {
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	public String default_upload_user;
	// record upload user email;
	public static String[] upload_users;
	/**
	 * Shared by every caller in the process; being atomic, concurrent saves each get their own
	 * number.
	 */
	private static final AtomicInteger NAME_COUNTER = new AtomicInteger();
	
	/**
	 * write bitmap to sdcard
	 * @param bmp
	 * @return absolute path, or null if the file could not be written
	 */
	public static String writeBitmap2SDCard(Bitmap bmp){
		// Images go to a folder named after DalvonixApp.APPNAME under external storage. The mkdirs
		// result is ignored: if the folder can't be made, opening the file throws and the method
		// returns null.
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect,randName()) ;
		try {
			FileOutputStream fOut = new FileOutputStream(outPutFile);
			try {
				// JPEG at quality 100; the stream is closed in finally, so it is released even if
				// compress throws.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			} finally {
				fOut.close();
			}
			return outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:"+e.getMessage() );
			return null;
		}
		
	}
	
	public static String randName(){
		final StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// Wall-clock time plus a per-process counter, so two saves in the same millisecond still
		// get different names.
		sb.append(System.currentTimeMillis()).append('_').append(NAME_COUNTER.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	/**
	 * read category default image from local storage 
	 * @return
	 */
	
	public static Bitmap readCategoryImage(Context ctx,String url){
		return readImage(ctx,url,true);
	}
	/**
	 * read cats picture from local storage
	 * @param ctx
	 * @param url
	 * @return
	 */
	public static Bitmap readImage(Context ctx,String url){
		return readImage(ctx,url,false);
	}
	
	/**
	 * read picture from local storage, if not found, return null;
	 * @param ctx
	 * @param url
	 */
	private static Bitmap  readImage(Context ctx,String url,boolean category){
		Bitmap bitmap;
		// The "cate_" prefix keeps a category image apart from a plain image fetched from the same
		// url.
		final String imgURL = category?"cate_"+StringUtil.url2Path(url):StringUtil.url2Path(url);
		//read from local storage
		FileInputStream fis = null;
		InputStream is = null;
		try{
			AWLog.i("read bitmap path :"+imgURL);
			// A missing file throws and is caught, giving null; decodeStream also gives null for
			// data it cannot decode.
			fis = ctx.openFileInput(imgURL);
			is = new BufferedInputStream(fis);
			bitmap = BitmapFactory.decodeStream(is);
		}catch(Exception ex){
			bitmap = null;
		}finally{
			if(fis!=null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return bitmap;
	}
	
	/**
	 * get category image from local or cache system 
	 * @param ctx
	 * @param url
	 * @return
	 */
	public static Bitmap cacheCategoryImage(Context ctx,String url){
		return cacheImage(ctx, url, true,true);
	}
	
	public static Bitmap cacheImage(Context ctx,String url){
		return cacheImage(ctx, url, false,false);
	}
	
	/**
	 * cache image from url, save on local storage
	 * @param ctx
	 * @param url
	 * @return
	 */
	private static Bitmap cacheImage(Context ctx,String url,boolean isround,boolean category){
		// On a hit the stored bitmap is returned as is; category images were rounded before being
		// saved, so they are not rounded again.
		Bitmap img = readImage(ctx, url,category);
		if (img == null) {
			img = HttpUtils.downloadBitmap(url);
			if(img==null)
				return null;
			// cut corner 
			if(isround)img = getRoundedCornerBitmap(img);
			// This name must follow the same rule as readImage, or the saved file would never be
			// found on the next call.
			final String imageURL = category?"cate_"+StringUtil.url2Path(url):StringUtil.url2Path(url);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			//PNG格式不损失质量
			img.compress(Bitmap.CompressFormat.PNG, 100, baos);
			// 存储在应用私有文件目录中
			FileOutputStream fos = null;
			try {
				fos = ctx.openFileOutput(imageURL, Context.MODE_PRIVATE);
				fos.write(baos.toByteArray());
			} catch (Exception e) {
				// A failed write returns null even though the download worked, so callers see the
				// same result as a failed download.
				img = null;
			} finally {
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return img;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size, whose corners outside a 4-pixel-radius
	 * rounded rectangle are transparent.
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
        // Starts fully transparent, so any pixel the rounded rectangle does not cover keeps alpha
        // 0.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN draws source pixels only where the rounded rectangle already put paint, which
        // cuts the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
	}
	
	/**
	 * Anything above y 70 gives -1; otherwise x 160 and y 200 split the rest into 0 top-left, 1
	 * top-right, 2 bottom-left and 3 bottom-right, e.g. (100, 250) gives 2 and (200, 100) gives 1.
	 */
	public static int get4Position(float x,float y){
		if(y<70){
			return -1;
		}
		if(x<160){
			if(y<200) return 0;
			else return 2;
		}else{
			if(y<200) return 1;
			else return 3;
		}
	}
	
	public static void tolMessage(final Context context,final String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(final Context context,final int resource) {
		Toast.makeText(context, context.getString(resource), Toast.LENGTH_SHORT).show();
	}
	public static Bitmap fitSizeImg(final String fileName) {

		if (fileName == null || fileName.length() < 1)
			return null;

		Bitmap resizeBmp = null;
		final File file = new File(fileName);
		final BitmapFactory.Options opts = new BitmapFactory.Options();

		// The sample size grows with file size, e.g. 100000 bytes falls in 51200 to 307200 and
		// gives 4. A missing file has length 0, gets 1, and decodeFile then returns null.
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
	
	
	public static void loadSetting(Context ctx) {
		SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,
				Context.MODE_PRIVATE);
		String email = prefs.getString("email","");
		// With nothing saved, "".split gives one empty string, so the array has length 1 and holds
		// "".
		upload_users = email.split("\t");
	}
	
	private static void saveSetting(Context ctx){
		SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD,Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder sb = new StringBuilder();
		
		// Joins with tabs, the inverse of loadSetting's split; commit writes the value before
		// returning.
		for (int i = 0; i < upload_users.length; i++) {
			if(i>0)sb.append("\t");
			sb.append(upload_users[i]);
		}
		editor.putString("email", sb.toString());
		editor.commit();
		
	}
	
	public void removeUser(Context ctx,int index){
		// The list must be non-empty and index within it; e.g. [a, b, c] with index 1 becomes [a,
		// c].
		String[] new_user = new String[upload_users.length-1];
		int count  = 0;
		for(int i=0;i<upload_users.length;i++){
			if(index==i) continue;
			new_user[count] = upload_users[i];
			count++;
		}
		upload_users = new_user;
		saveSetting(ctx);
	}
	
	private static int getUserIndex(String email){
		// An empty email never matches, so updateSetting always puts it in front as a new entry.
		if(email.equals("")) return -1;
		for(int i = 0;i<upload_users.length;i++){
			if(email.equals(upload_users[i])) return i;
		}
		return -1;
	}
	public static void updateSetting(Context ctx,String email){
		// The email is moved or added to the front. With [a, b, c], email b is found at index 1,
		// the size stays 3, and the result is [b, a, c]; a new email d gives [d, a, b, c].
		int count = upload_users.length+1;
		int email_index = -1;
		if(count>0){
			email_index = getUserIndex(email);
			if(email_index>=0) count--; 
		}
		
		String[] new_user = new String[count];
		new_user[0] = email;
		count = 1;
		for(int i=0;i<upload_users.length;i++){
			if(email_index==i) continue;
			new_user[count] = upload_users[i];
			count++;
		}
		upload_users = new_user;
		saveSetting(ctx);
	}
	
	
}
