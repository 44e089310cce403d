/*
 * Holds static helpers for images, short toasts and a saved list of upload e-mail addresses.
 * writeBitmap2SDCard saves a JPEG under an app-named folder on external storage. cacheImage and
 * readImage keep downloaded images in app-private files whose names come from the URL, with a
 * "cate_" prefix for category images. The cache is read first and HttpUtils is used only on a
 * miss. upload_users is static state shared by every caller: loadSetting fills it from
 * preferences, and updateSetting and removeUser rebuild it and write it back as one tab-joined
 * string under the key "email".
 */
package com.dalvonix.funnypics.util;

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

import com.dalvonix.funnypics.DalvonixApp;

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
	 * This is the name of the preferences file that stores the joined e-mail list.
	 */
	public static final String PREFS_USER_RECORD = "DalvonixUser";


	/**
	 * 把picture写入到memery card.
	 * 
	 * @param bitmap
	 * @return the absoluteFile path .
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {

	    File sdcardpath = Environment.getExternalStorageDirectory();
	    File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
	    
	    AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());

		
	    // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
	    // constructor throws FileNotFoundException and null is returned.
	    imgDirect.mkdirs();
		File outPutFile = new File(imgDirect, randName());
		FileOutputStream fos;
		String absoFile = null;
		try {
			fos = new FileOutputStream(outPutFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			// The path is set only after the write and close succeed, so a null return means the
			// file was not saved.
			absoFile = outPutFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:"+e.getMessage());
		} catch (IOException e) {
			AWLog.e("save picture err:"+e.getMessage());
		}
		
		return absoFile;
	}

	/**
	 * The counter keeps two names made within the same millisecond in one process different.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();

	/**
	 * Builds APPNAME followed by the wall-clock time in milliseconds, a per-process counter and
	 * ".jpg". For example, APPNAME + "1300000000000_1.jpg".
	 */
	public static String randName() {
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	
	public static Bitmap readCategoryImage(Context ctx, String url){
	  // The flag makes the lookup use the "cate_"-prefixed file name.
	  return readImage(ctx, url, true); 
	}
	
	public static Bitmap readImage(Context ctx, String url){
	  return readImage(ctx, url, false); 
	}

	
    /**
     * Reads the cached file for this URL from app-private storage. Any exception, such as a
     * missing file, gives null, and cacheImage treats that as the cue to download.
     */
    private static Bitmap readImage(Context ctx, String url, boolean isCategory){
        
        Bitmap resultBitmap = null;
        
        String filename = StringUtil.url2Path(url);

        if(isCategory){
          // The prefix keeps the category copy of a URL apart from its plain copy.
          filename = "cate_"+filename;
        }

        AWLog.i("read bitmap path :"+filename);

        FileInputStream fis = null;

        try {
            
            
            fis = ctx.openFileInput (filename);
            
            BufferedInputStream buf = new BufferedInputStream(fis);
            
            resultBitmap = BitmapFactory.decodeStream(buf);
            
            
        } catch (Exception e) {
          
            resultBitmap = null;
            
        } finally {
            
            if(fis != null){
                try {
                  fis.close();
                } catch (IOException e) {
                  e.printStackTrace();
                } 
            }
          
        }

        return resultBitmap;
    }
    
    /** 缓存图片
	 * cache bitmap
	 */
	
	  public static Bitmap cacheCategoryImage(Context ctx, String url){
          // Category images are also rounded before they are stored, while cacheImage stores them
          // unchanged.
          return cacheImage(ctx, url, true, true);
  
      }
	  
	   public static Bitmap cacheImage(Context ctx, String url){
	        return cacheImage(ctx, url, false, false);
	    }
	
	/**
	 * Returns the cached copy if there is one. Otherwise it downloads the image, rounds the
	 * corners when isround is set, and stores it. Returns null if the download or the write fails,
	 * even when a bitmap was downloaded.
	 */
	private static Bitmap cacheImage(Context ctx, String url, boolean isround, boolean isCategory){
	    
	    
		Bitmap resultBitmap = readImage(ctx, url, isCategory);
		
		if(resultBitmap == null){
		  
		    Bitmap downloadBitmap = HttpUtils.downloadBitmap(url);
		    
		    if(downloadBitmap != null){
                if(isround){
                     downloadBitmap =  getRoundedCornerBitmap(downloadBitmap);
                }
                
              String filename = StringUtil.url2Path(url);

              if(isCategory){
                filename = "cate_"+filename;
              }
                
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              
              //Bitmap转换成二进制流
              downloadBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
              
              FileOutputStream fos = null;
              
              try {
                  // MODE_PRIVATE replaces any existing file with the same name.
                  fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                  fos.write(baos.toByteArray());
                  resultBitmap = downloadBitmap;
              } catch (Exception e) {
                  resultBitmap = null;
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

		return resultBitmap;
	}
	
	 /**
	  * Paints an opaque rounded rectangle with a 4-pixel radius on a transparent ARGB_8888 canvas
	  * of the source size. The source is then drawn with SRC_IN, so it shows only inside that
	  * shape and the corners stay transparent.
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
	        // Clearing to fully transparent ensures that pixels outside the rounded shape have
	        // zero alpha.
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(color);
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(bitmap, rect, rect, paint);
	      
	        return output;
	    }
	/**
     * 返回4个区域之一，如果都不是，返回-1.
     * @param x
     * @param y
     * @return
     */
    public static int get4Position(float x, float y) {
     
        // The band with y below 70 gives -1. Below it the area splits at x 160 and y 200, so (100,
        // 100) gives 0, (200, 100) gives 1, (100, 250) gives 2 and (200, 250) gives 3.
        int index = 0;
        
        if (y < 70 ) {
          index= -1;
        
        } else if (x < 160) {
          
            if (y < 200) {
              index = 0;
            } else {
              index = 2;
            }
            
        } else {
          
            if (y < 200) {
              index = 1;
            } else {
              index = 3;
            }
        }

        return index;
    
    }
    public static void tolMessage(Context ctx,String str)
	{
		Toast.makeText(ctx, str , Toast.LENGTH_SHORT).show();
	}
	public static void tolMessage(Context ctx,int textid)
	{
		Toast.makeText(ctx, ctx.getString(textid) , Toast.LENGTH_SHORT).show();
	}
	
	public static Bitmap fitSizeImg(String imgPath) {
		Bitmap resizeBmp;

		if (imgPath == null || imgPath.length() < 1 )
			resizeBmp = null;
		else {
			File file = new File(imgPath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			
			// The sample size grows with the file size. A file of 102400 bytes falls in the 51200
			// to 307200 band and gets 4, which asks the decoder for about a quarter of the width
			// and height. A missing file has length 0, gets 1, and the decode returns null.
			if (file.length() < 20480) {//0-20k
				opts.inSampleSize = 1;
			} else if (file.length() < 51200) {// 20-50k
				opts.inSampleSize = 2;
			} else if (file.length() < 307200) {// 50-300k 
				opts.inSampleSize = 4;
			} else if (file.length() < 819200) {// 300-800k
				opts.inSampleSize = 6;
			} else if (file.length() < 1048576) {// 800k-1M
				opts.inSampleSize = 8;
			} else {// 1M以上
				opts.inSampleSize = 10;
			}

			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		
		return resizeBmp;
	}
	/**
	 * This list is shared by all callers and stays null until loadSetting runs. updateSetting and
	 * removeUser read its length, so they need loadSetting first.
	 */
	public static String[] upload_users;
	public String default_upload_user;
	public static void loadSetting(Context ctx) {
		SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences (PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// An empty stored value still splits into one empty string, so the list then has length 1,
		// not 0.
		String users = pref.getString("email", "");
		
		upload_users = users.split("\t");
	}
	
	static private void saveSetting( Context ctx) {
		
		SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences (PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		StringBuilder users = new StringBuilder();
		int i = 0;
		for (String name: upload_users ) {
			// A tab goes only between names, so {"a", "b"} is saved as "a\tb", which loadSetting
			// splits back into two entries.
			if (i++ > 0) users.append("\t");
			users.append(name);
		}
		edit.putString("email", users.toString());
		edit.commit();
	}
	
	public void removeUser(Context ctx, int index) {
	  
	    // The index must lie between 0 and length minus 1. Otherwise every element is copied into
	    // an array one slot too short and the copy overflows.
	    String[] my_user = new String[upload_users.length-1];
	    int i = 0, j = 0;
	    for ( String a :upload_users) {
		    
	    	if (index != i++) {
		        my_user[j++] = a;
		    }
	    }
	    
	    upload_users = my_user;
	    saveSetting(ctx);
	}
	/**
	 * Returns the position of the first equal entry, or -1. An empty e-mail always gives -1.
	 */
	static private int getUserIndex(String email) {
	    if (!email.equals("")) {
	        int j = 0;
	        for ( String a :upload_users) {
		        if (email.equals(a)) return j;
		        j++;
		    }

	    }
	    
	    return -1;
	}
	
	
	static public void updateSetting(Context ctx, String email) {
	    // Moves email to the front and drops its earlier copy. With {"a", "b"} and "b", j is 1 and
	    // size falls to 2, giving {"b", "a"}. With "c", j stays -1 and the result is {"c", "a",
	    // "b"}.
	    int i=0, j=0, size = upload_users.length+1;
	    
	    if (size > 0) {
	    	j = getUserIndex(email);//remove multi-user
	    	if (j >= 0) size--;
	    }
	    
	    String[] my_user = new String[size];
	    my_user[i++] = email;
	    
	    int ii = 0;
	    for ( String a :upload_users) {
	    	// When j is -1 no position matches, so every old entry is copied after the new one.
	    	if (j != ii++) {
	    		my_user[i++] = a;
	    	}
	    }
	    upload_users = my_user;
	    saveSetting(ctx);
	}
}
