/*
 * Static helpers for wallpaper images, touch positions, toasts and a remembered list of upload
 * users. Images are cached in the app's private files under a name from StringUtil.url2Path, with
 * "cate_" in front for category images. cacheImage reads that file first, downloads through
 * HttpUtils only on a miss, and then writes the result back under the same name. The user list
 * lives in the static upload_users array and is stored in SharedPreferences as one tab-joined
 * string. loadSetting must run before updateSetting or removeUser, because both read the array
 * before rewriting the preference.
 */
package com.dalvonix.taylorswiftwallpapers.util;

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

import com.dalvonix.taylorswiftwallpapers.DalvonixApp;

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
	public String default_upload_user ;
	/**
	 * Shared by all callers and instances, and null until loadSetting runs. Index 0 holds the user
	 * most recently passed to updateSetting.
	 */
	public static String[] upload_users; 

	/**
	 * Image write to SDCard
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
	    // Saves the bitmap as a full-quality JPEG in an APPNAME folder at the external storage
	    // root, under a fresh randName file. Returns the absolute path, or null when opening,
	    // writing or closing the stream throws IOException.
	    String path = null;
	    File sdcardpath=Environment.getExternalStorageDirectory();
	    File imgDirect=new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
	    
	    AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
	    
	    imgDirect.mkdirs();

	    File outPutFile=new File(imgDirect,randName());
	    try {
	        FileOutputStream fos = new FileOutputStream(outPutFile);
	        try {
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        } finally {
	            fos.close();
	        }
	        path = outPutFile.getAbsolutePath();
	    }
	    catch (IOException e) {
	    	AWLog.e("save picture err:"+e.getMessage());
	    }
	    return  path;
	  }
	
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * The name is APPNAME, the wall-clock time in milliseconds, "_" and a per-process counter, so
	 * two calls never give the same name.
	 */
	public static String randName(){
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static Bitmap readCategoryImage(Context context,String url){
		return readImage( context, url,true);
	}
	
	public static Bitmap readImage(Context context,String url){
		return readImage( context, url,false);
	}
	
	
	/**
	 * Looks only in the app's private files and never goes to the network. Any exception,
	 * including a missing file, yields null, and the stream is closed in every case.
	 */
	private static Bitmap readImage(Context context,String url,boolean _isCategory){
		Bitmap bitmap = null;
    	FileInputStream fis=null;
    	String filename = StringUtil.url2Path(url);
    	if(_isCategory){
    		filename = "cate_"+filename;
    	}
    	AWLog.i("read bitmap path :"+filename);
        try
        {
        	fis = context.openFileInput(filename);
        	
            //attention to this,if use decodeStream,i should use the BufferedInputStream to wrap
        	BufferedInputStream buf = new BufferedInputStream(fis); 
            bitmap = BitmapFactory.decodeStream(buf);
        }
        catch(Exception e)
        {
        	bitmap = null;
        }
        finally{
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
		return 	cacheImage(context, url,true,true);	
	}
	
	public static Bitmap cacheImage(Context context,String url){
		return 	cacheImage(context, url,false,false);
		
	}
	
	/**
	 * On a cache miss, the downloaded bitmap is rounded when isround is set, encoded as PNG in
	 * memory and written under the name readImage looks for. If that write throws, null is
	 * returned, so the next call downloads again. A failed download also returns null.
	 */
	private static Bitmap cacheImage(Context context,String url,boolean isround,boolean _isCategory){
		Bitmap bitmap = readImage(context,url,_isCategory);
		if(bitmap == null){
			bitmap = HttpUtils.downloadBitmap(url);			
			if(bitmap != null){
				if(isround){
					bitmap = getRoundedCornerBitmap(bitmap);
				}
			    FileOutputStream fos = null;		
			    String  s = StringUtil.url2Path(url);
			    if(_isCategory){
			    	s = "cate_"+s;
			    }
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
				try {
					fos = context.openFileOutput(s,Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
					
					
				}catch (Exception e) {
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
		return 	bitmap;
	}
	
	/**
	 * Paints an opaque rounded rectangle with a 4-pixel corner radius, then draws the source with
	 * SRC_IN. That mode keeps source pixels only where the rectangle was painted, so the result is
	 * a same-size ARGB_8888 bitmap with transparent corners.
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
	
	/**
	 * Maps a point to a 2x2 grid split at x 160 and y 200, numbered 0 and 1 on the top row and 2
	 * and 3 below it. Any y under 70 gives -1. For example, (200, 150) gives 1 and (100, 250)
	 * gives 2.
	 */
	public static int get4Position(float x,float y) {
		
		if (y < 70) {
			return -1;

		} else if (x < 160) {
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
	
	public static void tolMessage(Context c,String message){
		Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
	}
	public static void tolMessage(Context c,int code){
		Toast.makeText(c, c.getString(code), Toast.LENGTH_SHORT).show();
	}
	/**
	 *  display image size of (width * height)
	 *  */
	public static Bitmap fitSizeImg(String mCurrentPhotoPath){
		Bitmap resizeBmp = null;
		if(mCurrentPhotoPath != null && mCurrentPhotoPath.length() >= 1){
			File imgFile = new File(mCurrentPhotoPath);
			BitmapFactory.Options option=new BitmapFactory.Options();
			
			// The sample size grows with the file's size on disk. For example, a 100,000-byte file
			// falls in the 50-300k band and is decoded with inSampleSize 4. A missing file has
			// length 0, so it gets size 1, and decodeFile returns null.
			if(imgFile.length()<20480){    //0-20k
				option.inSampleSize=1;
	            }else if(imgFile.length()<51200){   //20-50k
	            option.inSampleSize=2;
	            }else if(imgFile.length()<307200){  //50-300k
	            option.inSampleSize=4;
	            }else if(imgFile.length()<819200){   //300-800k
	            option.inSampleSize=6;
	            }else if(imgFile.length()<1048576){   //800-1024k
	            option.inSampleSize=8;
	            }else{
	            option.inSampleSize=10;       //1024k-
	            }
	        resizeBmp = BitmapFactory.decodeFile(imgFile.getPath(),option);
			
		}
		
        return resizeBmp;
	}
	/**
	 * load user setting
	 * */
	public static void  loadSetting(Context ctx){
		SharedPreferences userSettings =ctx.getApplicationContext().getSharedPreferences( 
				PREFS_USER_RECORD, Context.MODE_PRIVATE); 
		// An empty stored value splits into a one-element array that holds an empty string, so a
		// first load starts with one blank entry.
		String emails =  userSettings.getString("email", "");
		upload_users = emails.split("\t");
	}
	/*
	 * save user setting
	 * */
	private static void saveSetting(Context ctx){
		SharedPreferences userSettings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = userSettings.edit();
		
		StringBuilder s1 = new StringBuilder();
		// Entries are joined with tabs so loadSetting can split them back. Because split drops
		// trailing empty strings, a blank last entry is gone after a reload.
		for(int i=0,len=upload_users.length;i<len;i++){
			if(i > 0){
				s1.append("\t");
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
		
	}
	
	/**
	 * remove user in list
	 */
	public void removeUser(Context ctx,int index){
		// The copy is one entry shorter and skips position index, so index must name an existing
		// entry.
		String[] u1 = new String[upload_users.length-1];
		int l = 0;
		for(int i=0,len=upload_users.length;i<len;i++){
			if(index != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		saveSetting(ctx);	
	}

	private static int getUserIndex(String s){
		// An empty string never counts as present, so updateSetting adds it as a new entry every
		// time.
		if (!s.equals("")) {
			for (int i = 0; i < upload_users.length; i++) {
				if (s.equals(upload_users[i]))
					return i;
			}
			
		}
		return -1;
	}

	/**
	 * Puts the given user first in the list, removing any earlier entry of it.
	 */
	public static void updateSetting(Context ctx, String s) {
		int use_index = -1;
		// The array starts one longer to hold the new head entry and shrinks back when s is
		// already listed. Example: with [a, b], s = b gives index 1, length 2 and [b, a], while s
		// = c gives [c, a, b].
		int len = upload_users.length + 1;
		if (len > 0) {
			use_index = getUserIndex(s);
			if (use_index >= 0)
				len = len - 1;
		}
		
		String[] u1 = new String[len];
		u1[0] = s;
		int l = 1;
		for(int i=0,ll=upload_users.length;i<ll;i++){
			if(use_index != i){
				u1[l] = upload_users[i];
				l++;
			}
		}
		upload_users = u1;
		
		
		saveSetting(ctx);
	}
	
}
