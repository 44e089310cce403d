/*
 * Groups static helpers for image files and for a saved list of upload email addresses. Images are
 * cached in app-private storage: cacheImage reads the file through readImage, and on a miss
 * downloads it, rounds its corners when asked, and writes it back as PNG. The file name comes from
 * StringUtil.url2Path, with a "cate_" prefix for category images. writeBitmap2SDCard saves a JPEG
 * to an app folder on external storage, and fitSizeImg decodes a file at a sample size picked from
 * its byte length. The email list lives in the static upload_users array; loadSetting fills it
 * from shared preferences, updateSetting and removeUser change it and write it back through
 * saveSetting, so loadSetting must run first.
 */
package com.dalvonix.lovequoteswallpapers.util;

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

import com.dalvonix.lovequoteswallpapers.DalvonixApp;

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
	 * Name of the shared-preferences file; its "email" key holds the tab-joined address list.
	 */
	public final static String PREFS_USER_RECORD = "DalvonixUser";
	public String default_upload_user;
	/**
	 * Shared by every caller in the process, with the most recently used address first once
	 * updateSetting has run.
	 */
	public static String[] upload_users;
	
    
   /**
    * save bitmap to sd card with randName config
    * @param bitmap
    * @return null or path of bitmap
    */
    public static String writeBitmap2SDCard(Bitmap bitmap){
    	// Returns the file path only when the output stream opens and closes; the result of
    	// compress is not checked.
    	String path = null;
    	File outputDir = Environment.getExternalStorageDirectory();
    	File outputFile = new File(outputDir.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
    	AWLog.i("sdcrad path:"+outputFile.getAbsolutePath());
		// mkdirs creates the app folder on first use and does nothing when it already exists.
		outputFile.mkdirs();
		File dest = new File(outputFile,randName());
    	try{
    		FileOutputStream fos = new FileOutputStream(dest);
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    		fos.close();
    		path = dest.getAbsolutePath();
    	}catch(FileNotFoundException e){
    		AWLog.e("save picture err:"+e.getMessage());
    		path =null;
    	}catch(IOException e){
    		AWLog.e("save picture err:"+e.getMessage());
    		path =null;
    	}
    	return path;
    }
    private static final AtomicInteger nameCounter = new AtomicInteger();
    public static String randName(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(DalvonixApp.APPNAME);
    	// Wall-clock time in milliseconds and a per-process counter, so no two saves share a name.
    	sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
    	return sb.toString();
    }
    public static Bitmap readCategoryImage(Context context, String url){
    	return readImage(context,url,true);
    }
    public static Bitmap readImage(Context context, String url){
    	return readImage(context,url,false);
    }
    private static Bitmap readImage(Context context, String url,boolean isCategory){
       	Bitmap bitmap = null;
    	String filename ="";
    	String path = StringUtil.url2Path(url);
    	// The "cate_" prefix keeps a category image and a plain image of the same URL in separate
    	// files.
    	if(isCategory){
    		filename = "cate_"+path;
    	}else{
    		filename = path;
    	}
    	AWLog.i("read bitmap path :"+filename);
    	FileInputStream fis = null;
    	try{
    		fis = context.openFileInput(filename);
    		BufferedInputStream buf = new BufferedInputStream(fis);
    		bitmap = BitmapFactory.decodeStream(buf);
	    }catch (Exception e) {
			bitmap = null;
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
    public static Bitmap cacheCategoryImage(Context context, String url){
       	return cacheImage(context,url,true,true);
    }
    public static Bitmap cacheImage(Context context, String url){
       	return cacheImage(context,url,false,false);
    }
    /**
     * cache bitmap to path
     */
    private static Bitmap cacheImage(Context context, String url,boolean isround,boolean isCategory){
    	Bitmap bitmap = readImage(context,url,isCategory);
    	if(bitmap == null ){
    		bitmap = HttpUtils.downloadBitmap(url);
    		if(bitmap!=null){
    			// Only the category path passes isround as true, so only category images get
    			// rounded corners.
    			if(isround){
    				bitmap = getRoundedCornerBitmap(bitmap);
    			}
    			String filename = StringUtil.url2Path(url);
    			if(isCategory){
    				filename = "cate_"+filename;
    			}
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			// PNG keeps the transparent corners made by the rounding, which JPEG would lose.
    			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    			FileOutputStream fos = null;
    			try {
    				fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
    				fos.write(baos.toByteArray());
    			}catch (Exception e) {
    				// A failed write also returns null, even though the download succeeded.
    				bitmap = null;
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
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
 
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 4;
 
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The rounded rectangle, with a 4-pixel radius, is an opaque mask; its colour does not
        // show in the result.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
 
        // SRC_IN draws the source only where the mask is opaque, so the corners outside the
        // rounded rectangle stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
    
    /**
     * Splits the area below y 70 into four quadrants at x 160 and y 200. For example, (200, 250)
     * gives 3, (100, 150) gives 0, and any y under 70 gives -1.
     */
    public static int get4Position(float x,float y) {
    	int position = 0;
    	if(y<70)return -1;
		if(x<160){
			if(y<200){
				position = 0;
			}else{
				position = 2;
			}
		}else{
			if(y<200){
				position=1;
			}else{
				position=3;
			}
		}

	return position;
}


	/**
	 * Shows a short toast; the int overload looks the text up as a string resource first.
	 */
	public static void tolMessage(Context context,String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage(Context context,int resId) {
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
	}


	/**
	 * 按文件大小自动对图片进行缩小采样
	 * 
	 * @param path
	 *            文件的路径
	 * @return 采样后的图片
	 */
	public static Bitmap fitSizeImg(String path) {
		Bitmap resizeBmp = null;
		if (path == null || path.length() < 1)
			return null;
		File file = new File(path);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();

		// Larger files get a larger sample size. For example, a 100000-byte file falls in the
		// 50-300k band and gets inSampleSize 4, so each side is decoded at about a quarter.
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

* 加载用户偏好设置

*

* 输入数据数量:无

* 输出数据数量:无

*/

	public static void loadSetting(Context ctx){
	
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
	
		// With no stored value, splitting "" gives a one-element array holding the empty string,
		// not an empty array.
		String emails = userRecord.getString("email", "");
		upload_users=emails.split("\t");
	
	}
/**

* 保存用户偏好设置

*

* 输入数据数量:无

* 输出数据数量:无

*/
	private static void saveSetting(Context ctx){
	
	SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
	
	SharedPreferences.Editor editor = userRecord.edit();
	
	StringBuilder s1=new StringBuilder();
	// Joins with tabs, the same separator loadSetting splits on, so a save and a load give back
	// the same array.
	for(int i=0;i<upload_users.length;i++){
		if(i>0){
			s1.append("\t");
		}
		s1.append(upload_users[i]);
	}
	
	editor.putString("email", s1.toString());
	
	// commit writes the preferences before returning.
	editor.commit();
	}
	public void removeUser(Context ctx,int index){
		// index must be in 0..length-1. For example, ["a","b","c"] with index 0 becomes ["b","c"].
		int allen=upload_users.length-1;
		String[] u1=new String[allen];

		int l=0;
		for(int i=0,len=upload_users.length;i<len;i++){
			if(index!=i){
				u1[l]=upload_users[i];
				l++;
			}
		}
		upload_users=u1;
		
		saveSetting(ctx);
	}
/**

* 查找用户索引位置

* @param s

* @return 存在时返回索引，不存在返回-1

*/

private static int getUserIndex(String s){
	
	int i=-1;
	
	// An empty string returns -1 without scanning; a null s would throw on equals.
	if(!s.equals("")){
		
		for(int l=0;l<upload_users.length;l++){
			
			if(s.equals(upload_users[l])){
			
				i=l;
			
				break;
			}
		}
	}
	return i;
}

public static void updateSetting(Context ctx,String email){
	
// 如果用户列表存在则从中删除
	int index=-1;
	int allen=upload_users.length+1;
	
	if(allen>0){
		// Finding the address shrinks the new array by one so the old copy can be dropped. For
		// example, ["b","a","c"] with "a" becomes ["a","b","c"], while a new "d" becomes
		// ["d","b","a","c"].
		index=getUserIndex(email);
		if(index>=0){
			allen--;
		}
	}
	
	String[] u1=new String[allen];
	// The given address always goes to slot 0, and the rest keep their order behind it.
	u1[0]=email;
	
	int l=1;
	for(int i=0,len=upload_users.length;i<len;i++){
		if(index!=i){
			u1[l]=upload_users[i];
			l++;
		}
	}
	
	upload_users=u1;
	
	saveSetting(ctx);
	}
}
