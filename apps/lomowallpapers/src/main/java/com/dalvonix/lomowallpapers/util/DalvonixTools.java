/*
 * Caches downloaded images as files in app-private storage. The file names come from
 * StringUtil.url2Path, with a "cate_" prefix for category images, which get rounded corners before
 * saving. cacheImage reads the file first, falls back to HttpUtils.downloadBitmap, and writes the
 * result back as PNG. The rest is helpers: a touch-to-quadrant mapper, a decoder that picks a
 * sample size from file length, a tab-joined email list held in the static upload_users and
 * persisted to SharedPreferences, toasts, and JPEG export to external storage. loadSetting must
 * run before updateSetting or removeUser, since both read upload_users.
 */
package com.dalvonix.lomowallpapers.util;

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

import com.dalvonix.lomowallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools {
	
	public static Bitmap readCategoryImage(Context context, String path){
		return readImage(context, path, true);
	}
	
	public static Bitmap readImage(Context context, String path){
		return readImage(context, path, false);
	}
	
	/**
	 * Any failure, such as a missing file, is swallowed, so null means "not cached or unreadable",
	 * which cacheImage uses as its cue to download.
	 */
	private static Bitmap readImage(Context context, String path, boolean isCategory) {
		String filename = StringUtil.url2Path(path);
		
		Bitmap bitmap = null;
		FileInputStream in = null;
		
		// The prefix must equal the one cacheImage writes, or a cached category image would never
		// be found.
		if(isCategory){
			filename = "cate_"+filename;
		}
		
		AWLog.i("read bitmap path :"+filename);
		try{
			in = context.openFileInput(filename);
			BufferedInputStream buf = new BufferedInputStream(in);
			bitmap = BitmapFactory.decodeStream(buf);
		} catch (Exception e){
		} finally {
			if(in != null){
				try{
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap cacheCategoryImage(Context context, String imagePath){
		return cacheImage(context, imagePath, true, true);
	}
	
	public static Bitmap cacheImage(Context context, String imagePath){
		return cacheImage(context, imagePath, false, false);
	}
	
	/**
	 * A cache hit returns the stored bitmap as is; rounding happens before writing, so hits are
	 * already rounded. If the download succeeds but the write fails, the method returns null.
	 */
	private static Bitmap cacheImage(Context context, String imagePath, boolean isround, boolean isCategory){
		Bitmap bitmap = readImage(context, imagePath , isCategory);
		if(bitmap == null){
			bitmap = HttpUtils.downloadBitmap(imagePath);
			if(bitmap != null){
				if(isround){
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String fileName = StringUtil.url2Path(imagePath);
				if(isCategory){
					fileName = "cate_"+fileName;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG keeps the transparent corners made by getRoundedCornerBitmap; the bytes are
				// fully encoded in memory before the file is opened.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				
				FileOutputStream outStream = null;
				try {
					outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					outStream.write(baos.toByteArray());
				} catch(Exception e){
					bitmap = null;
				} finally {
					if(outStream != null){
						try {
							outStream.close();
						} catch(IOException e){
							e.printStackTrace();
						}
					}
				}
			}
		}
		return bitmap;
	}
	
	
	/**
	 * Paints an opaque rounded rectangle of radius 4 px onto a transparent ARGB_8888 canvas, then
	 * draws the source with SRC_IN, so source pixels survive only inside that shape and the
	 * corners stay transparent. The grey colour only serves as the mask's alpha.
	 */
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
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
        canvas.drawBitmap(bitmap, rect, rect, paint); 

        return output; 
  }
	
	// Maps a touch point to one of four quadrants (0..3), or -1 for the top strip.
	public static int get4Position(float x, float y){

		// For example, (300, 50) gives -1 whatever x is, (100, 150) gives 0 and (200, 250) gives
		// 3; x = 160 falls in the right column and y = 200 in the bottom row.
		if(y <70){
			return -1;
		}
		
		if(x<160){
			if(y<200){
				return 0;
			}else{
				return 2;
			}
		}else{
			if(y<200){
				return 1;
			}else{
				return 3;
			}
		}
	}
	
	// Decodes the file with a sample size chosen from its size on disk.
	public static Bitmap fitSizeImg(String savePath) {   
        File fil; 
        Bitmap resizeBmp;
        if (savePath == null || savePath.length() < 1) { 
        	return null; 
        } 
        fil = new File(savePath); 
        BitmapFactory.Options opts = new BitmapFactory.Options(); 
        // Thresholds are file lengths in bytes: 40960 bytes gives 2 and 512000 bytes (under
        // 819200) gives 6. A missing file has length 0, so it gets 1 and decodeFile returns null.
        if(fil.length()< 20480){ 
        	opts.inSampleSize = 1;   
        }else if(fil.length()< 50*1024){ 
        	opts.inSampleSize = 2;   
        } else if(fil.length()< 100*3*1024){
        	opts.inSampleSize = 4;   
        }else if(fil.length()< 200*4*1024){
        	opts.inSampleSize = 6;  
        }else if(fil.length()< 256*4*1024){
        	opts.inSampleSize = 8;  
        }else{
        	opts.inSampleSize = 10;
        } 
        resizeBmp = BitmapFactory.decodeFile(fil.getPath(), opts); 
        return resizeBmp; 
	}   
	
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	/**
	 * Static and shared; null until loadSetting runs. Each entry is one address.
	 */
	public static String[] upload_users;
	
	public static void loadSetting(Context ctx) {
		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(
				PREFS_USER_RECORD, Context.MODE_PRIVATE);
		
		String user_record = settings.getString("email", "");
		// An empty stored value splits into a one-element array holding "", so after loading the
		// list is never empty.
		upload_users =  user_record.split("\t");
	}
	
	/**
	 * index must be a valid position: the copy loop writes length minus one entries, and any other
	 * index overflows the shorter array.
	 */
	public void removeUser(Context ctx, int index) {
		String[] update_array = new String[upload_users.length - 1];
		int num_index = 0;
		for (int i = 0, isize = upload_users.length; i < isize; i++) {
			if(index != i) {
				update_array[num_index] = upload_users[i];
				num_index++;
			}
		}
		
		upload_users = update_array;
		saveSetting(ctx);
	}
	
	/**
	 * An empty address always gives -1, even when "" is in the list; otherwise it returns the
	 * first matching position.
	 */
	private static int getUserIndex(String home_email){
		if (!home_email.equals("")) {
			for (int i = 0; i < upload_users.length; i++) {
				if (home_email.equals(upload_users[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	// Moves the given address to the front of the stored list, adding it if absent.
	public static void updateSetting(Context ctx, String home_email) {
		// The result has one slot more than the list, or the same count when the address is
		// already present. For example, [a,b,c] with b gives [b,a,c], and with d gives [d,a,b,c].
		int size = upload_users.length+1;
		
		int index = -1;
		if (size > 0) {
			index = getUserIndex(home_email);
			if (index >= 0) {
				size--;
			}
		}

		String[] update_array = new String[size];
		update_array[0] = home_email;
		int num_index = 1;
		for (int i = 0, isize = upload_users.length; i < isize; i++) {
			if(index != i) {
				update_array[num_index] = upload_users[i];
				num_index++;
			}
		}

		upload_users = update_array;

		saveSetting(ctx);

	}

	/**
	 * Entries are joined with tabs so that loadSetting's split restores them; an address
	 * containing a tab would come back as two entries.
	 */
	private static void saveSetting(Context ctx) {
		SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(
				PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0, isize = upload_users.length; i < isize; i++) {
			if(i>0){
				stringBuilder.append("\t");
			}
			stringBuilder.append(upload_users[i]);
		}
		editor.putString("email", stringBuilder.toString());

		// commit writes synchronously, so the next loadSetting sees the new list.
		editor.commit();
	}
	
	public String default_upload_user;

	public static void tolMessage(Context ctx, String txt){
		Toast.makeText(ctx, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * txt is a string resource id resolved through getString before showing the toast.
	 */
	public static void tolMessage(Context ctx, int txt){
		Toast.makeText(ctx, ctx.getString(txt), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Starts at 0, so the first name made in a process ends in _1.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	// APPNAME, the wall-clock time in milliseconds and a per-process counter, so names never repeat.
	public static String randName() {
		StringBuffer fileName = new StringBuffer();
		fileName.append(DalvonixApp.APPNAME);
		fileName.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet())
				.append(".jpg");
		return fileName.toString();
	}
	
	 /**
	  * Saves into a folder named APPNAME at the root of external storage and returns the file's
	  * absolute path, or null on any IOException. If mkdirs fails, the FileOutputStream
	  * constructor throws, which also gives null.
	  */
	 public static String writeBitmap2SDCard(Bitmap bitmap) {   
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		
		imgDirect.mkdirs();

		File outPutFile = new File(imgDirect, randName());
		
		String path;
        try{
        	FileOutputStream fos = new FileOutputStream(outPutFile);
        	// The inner finally closes the stream even when compress throws; an error while
        	// closing is caught by the outer handler, so the path is reported as null.
        	try{
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        	}finally{
        		fos.close();
        	}
        	path = outPutFile.getAbsolutePath();
        }catch(IOException e){
        	AWLog.e("save picture err:"+e.getMessage());
        	path = null;
        }
        return path;
    }   
}
