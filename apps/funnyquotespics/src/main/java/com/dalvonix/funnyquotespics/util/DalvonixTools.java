/*
 * Static helpers for images, toasts and a saved list of upload e-mail addresses. cacheImage first
 * reads an app-private file named from the URL (prefixed "cate_" for category images). On a miss
 * it downloads through HttpUtils, can round the corners, and writes the result as PNG under that
 * name, so the next read finds it. writeBitmap2SDCard saves a JPEG under a name from randName in
 * an external directory. The e-mail list lives in the static upload_users array. loadSetting fills
 * it from SharedPreferences as a tab-joined string, and it must run before updateSetting or
 * removeUser. Those two rebuild the array and persist it through saveSetting.
 */
package com.dalvonix.funnyquotespics.util;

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

import com.dalvonix.funnyquotespics.DalvonixApp;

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
	 * Returns the file's absolute path, or null if the file cannot be opened. The mkdirs result is
	 * ignored, so an existing directory is fine.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		String outpath = null;

		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + "/"
				+ DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();

		File outPutFile = new File(imgDirect, randName());

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outPutFile);

			// The boolean result of compress is not checked, so the path is returned whenever the
			// stream opened.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			outpath = outPutFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:" + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					AWLog.e("save picture err:" + e.getMessage());
				}
			}
		}

		return outpath;
	}

	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * The number is the wall-clock time in milliseconds and a per-process counter, so no two
	 * saves share a name.
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// The name is APPNAME, then the milliseconds, an underscore, the counter value and ".jpg".
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}

	public static Bitmap readCategoryImage(Context ctx, String imgUrl) {
		return readImage(ctx, imgUrl, true);
	}

	public static Bitmap readImage(Context ctx, String imgUrl) {
		return readImage(ctx, imgUrl, false);
	}

	/**
	 * Any exception, such as a missing file, is swallowed and gives null, which cacheImage treats
	 * as a cache miss.
	 */
	private static Bitmap readImage(Context ctx, String imgUrl, boolean iscate) {
		Bitmap bitmap = null;

		String filename = StringUtil.url2Path(imgUrl);

		if (iscate) {
			// The prefix keeps a category copy separate from a plain copy of the same URL.
			filename = "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		FileInputStream fis = null;
		try {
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

	public static Bitmap cacheCategoryImage(Context ctx, String imgUrl) {
		return cacheImage(ctx, imgUrl, true, true);
	}

	public static Bitmap cacheImage(Context ctx, String imgUrl) {
		return cacheImage(ctx, imgUrl, false, false);
	}

	/**
	 * cacheCategoryImage passes true for both flags, so category images are cached rounded under
	 * the "cate_" name, while plain images are cached unchanged.
	 */
	private static Bitmap cacheImage(Context ctx, String imgUrl, boolean isround, boolean iscate) {
		Bitmap bitmap = null;

		bitmap = readImage(ctx, imgUrl, iscate);

		if (bitmap == null) {
			bitmap = HttpUtils.downloadBitmap(imgUrl);
			if (bitmap != null) {
				if(isround)
					bitmap = getRoundedCornerBitmap(bitmap);

				String fileName = StringUtil.url2Path(imgUrl);
				
				if (iscate) {
					fileName = "cate_" + fileName;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG keeps the alpha channel, so rounded corners stay transparent.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;

				try {
					fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// A failed write returns null even though the download succeeded.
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

	/**
	 * Draws an opaque rounded rectangle with a 4 px radius. SRC_IN then keeps the source pixels
	 * only where that shape was drawn, so the corners become transparent.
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
	 * Maps a point to one of four quadrants (0 top left, 1 top right,
	 * 2 bottom left, 3 bottom right); points above y 70 give -1.
	 */
	public static int get4Position(float rw, float rh) {
		// Example: (100, 150) passes the 70 check, has rw below 160 and rh below 200, and gives 0.
		// (200, 250) gives 3.
		if(rh < 70){
			return -1;
		}else{
			if(rw < 160){
				if(rh < 200){
					return 0;
				}else{
					return 2;
				}
			}else if(rh < 200){
					return 1;
			}else{
				return 3;
			}
		}
	}
	
	public static void tolMessage(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context ctx, int msgId) {
		Toast.makeText(ctx, ctx.getString(msgId), Toast.LENGTH_SHORT).show();
	}
	
// upload user e-mails
	public final static String PREFS_USER_RECORD = "DalvonixUser";
    
    /**
     * Shared by all callers and null until loadSetting runs.
     */
    public static String[] upload_users ;
    public String default_upload_user ;
    
    public static Bitmap fitSizeImg(String photoPath){
    	
    	Bitmap resizeBmp = null;
    	
    	if(photoPath == null || photoPath.length() < 1)
    		return resizeBmp;
    	
    	File file = new File(photoPath);
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	
    	// The decode factor follows the file size in bytes, not the image size. For example, a 100
    	// KB file (102400 bytes) falls in the 50 to 300 KB band and gets 4. A missing file has
    	// length 0, gets 1, and decodeFile returns null.
    	if(file.length() < 20480) {	   //0-20k
    		options.inSampleSize = 1;
    	}else if(file.length() < 51200) {	//20-50k
    		options.inSampleSize = 2;
    	}else if(file.length() < 307200) {	//50-300k
    		options.inSampleSize = 4;
    	}else if(file.length() < 819200) {	//300-800k
    		options.inSampleSize = 6;
    	}else if(file.length() < 1048576) {	//800-1024k
    		options.inSampleSize = 8;
    	}else {	//1024k-
    		options.inSampleSize = 10;
    	}
    	
    	resizeBmp = BitmapFactory.decodeFile(file.getPath(), options);
    	
    	return resizeBmp;
    }
    
    public static void loadSetting(Context ctx) {
    	String temp = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE).getString("email","") ;
        // An empty stored value splits into a one-element array that holds "".
        upload_users = temp.split("\t");
   
    }
    
    private static void saveSetting(Context ctx) {
    	SharedPreferences user_record = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = user_record.edit();
    	
    	StringBuilder builder = new StringBuilder();
    	// Entries are joined with tabs so loadSetting can split them back. This holds only while
    	// no address contains a tab.
    	for(int i = 0, len = upload_users.length; i < len; i++){
    		if ( i > 0 ) {
    			builder.append("\t") ;
    		}
    		builder.append(upload_users[i]) ;
    	}
    	editor.putString("email", builder.toString());
    	// commit writes synchronously before returning.
    	editor.commit(); // 提交修改
 
    }
    
    /**
     * del_pos must be a valid index, or the shorter array overflows. Example: ["a","b","c"] with
     * del_pos 1 becomes ["a","c"].
     */
    public void removeUser(Context ctx, int del_pos) {
    	int pos = 0 ;

    	String[] others = new String[upload_users.length - 1] ;
    	for ( int i = 0, len = upload_users.length; i < len; i++) {
    		if ( del_pos != i ) {
    			 others[pos] = upload_users[i] ;
    			 pos++;
    		}
    	}
    	
    	upload_users = others ;
    	
    	saveSetting(ctx) ;
    }
    

	private  static int getUserIndex(String user_email) {
    	// user_email must be non-null. An empty string never matches and gives -1.
    	if(!user_email.equals("")) {
			for ( int i = 0; i < upload_users.length; i++) {
				if (user_email.equals(upload_users[i])) {
					return i ;
				}
			}
    	}
    	return -1 ;
    }
	
    public static void updateSetting(Context ctx, String user_email){
    	int existIndex = -1 ;
    	// The new array is one longer than the current one, or the same length when the address is
    	// already present.
    	int tail = upload_users.length + 1 ;
    	if ( tail > 0  ) {
    		existIndex = getUserIndex(user_email) ;
    		if (existIndex >= 0) {
    			tail-- ;
    		}
    	}
    	
    	String[] others = new String[tail] ;
    	// The given address always moves to the front. Example: ["a","b"] updated with "b" becomes
    	// ["b","a"], and with "c" becomes ["c","a","b"].
    	others[0] = user_email ;
    	int pos = 1 ;
    	for ( int i = 0, len = upload_users.length; i < len; i++) {
    		if ( existIndex != i ) {
    			 others[pos] = upload_users[i] ;
    			 pos++;
    		}
    	}
    	
    	upload_users = others ;
    	
    	saveSetting(ctx) ;
    }
    

}
