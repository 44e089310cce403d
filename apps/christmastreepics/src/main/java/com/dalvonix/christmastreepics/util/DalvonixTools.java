/*
 * Image and settings helpers. Cached images are downloaded through HttpUtils, optionally given
 * rounded corners, and stored as PNG in the app's private files, named by StringUtil.url2Path with
 * a "cate_" prefix for category images; cacheImage reads that cache first and goes to the network
 * only on a miss. writeBitmap2SDCard saves a JPEG to an external-storage folder under a name from
 * randName. The static upload_users array holds e-mail addresses stored as one tab-separated
 * preference string; loadSetting fills it, and removeUser and updateSetting rewrite it through
 * saveSetting, so loadSetting must run before those two, which read upload_users.length.
 */
package com.dalvonix.christmastreepics.util;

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

import com.dalvonix.christmastreepics.DalvonixApp;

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
	 * Name of the SharedPreferences file that holds the "email" key.
	 */
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	/**
	 * Shared by every instance and static caller; null until loadSetting runs.
	 */
	public static String[] upload_users;
	
	public String default_upload_user;
	
	/**
	 * Saves to a folder named DalvonixApp.APPNAME on external storage. Returns the absolute path,
	 * or null when the output file cannot be opened.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap){
		String filepath = null;
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath() + 
				"/" + DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
		// The result of mkdirs is not checked; if the folder cannot be created, opening the file
		// throws FileNotFoundException, which the catch turns into a null return.
		imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());
		try {
			FileOutputStream fos = new FileOutputStream(outPutFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				filepath = outPutFile.getAbsolutePath();
			} finally {
				// Closing in finally releases the stream even if compress throws; an IOException
				// from close also leads to a null return.
				fos.close();
			}
		} catch (IOException e) {
			AWLog.e("save picture err:" + e.getMessage());
			filepath = null;
		}
		return filepath;
	}
	
	
	
	/**
	 * Atomic, so concurrent callers each get a distinct number.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	public static String randName(){
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// Wall-clock time in milliseconds and a per-process counter, so two saves in the same
		// millisecond still get different names.
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet());
		// The resulting name is APPNAME, the milliseconds, an underscore, the counter, then
		// ".jpg".
		sb.append(".jpg");
		return sb.toString();
	}
	
	/**
	 * read a cached image from the app's private file storage
	 */
	public static Bitmap readCategoryImage(Context context, String url){
		return readImage(context, url, true);
		
	}
	
	public static Bitmap readImage(Context context, String url){
		return readImage(context, url, false);
		
	}
	
	private static Bitmap readImage(Context context, String url, boolean isCategory){
		
		// openFileInput takes a plain file name and throws on a path separator; the catch-all
		// below turns that and a cache miss into null.
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			// The prefix keeps the rounded category copy apart from the plain copy of the same
			// URL.
			filename =  "cate_" + filename;
		}
		AWLog.i("read bitmap path :" + filename);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try{
			fis = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(fis);
			// decodeStream gives null for undecodable data, which callers see the same way as a
			// miss.
			bitmap = BitmapFactory.decodeStream(buf);
		}catch (Exception e) {
			bitmap = null;
		}finally{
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

	
	/**
	 * cache category image
	 */
	public static Bitmap cacheCategoryImage(Context context, String url){
		return cacheImage(context, url, true, true);
		
	}
	
	public static Bitmap cacheImage(Context context, String url){
		return cacheImage(context, url, false, false);
		
	}
	
	private static Bitmap cacheImage(Context context, String url, boolean isround, boolean isCategory){
		// A cache hit is returned as stored, already rounded if it was rounded before saving.
		Bitmap bitmap = readImage(context, url, isCategory);
		if(bitmap == null){
			bitmap = HttpUtils.downloadBitmap(url);
			if(bitmap != null){
				if(isround){
					// Rounding happens before saving, so later hits need no processing.
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String filename = StringUtil.url2Path(url);
				if(isCategory){
					filename = "cate_" + filename;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				// PNG keeps the transparent corners left by rounding; JPEG has no alpha channel.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
				FileOutputStream fos = null;
				try{
					fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				}catch (Exception e) {
					// A failed write returns null although the download succeeded.
					bitmap = null;
				}finally{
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
		// Starts from fully transparent pixels so only the rounded shape becomes opaque.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// Paints an opaque rounded-rectangle mask with a 4-pixel corner radius; the mask color
		// only matters for its alpha.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask is opaque, leaving the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	// quadrant (0-3) of a touch point; -1 when above y = 70
	public static int get4Position(float x, float y){
		// Example: (100, 250) passes y >= 70, x < 160, y >= 200 and gives 2; (200, 100) gives 1.
		// Points with y = 200 fall in the lower row and x = 160 in the right column.
		int position;
		if (y < 70){
			position = -1;
		}
		else 
			if (x < 160){
				if (y < 200){
					position = 0;
				}
				else
					position = 2;
			}
			else {
				if (y < 200){
					position = 1;
				}
				else
					position = 3;
			}
		return position;
	}
	
	public static void tolMessage(Context context, String str){
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context context, int id){
		Toast.makeText(context, context.getString(id), Toast.LENGTH_SHORT).show();
	}
	
	public static Bitmap fitSizeImg(String path) {

        // A null or empty path returns null before any file access.
        if(null == path || path.length() < 1){
            return null;
        }

        Bitmap resizeBmp = null;
        BitmapFactory.Options opts = null;
        File f = new File(path);
        opts = new BitmapFactory.Options();
        
        
        // The sample size comes from the file's byte count: a 102400-byte file lies between 51200
        // and 307200 and gets 4. The decoder rounds sizes down to a power of two, so 6 acts as 4
        // and 10 as 8. A missing file has length 0, gets 1, and decodeFile returns null.
        if (f.length() < 20480) { // 0-20k
            opts.inSampleSize = 1;
        } else if (f.length() < 51200) { // 20-50k
            opts.inSampleSize = 2;
        } else if (f.length() < 307200) { // 50-300k
            opts.inSampleSize = 4;
        } else if (f.length() < 819200) { // 300-800k
            opts.inSampleSize = 6;
        } else if (f.length() < 1048576) { // 800-1024k
            opts.inSampleSize = 8;
        } else {
            opts.inSampleSize = 10;
        }
        
        resizeBmp = BitmapFactory.decodeFile(f.getPath(), opts);
        return resizeBmp;
    }
	
	public static void loadSetting(Context ctx){
		SharedPreferences userSettings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// With no stored value, "" splits into a one-element array holding the empty string.
		String emails = userSettings.getString("email", "");
		upload_users = emails.split("\t");
    }    
	private static void saveSetting( Context ctx) {
    	SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = userRecord.edit();
        StringBuilder s1 = new StringBuilder();  
        int size = upload_users.length;
        // Joins with tabs, the inverse of the split in loadSetting.
        for (int i = 0; i < size; i++) {
            if (i > 0) {  
                	s1.append("\t");  
            }  
            s1.append(upload_users[i]);  
        }  
        editor.putString("email", s1.toString());
        // commit writes synchronously before returning.
        editor.commit();
    }
	
	 public void removeUser(Context ctx, int index) {
	    // The new array is one shorter and skips position index, so index must lie within the
	    // array; otherwise every element is copied and the last copy overruns newUsers.
	    int size = upload_users.length - 1;
		 String[] newUsers = new String[size];
		 int count=0;
		 int length = upload_users.length;
		 
		 for(int i=0;i<length;i++){
			 if(index!=i){
				 newUsers[count] = upload_users[i];
				 count++;
			 }
		 }
		 upload_users = newUsers;
		 saveSetting(ctx);
		 
	 }
	 private static int getUserIndex(String s) {
		 // An empty string always gives -1; with duplicates the first match wins.
		 if(!s.equals("")){
			 int length = upload_users.length;
			 for(int i=0; i<length; i++){
				 if(s.equals(upload_users[i])){
					 return i;
				 }
			 }
		 }
		 return -1;
	 }
	 public static void updateSetting( Context ctx, String email) {
		 // The array grows by one, unless the address is already present, in which case its old
		 // slot is dropped. Example: ["a","b","c"] with "b" gives index 1, size 3 and
		 // ["b","a","c"]; with "d" it gives ["d","a","b","c"]. After loadSetting on empty
		 // preferences, ["" ] with "x" gives ["x",""].
		 int size = upload_users.length + 1;
		 int index = -1;
		 if(size > 0){
			 index = getUserIndex(email);
			 if(index >= 0){
				 size--; 
			 }
		 }
		 String[] newUsers = new String[size];
		 // The given address always goes first, so the latest one used leads the list.
		 newUsers[0] = email;
		 int count=1;
		 int length = upload_users.length;
		 
		 for(int i=0;i<length;i++){
			 if(index!=i){
				 newUsers[count] = upload_users[i];
				 count++;
			 }
		 }
		 upload_users = newUsers;
		 saveSetting(ctx);
	}

}
