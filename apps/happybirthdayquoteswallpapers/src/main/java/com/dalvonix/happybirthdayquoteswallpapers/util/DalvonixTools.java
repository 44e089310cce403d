/*
 * Static helpers for image files, touch hit tests, toasts and a stored list of user names.
 * cacheImage saves downloaded images as PNG in app-private files, under a name derived from the
 * URL with a "cate_" prefix for category images. readImage looks up the same names, so both must
 * derive names identically. writeBitmap2SDCard instead writes JPEGs to a folder on external
 * storage. The user list lives in the static upload_users array, which loadSetting fills from
 * SharedPreferences and saveSetting writes back; loadSetting must run first because updateSetting
 * and removeUser read upload_users.length.
 */
package com.dalvonix.happybirthdayquoteswallpapers.util;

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

import com.dalvonix.happybirthdayquoteswallpapers.DalvonixApp;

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
	 * Saves as JPEG at quality 100 under a folder named DalvonixApp.APPNAME on external storage.
	 * Returns the file path, or null if the file cannot be opened.
	 */
	public static String writeBitmap2SDCard( Bitmap bitmap ){
		File sdcardpath = Environment.getExternalStorageDirectory();
		File imgDirect = new File( sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
		AWLog.i( "sdcrad path:" + imgDirect.getAbsolutePath());
		imgDirect.mkdirs();
		
		File outPutFile = new File( imgDirect , randName() );
		String saveUrl = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( outPutFile );
			bitmap.compress( Bitmap.CompressFormat.JPEG, 100, fos );
			saveUrl = outPutFile.getAbsolutePath();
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
		return saveUrl;
	}
	
	private static final AtomicInteger nameCounter = new AtomicInteger();
	
	public static String randName(){
		StringBuffer filename = new StringBuffer();
		filename.append(DalvonixApp.APPNAME);
		// The wall-clock time in milliseconds and a per-process counter, so no two saves share a
		// name.
		filename.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");
		return filename.toString();
	}	
	
	public static Bitmap readCategoryImage( Context context , String url ){
		return readImage( context , url , true );
	}
	
	public static Bitmap readImage( Context context , 
			String url ){
		return readImage( context , url , false );
	}

	private static Bitmap readImage( Context context , String url , boolean isCategory){
		// Must match the name cacheImage writes, e.g. a category URL is read from "cate_" followed
		// by url2Path(url).
		String filename = StringUtil.url2Path( url );
		if( isCategory ){
			filename = "cate_"+filename;
		}
		AWLog.i("read bitmap path :"+ filename);
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput( filename );
			BufferedInputStream buf = new BufferedInputStream( fis );
		    bitmap = BitmapFactory.decodeStream( buf );
		}catch( Exception e ){
			bitmap = null;
		}finally{
			if( fis != null ){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	public static Bitmap cacheCategoryImage( Context context , String url ){
		return cacheImage( context , url , true , true );
	}
	
	public static Bitmap cacheImage( Context context , String url ){
		return cacheImage( context , url , false , false );
	}
	
	private static Bitmap cacheImage( Context context , String url , boolean isround , boolean isCategory ){
		// Cache first; only on a miss is the URL downloaded, optionally rounded, then saved so the
		// next call reads it locally.
		Bitmap bitmap = readImage( context , url , isCategory );
		if( bitmap == null ){
			bitmap = HttpUtils.downloadBitmap( url );
			if( bitmap != null ){
				if( isround ){
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				String cachedName = StringUtil.url2Path(url);
				if( isCategory ){
					cachedName = "cate_"+cachedName;
				}
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			    // PNG keeps the transparent corners made by getRoundedCornerBitmap.
			    bitmap.compress( Bitmap.CompressFormat.PNG, 100, baos);
			    FileOutputStream fos = null;
			    try {
			    	fos = context.openFileOutput( cachedName, Context.MODE_PRIVATE );
					fos.write( baos.toByteArray() );
			    }catch( Exception e ){
			    	// A failed write returns null even though the download succeeded, so callers
			    	// see the same result as a failed download.
			    	bitmap = null;
			    }finally{
			    	if( fos != null ){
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

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 4;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// Only this color's opaque alpha matters: the rounded rectangle becomes a mask, and SRC_IN
		// below keeps bitmap pixels only inside it, leaving the corners transparent.
		paint.setColor(0xff424242);
		
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	/**
	 * Maps a touch point to a quadrant numbered 0 to 3 in row order, split at x 160 and y 200.
	 * Example: (100, 150) gives 0, (200, 250) gives 3, and any y under 70 gives -1.
	 */
	public static int get4Position( float x , float y ){
		int type = -1;
		if( y < 70 ){
			// top strip belongs to no quadrant
			type = -1;
		}else if( x < 160 ){
			if( y < 200 ){
				type = 0;
			}else{
				type = 2;
			}
		}else{
			if( y < 200 ){
				type = 1;
			}else{
				type = 3;
			}
		}
		return type;
	}
	
	public static void tolMessage( Context context , String msg ){
		Toast.makeText( context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void tolMessage( Context context , int resourceId ){
		Toast.makeText( context, context.getString(resourceId), Toast.LENGTH_SHORT).show();
	}
	
	public static Bitmap fitSizeImg(String fileName) {
		Bitmap resizeBmp = null;
		if(fileName==null||fileName.length()<1){
			return resizeBmp;
		}
		File file = new File(fileName);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		// Larger files decode at a coarser sample. A 100,000 byte file falls in the 50-300K band
		// and decodes at inSampleSize 4, about a quarter of the width and height. A missing file
		// has length 0, gets 1, and decodeFile then returns null.
		if (file.length() < 20480) { // 0-20k
			opts.inSampleSize = 1;
		} else if (file.length() < 51200) { // 20-50k
			opts.inSampleSize = 2;
		} else if (file.length() < 307200) { // 50-300K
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
	
	public static final String PREFS_USER_RECORD = "DalvonixUser";	
	public static String upload_users[];
	public String default_upload_user;
	 
	public static void loadSetting( Context ctx ){

		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		
		String strUser = userRecord.getString("email", "");

		// An empty stored value gives a one-element array holding "", not an empty array.
		upload_users = strUser.split("\t");
	}

	private static void saveSetting( Context ctx ){
		SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userRecord.edit();
		
		StringBuilder users = new StringBuilder() ;
		// Joins with tabs, the inverse of the split in loadSetting.
		for( int i = 0 , l = upload_users.length ; i < l ; i ++ ){ 
			if( i > 0 )
				users.append("\t");
			users.append( upload_users[i] );
		} 
		editor.putString("email", users.toString() );
		editor.commit();
	}
	
	public void removeUser( Context ctx , int index ){
		
		// Builds a copy one shorter that skips index, e.g. {a, b, c} with index 1 becomes {a, c}.
		String[] temp = new String[ upload_users.length - 1 ];
		for( int i = 0  , k = 0, l = upload_users.length; k < l ; k ++ ){
			if( index == k ) continue;
			temp[ i ] = upload_users[  k];
			i ++ ;
		}
		
		upload_users = temp;
		
		saveSetting( ctx ); 
	}
	
	private static int getUserIndex( String user ){
		 
		// The empty string is never matched, so updateSetting with "" always prepends a new entry.
		if( ! user.equals("") ){
			for( int i = 0 ,l = upload_users.length; i < l; i ++ )
				if( user.equals( upload_users[ i ] ) ){
					return i;
				}
		}
		return -1;
	}
	
	public static void updateSetting(Context ctx, String user ) {
		
		int index = -1;
		// One slot larger for a new user, one smaller again when the user is already present, so
		// the user ends up first and appears once. Example: {a, b, c} with b gives {b, a, c}; with
		// d it gives {d, a, b, c}.
		int size = upload_users.length + 1;
		if( size > 0 ){
			index = getUserIndex( user );
			if( index >= 0 )
				size --;
		}
		String[] temp = new String[ size ];
		int i = 1;
		temp[ 0 ] = user;
		for( int k = 0, l = upload_users.length; k < l ; k ++ ){
			if( index == k ) continue;
			temp[ i ] = upload_users[  k];
			i ++ ;
		}
		
		upload_users = temp;
		
		saveSetting( ctx );
	}
}
