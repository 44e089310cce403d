/*
 * Holds shared helpers for bitmaps, toasts, touch positions and a saved list of upload users.
 * Cached images live in app-private files named by StringUtil.url2Path of their URL, with a
 * "cate_" prefix for category images. cacheImage reads that cache first; only on a miss does it
 * download through HttpUtils, optionally round the corners, and write a PNG back. fitSizeImg
 * decodes a local file at a sample size chosen from its byte length. The static upload_users array
 * mirrors a tab-joined "email" preference: loadSetting must fill it before removeUser,
 * getUserIndex or updateSetting edit it, and those persist it again through saveSetting.
 */
package com.dalvonix.meganfoxwallpapers.util;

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

import com.dalvonix.meganfoxwallpapers.DalvonixApp;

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
	 * Static and shared by all instances; it stays null until loadSetting has run.
	 */
	public static String[] upload_users;

	public String default_upload_user;

	/**
	 * The preferences file name used by both loadSetting and saveSetting, so the two always read
	 * and write the same store.
	 */
	public final static String PREFS_USER_RECORD = "DalvonixUser";

    /**
     * Creates the app folder under external storage and writes a JPEG at quality 100. Returns the
     * file's absolute path, or null if the file cannot be opened or written.
     */
    public static String writeBitmap2SDCard(Bitmap bitmap){
    	File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
    	// The result of mkdirs is not checked; when the folder already exists it simply returns
    	// false and the write goes ahead.
    	imgDirect.mkdirs();
    	File outPutFile = new File(imgDirect,randName());

    	try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return outPutFile.getAbsolutePath();
    	} catch (FileNotFoundException e) {
    		AWLog.e("save picture err:"+e.getMessage());

		} catch (IOException e) {
    		AWLog.e("save picture err:"+e.getMessage());
		}

    	return null;
    }
	/**
	 * An atomic counter, so concurrent callers still get distinct suffixes.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * The number is the wall-clock time in milliseconds and a per-process counter, so no two saves
	 * share a name.
	 */
	public static String randName() {
    	StringBuffer sb = new StringBuffer();
    	sb.append(DalvonixApp.APPNAME);
        sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
    	return sb.toString();
	}

	public static Bitmap readCategoryImage(Context context,String url){

		return readImage(context, url, true);
	}

	public static Bitmap readImage(Context context,String url){

		return readImage(context, url, false);
	}

	private static Bitmap readImage(Context context,String url,boolean isCategory){

		Bitmap bmp = null;
		// The cache file name is derived the same way in cacheImage, so a written image is found
		// again by this read.
		String filename = StringUtil.url2Path(url);
    	if(isCategory){
    		// The prefix keeps a category copy and a plain copy of the same URL in separate files.
    		filename = "cate_"+filename;
    	}
		AWLog.i("read bitmap path :"+filename);
		FileInputStream fis = null;
    	try {
    		fis = context.openFileInput(filename);
		    BufferedInputStream buf = new BufferedInputStream(fis);
		    bmp = BitmapFactory.decodeStream(buf);
    	}catch (Exception e) {
    		bmp = null;
    	}finally{
    		if(fis!=null){
    			try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}

    	return bmp;
	}

	public static Bitmap cacheCategoryImage(Context context,String url){

		// Only the category path asks for rounded corners.
		return cacheImage(context, url, true, true);
	}

	public static Bitmap cacheImage(Context context,String url){

		return cacheImage(context, url, false, false);
	}

	private static Bitmap cacheImage(Context context,String url,boolean isround,boolean isCategory){

		Bitmap bmp = null;
    	bmp = readImage(context, url, isCategory);

		if(bmp==null){

			bmp = HttpUtils.downloadBitmap(url);

			if(bmp!=null){

				if(isround){
					// Rounding happens before caching, so the stored copy is already rounded and a
					// later cache hit is returned as is.
					bmp =  getRoundedCornerBitmap(bmp);
				}

		    	String filename = StringUtil.url2Path(url);
		    	if(isCategory){
		    		filename = "cate_"+filename;
		    	}

		    	// PNG is lossless and keeps the transparent corners left by rounding; the quality
		    	// value has no effect for PNG.
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		    	FileOutputStream fos = null;
		    	try {
					fos = context.openFileOutput(filename,
					    		Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
		    	} catch (Exception e) {
		    		// If the cache file cannot be written, null is returned even though the
		    		// download succeeded.
		    		bmp = null;
				}finally{
					if(fos!=null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return bmp;
	}

	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// The corner radius is a fixed 4 pixels, whatever the bitmap size.
		final float roundPx = 4;

		paint.setAntiAlias(true);
		// Clearing to fully transparent leaves the pixels outside the rounded rectangle
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// With SRC_IN, the source image is kept only where the opaque rounded mask was drawn, so
		// the mask color itself never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
  	}

    // Maps a touch point to one of four screen quadrants (0..3), or -1 for the top strip.
    public static int get4Position(float x, float y) {

    	// The thresholds are raw pixel values, e.g. (100, 250): y is not below 70, x is below 160,
    	// y is not below 200, so the result is 2.
    	if (y < 70) {
    	        return -1;
    	} else {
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
    }

    public static void tolMessage(Context sContext, String string) {
        Toast toast = Toast.makeText(sContext, string, Toast.LENGTH_SHORT);
        toast.show();
	}

    public static void tolMessage(Context sContext, int restID) {
            Toast toast = Toast.makeText(sContext,
                            sContext.getString(restID), Toast.LENGTH_SHORT);
            toast.show();
    }

	public static Bitmap fitSizeImg(String url) {
		Bitmap resizeBmp = null;
		// A null or empty path returns null without touching the file system.
		if (url != null && url.length() >= 1) {
		        File file = new File(url);
		        BitmapFactory.Options opts = new BitmapFactory.Options();
		        // For example, a 60000-byte file is not under 51200 but is under 307200, so sample
		        // size 4 decodes about a quarter of the width and height; the decoder rounds
		        // values such as 6 or 10 down to a power of two.
		        if (file.length() < 20480) {
		                opts.inSampleSize = 1;
		        } else if (file.length() < 51200) {
		                opts.inSampleSize = 2;
		        } else if (file.length() < 307200) {
		                opts.inSampleSize = 4;
		        } else if (file.length() < 819200) {
		                opts.inSampleSize = 6;
		        } else if (file.length() < 1048576) {
		                opts.inSampleSize = 8;
		        } else {
		                opts.inSampleSize = 10;
		        }
		        resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}


    public static void loadSetting(Context ctx) {
		SharedPreferences userRecord = ctx.getApplicationContext()
		                .getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String emailString = userRecord.getString("email", "");
		// Entries are split on tabs, the same separator saveSetting joins with.
		upload_users = emailString.split("\t");
	}

	private static void saveSetting(Context ctx) {
        SharedPreferences userRecord = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userRecord.edit();
        StringBuilder sb = new StringBuilder();

        // Entries are joined with a tab between them and no trailing separator.
        int countLength = upload_users.length;
        for (int i = 0; i < countLength; i++) {
                if (i > 0)
                        sb.append("\t");
                sb.append(upload_users[i]);
        }
        editor.putString("email", sb.toString());
        // commit writes synchronously before returning.
        editor.commit();
	}

	public void removeUser(Context context, int index) {
        // The new array is one shorter, so index must lie within 0 to length-1 for the copy to
        // fit.
        int rowNum = upload_users.length - 1;
        String[] newUploadUsers = new String[rowNum];
        int pos = 0;
        int countLength = upload_users.length;
        for (int i = 0; i < countLength; i++) {
	        if (index != i) {
                newUploadUsers[pos] = upload_users[i];
                pos++;
	        }
        }
        upload_users = newUploadUsers;
        saveSetting(context);
	}

	private static int getUserIndex(String newUserId) {

		int returnIndex = -1;

	    // An empty id never matches and returns -1.
	    if (!newUserId.equals("")) {
	            int countLength = upload_users.length;

	            for (int i = 0; i < countLength; i++) {
	                    if (newUserId.equals(upload_users[i])) {
	                            returnIndex = i;
	                            break;
	                    }
	            }
	    }
	    return returnIndex;
	}

	public static void updateSetting(Context context, String newUserId) {

	    int duplicateUserIndex = -1;
	    int rowNum = upload_users.length + 1;
	    if (rowNum > 0) {
	            // If the id is already present, the size drops back by one so that entry is moved
	            // instead of being stored twice.
	            duplicateUserIndex = getUserIndex(newUserId);
	            if (duplicateUserIndex >= 0) // duplicate user
	                    rowNum--;
	    }

	    String[] newUploadUsers = new String[rowNum];
	    // The given id always goes first; e.g. [a,b,c] with "b" gives [b,a,c], and with "d" gives
	    // [d,a,b,c].
	    newUploadUsers[0] = newUserId;
	    int pos = 1;
	    int countLength = upload_users.length;
	    for (int i = 0; i < countLength; i++) {
	            if (duplicateUserIndex != i) {
	                    newUploadUsers[pos] = upload_users[i];
	                    pos++;
	            }
	    }

	    upload_users = newUploadUsers;
	    saveSetting(context);
	}

}
