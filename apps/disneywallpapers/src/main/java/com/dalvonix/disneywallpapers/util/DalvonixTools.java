/*
 * Gives static helpers for images and for a list of upload users. cacheImage first tries readImage
 * on an app-private file whose name comes from StringUtil.url2Path(url), with "cate_" put in front
 * for category images. On a miss it downloads the image through HttpUtils, can round the corners,
 * and writes a PNG back under the same name, so the next read finds it. writeBitmap2SDCard saves a
 * JPEG on external storage under a name from randName. upload_users is a static array filled by
 * loadSetting from a tab-separated preference string. updateSetting and removeUser rewrite it and
 * store it again through saveSetting, so loadSetting has to run before either of them.
 */
package com.dalvonix.disneywallpapers.util;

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

import com.dalvonix.disneywallpapers.DalvonixApp;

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
	 * Shared by every instance. It stays null until loadSetting runs.
	 */
	public static String[] upload_users;
	public String default_upload_user;
	
	public static  String writeBitmap2SDCard(Bitmap bitmap){
		File sdcardpath = Environment.getExternalStorageDirectory();
		// The folder is named after the app name, directly under external storage. mkdirs is
		// called on every save, and its result is not checked.
		File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
        File outPutFile = new File(imgDirect, randName());
        FileOutputStream fos;
        String resultPath = null;
        try {
			fos = new FileOutputStream(outPutFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			resultPath = outPutFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			AWLog.e("save picture err:"+e.getMessage());
		} catch (IOException e) {
			AWLog.e("save picture err:"+e.getMessage());
		}
        
		// Returns null when the output file cannot be opened or written, so callers must check the path
		// before using it.
		return resultPath;
	}
	
	/**
	 * Keeps names distinct when two files are named in the same millisecond.
	 */
	private static final AtomicInteger nameCounter = new AtomicInteger();
	
	public static String randName(){
		StringBuffer sb = new StringBuffer();
		sb.append(DalvonixApp.APPNAME);
		// The number is the wall-clock time in milliseconds and a per-process counter, for
		// example APPNAME + "1300000000000_1" + ".jpg".
		sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return sb.toString();
	}
	
	public static Bitmap readCategoryImage(Context context, String url){
		return readImage(context, url, true);
	}
	
	public static Bitmap readImage(Context context, String url){
		return readImage(context, url, false);
	}
	
	/**
	 * The url maps to a file name through StringUtil.url2Path, with "cate_" put in front for
	 * category images. Any exception, such as a missing file, leaves bitmap null, and decodeStream
	 * also yields null for data it cannot decode.
	 */
	private static Bitmap readImage(Context context, String url, boolean isCategory){
		String filename = StringUtil.url2Path(url);
		if(isCategory){
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :"+filename);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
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

	public static Bitmap cacheCategoryImage(Context context, String url){
		return cacheImage(context, url, true, true);
	}
	
	public static Bitmap cacheImage(Context context, String url){
		return cacheImage(context, url, false,false);
	}
	
	/**
	 * @param isround 是否要清角
	 * @param isCategory 是下载分类图片还是普通图片
	 */
	private static Bitmap cacheImage(Context context, String url, boolean isround, boolean isCategory){
		// A cache hit returns the stored bitmap as is. On a miss the bitmap is downloaded, rounded
		// if asked, and saved under the same name that readImage will look for later.
		Bitmap bitmap = readImage(context, url, isCategory);
		if(bitmap == null){
			bitmap = HttpUtils.downloadBitmap(url);
			if(bitmap!=null){
				if(isround){
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				
				String s = StringUtil.url2Path(url);
				if(isCategory){
					s = "cate_"+s;
				}
				ByteArrayOutputStream baos = new  ByteArrayOutputStream();
				// Saved as PNG whatever the source format, which keeps the transparent rounded
				// corners.
				bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);  
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(s, Context.MODE_PRIVATE);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					// A failed write returns null even though the download worked, so the caller
					// sees a failure.
					bitmap = null;
				} finally{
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
	
	/*
	 * 清角
	 */
	private static Bitmap getRoundedCornerBitmap( Bitmap bitmap ) {
		// The output is ARGB_8888 so it has an alpha channel. A rounded rectangle with a 4 pixel
		// radius is painted opaque, and SRC_IN then keeps the source pixels only where that shape
		// was drawn, which leaves the corners transparent.
		Bitmap output = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas( output );
	 
		Paint paint = new Paint();
		Rect rect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
		RectF rectF = new RectF( rect );
		float roundPx = 4;
	 
		paint.setAntiAlias( true );
		canvas.drawARGB( 0, 0, 0, 0 );
		paint.setColor( 0xFF424242 );
		canvas.drawRoundRect( rectF, roundPx, roundPx, paint );
	 
		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
		canvas.drawBitmap( bitmap, rect, rect, paint );
		
		return output;
	}


	//返回触摸的屏幕第几个单元
	public static int get4Position(float ex, float ey){
		// Any ey below 70 gives -1. Otherwise ex splits the area at 160 and ey at 200: (100, 150)
		// gives 0, (200, 150) gives 1, (100, 250) gives 2 and (200, 250) gives 3.
		if(ey < 70.0F){
			return -1;
		}
		if(ex < 160.0F){
			if(ey < 200.0F){
				return 0;
			}
			else{
				return 2;
			}
		}
		else{
			if(ey < 200.0F){
				return 1;
			}
			else{
				return 3;
			}
		}
	}
	
	public static void tolMessage(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();;
	}

	public static void tolMessage(Context context, int resId){
		// resId must be a string resource, because it is resolved through getString.
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();;
	}
	
	/**
	 * The sample size grows with the file's byte length. For example, a 100000-byte file is below
	 * 307200, so inSampleSize is 4 and the image decodes at about a quarter of its width and
	 * height. A missing file has length 0, so it gets sample size 1, and decodeFile then returns
	 * null.
	 */
	public static Bitmap fitSizeImg(String filePath){
		Bitmap resizeBmp = null;
		if (filePath == null || filePath.length() < 1) {
			return resizeBmp;
		}

		File src = new File(filePath);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		if(src.length() < 20480){
			opts.inSampleSize = 1;
		}
		else if(src.length() < 51200){//50K
			opts.inSampleSize = 2;
		}
		else if(src.length() < 307200){//300K
			opts.inSampleSize = 4;
		}
		else if(src.length() < 819200){ //800K
			opts.inSampleSize = 6;
		}
		else if(src.length() < 1048576){  //1M
			opts.inSampleSize = 8;
		}
		else{
			opts.inSampleSize = 10;
		}
		
		resizeBmp = BitmapFactory.decodeFile(src.getPath(), opts);
		
		return resizeBmp;
	}
	
	public static final String PREFS_USER_RECORD = "DalvonixUser";
	
	public static void loadSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		// When no value is stored, splitting "" gives a one-element array holding "", not an empty
		// array.
		String emailstr= userRecord.getString("email", "");
		upload_users = emailstr.split("\t");
	}
	
	private static void saveSetting(Context ctx){
		SharedPreferences userRecord = ctx.getApplicationContext()
				.getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		
		// Joins the entries with tabs, which is the reverse of the split in loadSetting. commit
		// writes synchronously.
		StringBuilder s = new StringBuilder();
		int sz = upload_users.length;
		
		for(int i = 0; i < sz; i++){
			if(i>0)
				s.append("\t");
			
			s.append(upload_users[i]);
		}
		
		editor.putString("email", s.toString());
		editor.commit();
	}
	
	public void removeUser(Context ctx, int pos){
		
		// pos must be an existing index in upload_users. The new array is one shorter, and the
		// remaining entries keep their order.
		String[] news = new String[upload_users.length-1];
		int p = 0;
		for(int i = 0; i < upload_users.length; i++){
			if(pos == i){
				continue;
			}
			
			news[p] = upload_users[i];
			p++;
		}
		upload_users = news;
		saveSetting(ctx);
	}
	
	private static int getUserIndex(String s){
		// An empty s gives -1 without searching. Otherwise the first equal entry wins.
		if(!s.equals("")){
			for(int i = 0; i < upload_users.length; i++){
				if(s.equals(upload_users[i])){
					return i;
				}
			}
			return -1;
		}
		else{
			return -1;
		}
	}
	
	//把一个邮箱地址放到第1个.
	public static void updateSetting(Context ctx, String s){
		int index = -1;
		// Moves s to the front without making a duplicate. For example, [a, b, c] with s = b finds
		// index 1, drops newsz to 3 and gives [b, a, c]. With s = d the index is -1, so the result
		// is [d, a, b, c].
		int newsz = upload_users.length+1;
		if(newsz>0){
			index = getUserIndex(s);
			if(index>=0){
				newsz--;
			}
		}
		
		String[] news = new String[newsz];
		news[0] = s;
		
		int p = 1;
		for(int i = 0; i < upload_users.length; i++){
			if(index == i){
				continue;
			}
			
			news[p] = upload_users[i];
			p++;
		}
		upload_users = news;
		
		saveSetting(ctx);
	}
}
