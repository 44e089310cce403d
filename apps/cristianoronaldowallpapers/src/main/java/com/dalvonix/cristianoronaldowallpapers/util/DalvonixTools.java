/*
 * Image and settings helpers shared across the app. writeBitmap2SDCard saves bitmaps as JPEGs in
 * an app-named folder on external storage. Downloaded images are cached as PNGs in app-private
 * files named by StringUtil.url2Path, with a "cate_" prefix for category images. cacheImage reads
 * that cache through readImage before downloading through HttpUtils, so both must derive the same
 * file name. The static upload_users array holds user emails that SharedPreferences stores as one
 * tab-joined string: loadSetting fills it, and updateSetting and removeUser change it and write it
 * back through saveSetting.
 */
package com.dalvonix.cristianoronaldowallpapers.util;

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

import com.dalvonix.cristianoronaldowallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DalvonixTools {
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	public String default_upload_user;
	/**
	 * Shared by all callers and null until loadSetting runs; updateSetting, removeUser and
	 * getUserIndex read its length, so loadSetting must be called first.
	 */
	public static String[] upload_users;
	/**===========================save bitmap==========================================*/
    public static String writeBitmap2SDCard(Bitmap bitmap){
    	/**save path*/
    	String outputPath = null;
    	/**get SD path*/
    	File sdcardpath = Environment.getExternalStorageDirectory();
    	/**new save file dir*/
    	File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
    	AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
    	/**mkdir*/
    	imgDirect.mkdirs();
    	/**create save file*/
        File outPutFile =new File(imgDirect, randName());
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(outPutFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} finally {
				fos.close();
			}
			// The path is set only after the stream closes without error; on any IOException the
			// method returns null.
			outputPath = outPutFile.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("save picture err:"+e.getMessage());
		}
	
		return outputPath;
    }
    /**generate image name*/
    public static String randName(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(DalvonixApp.APPNAME);
    	// The name is APPNAME plus a random UUID plus ".jpg", so each call gives a distinct name.
    	sb.append(UUID.randomUUID().toString()).append(".jpg");
    	return sb.toString();
    }
    /**===========================save bitmap end======================================*/
    
    
    public static Bitmap readCategoryImage(Context ctx,String imgURL){
    	return readImage(ctx,imgURL,true);
    }
    public static Bitmap readImage(Context ctx,String imgURL){
    	return readImage(ctx,imgURL,false);
    }
    private static Bitmap readImage(Context ctx,String imgURL,boolean isCategory){
    	String filename = StringUtil.url2Path(imgURL);
    	if(isCategory){
    		// Category images get a separate cache file, so the same URL can be cached both
    		// rounded and unrounded.
    		filename = "cate_"+filename;
    	}
    	AWLog.i("read bitmap path :"+filename);
    	FileInputStream fis =null;
    	Bitmap bitmap = null;
    	try{
    		fis = ctx.openFileInput(filename);
    		BufferedInputStream buf= new BufferedInputStream(fis);
        	bitmap=BitmapFactory.decodeStream(buf);  	
    	}catch(Exception e){
    		// A missing cache file throws FileNotFoundException here, so null means not cached or
    		// not decodable, and cacheImage then downloads.
    		bitmap=null;
    	}finally{
    		if(fis!=null){
    			try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	return bitmap;
    }
    
    
    public static Bitmap cacheCategoryImage(Context ctx,String imgURL){
    	return cacheImage(ctx,imgURL,true,true);
    } 
    public static Bitmap cacheImage(Context ctx,String imgURL){
    	return cacheImage(ctx,imgURL,false,false);
    } 
    private static Bitmap cacheImage(Context ctx,String imgURL,boolean isround,boolean isCategory){
    	Bitmap bitmap = readImage(ctx,imgURL,isCategory);
    	
    	if(bitmap==null){
    		bitmap = HttpUtils.downloadBitmap(imgURL);
    		if(bitmap != null){
    			if(isround){
    				// Rounding happens before saving, so the cached PNG is already rounded and
    				// later reads skip this step.
    				bitmap=getRoundedCornerBitmap(bitmap);
    			}
    			String fileName = StringUtil.url2Path(imgURL);
    			if(isCategory){
    				fileName = "cate_"+fileName;
    			}
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			// PNG is lossless and keeps the transparent corners made by rounding; the quality
    			// argument has no effect for PNG.
    			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    			FileOutputStream fos = null;
    			try{
    				fos= ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
    				fos.write(baos.toByteArray());
    			}catch (FileNotFoundException e){
    				// If the cache write fails, the downloaded bitmap is discarded and null is
    				// returned.
    				bitmap =null;
    			}catch (Exception e){
    				bitmap =null;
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
    	return bitmap;
    	    	
    }
    
    private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
     
        // Only the opaque alpha matters here, because SRC_IN below keeps the photo's pixels only
        // where this shape was drawn.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Each corner is cut with a 4 pixel radius; the ARGB_8888 output keeps the cut corners
        // transparent.
        final float roundPx = 4;
     
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
     
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
     
        return output;
    }
    
    
    public static int get4Position(float x,float y){
    	/**top*/
    	if(y<70){
    		return -1;
    	}
    	/**left*/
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
    
    public static void tolMessage(Context ctx,String message){
    	Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }  
    
    public static void tolMessage(Context ctx,int stringResID){
    	String message = ctx.getString(stringResID);
    	Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Decodes the image with a sample size chosen from its file size.
     */
	public static Bitmap fitSizeImg(String imgPath) {
		Bitmap resizeBmp=null;
		if(imgPath!=null&&imgPath.length()>=1){
		File file=new File(imgPath);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		//20K
		if (file.length() < 20480) 
		{
			opts.inSampleSize = 1;
		}//50K
		else if (file.length() < 51200)
		{
			opts.inSampleSize = 2;
		}// 300K
		else if (file.length() < 307200)
		{
			opts.inSampleSize = 4;
		}// 800k
		else if(file.length() < 819200)
		{
			opts.inSampleSize = 6;
		}//1024k
		else if (file.length() < 1048576)
		{
			opts.inSampleSize = 8;
		}
		else
		{
			opts.inSampleSize = 10;
		}
		resizeBmp = BitmapFactory.decodeFile(file.getPath(),opts);
		}
		return resizeBmp;
	}
	
	public static void loadSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		String email = userRecord.getString("email", "");
		// An empty preference splits into one empty string, so after this call upload_users is
		// never null but may be [""].
		upload_users = email.split("\t");
	}
	
	private static void saveSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit(); 
		StringBuilder s1 = new StringBuilder();
		// The values are joined with tabs to match the split in loadSetting, and commit writes the
		// result synchronously.
		for(int i=0,size=upload_users.length;i<size;i++){
			if(i>0){
				s1.append("\t");
			}
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();; 	
	}
	
	public void removeUser(Context ctx, int index) {
		// index must be in 0..length-1; otherwise every element is copied into an array one
		// shorter and the loop overruns it.
		String[] u1 = new String[upload_users.length - 1];
		int pos = 0;
		for (int i = 0, s = upload_users.length; i < s; i++) {
			if (index != i) {
				u1[pos] = upload_users[i];
				pos++;
			}
		}

		upload_users = u1;
		saveSetting(ctx);
	}
    
	private static int getUserIndex(String s){
		// Empty input returns -1, so updateSetting always adds an empty string as a new entry.
		if(s.equals("")){
			return -1;
		}
		for(int i=0;i<upload_users.length;i++){
			if(s.equals(upload_users[i])){
				return i;
			}
		}
		return -1;
	}
	
	public static void updateSetting(Context ctx,String s) {
		// Moves s to the front as the newest entry. If s already exists, the length stays the same
		// and its old slot is skipped, e.g. [a,b,c] with b gives [b,a,c], and with d gives
		// [d,a,b,c].
		int dim =upload_users.length+1;
		int index =-1; 
		if(dim>0){
			index =getUserIndex(s);
			if(index>=0){
				dim-=1;
			}
		}
		String[] u1 = new String[dim];
		u1[0]= s;
		int pos=1;
		for(int i=0,size=upload_users.length;i<size;i++){
			if(index!=i){
				u1[pos]=upload_users[i];
				pos++;
			}
		}
		upload_users = u1;
		// After loadSetting on an empty preference, updateSetting("x") gives [x, ""] and saves
		// "x\t", which splits back to [x] because split drops trailing empty strings.
		saveSetting(ctx);
	}
}
