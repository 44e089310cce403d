/*
 * Loads, caches and saves wallpaper bitmaps, maps touch points to four regions, shows toasts, and
 * keeps a tab-joined list of upload users in SharedPreferences. Image reads and writes use
 * app-private files named by StringUtil.url2Path(url), with a "cate_" prefix for category images.
 * On a cache miss, cacheImage falls back to HttpUtils.downloadBitmap and writes the result back
 * under that same name. The user list lives in the static upload_users array: loadSetting fills
 * it, updateSetting and removeUser rebuild it, and saveSetting persists it, so loadSetting must
 * run before those.
 */
package com.dalvonix.funnyanimalwallpapers.util;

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

import com.dalvonix.funnyanimalwallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools {
  public final static String PREFS_USER_RECORD = "DalvonixUser";
  
  public static String writeBitmap2SDCard(Bitmap bm){
    // Writes under a directory named APPNAME on external storage, as a JPEG at quality 100, using
    // a file name from randName.
    File sdcardpath = Environment.getExternalStorageDirectory();
    File imgDirect = new File(sdcardpath.getAbsolutePath()+"/"+DalvonixApp.APPNAME);
    AWLog.i("sdcrad path:"+imgDirect.getAbsolutePath());
    imgDirect.mkdirs();
    
    // The directory comes from mkdirs above. Returns the absolute path, or null when the output
    // file cannot be opened or written.
    File outPutFile = new File(imgDirect, randName());
    String path = null;
    try {
      FileOutputStream fos = new FileOutputStream(outPutFile);
       
      try {
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      } finally {
        fos.close();
      }
      path = outPutFile.getAbsolutePath();
    } catch (IOException e) {
      AWLog.e("save picture err:"+e.getMessage());
      path = null;
    }
    
    return path;
  }
  
  /**
   * Incremented on every randName call, so two names made within the same millisecond still
   * differ.
   */
  private static final AtomicInteger nameCounter = new AtomicInteger();
  
  /**
   * The name is APPNAME, then the wall-clock time in milliseconds, "_" and a per-process counter,
   * then ".jpg". For example, APPNAME + "1300000001234_1.jpg".
   */
  public static String randName(){
    StringBuffer s = new StringBuffer();
   
    s.append(DalvonixApp.APPNAME)
    .append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet())
    .append(".jpg");
    
    return s.toString();
  }
  
  public static Bitmap readCategoryImage(Context ctx, String url){
    return readImage(ctx, url, true);
  }
 
  
  public static Bitmap readImage(Context ctx, String url) {
    return readImage(ctx, url, false);
  }
  
  /**
   * Any exception, including a missing file, yields null, which cacheImage treats as a cache miss.
   */
  private static Bitmap readImage(Context ctx, String url, boolean isCategory) {
    Bitmap bmp = null;
    String filename = StringUtil.url2Path(url);
    
    if(isCategory)
      filename = "cate_"+filename;
    
    AWLog.i("read bitmap path :"+filename);
    
    FileInputStream fis = null;

    try {
      fis = ctx.openFileInput(filename);
      BufferedInputStream buf = new BufferedInputStream(fis);
      bmp = BitmapFactory.decodeStream(buf);

    } catch (Exception e) {
      bmp = null;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return bmp;
  }
  
  public static Bitmap cacheCategoryImage(Context ctx, String url) {
    return cacheImage(ctx, url, true, true);
  }
 
  
  public static Bitmap cacheImage(Context ctx, String url) {
    return cacheImage(ctx, url, false, false);
  }
  
  /**
   * A bitmap found by readImage is returned untouched. On a miss the bitmap is downloaded, rounded
   * if isround is set, and written as a PNG under the same file name readImage uses, so the next
   * call finds the file. If the write throws, null is returned even though the download succeeded;
   * a failed download also returns null.
   */
  private static Bitmap cacheImage(Context ctx, String url, boolean isround, boolean isCategory) {
    Bitmap bmp = null;
    FileOutputStream fos = null;

    bmp = readImage(ctx, url, isCategory);

    if (bmp == null) {
      bmp = HttpUtils.downloadBitmap(url);
      if (bmp != null) {
        if(isround)
          bmp = getRoundedCornerBitmap(bmp);
        String filename = StringUtil.url2Path(url);
        if(isCategory)
          filename = "cate_"+filename;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        try {
          fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
          fos.write(baos.toByteArray());
        } catch (Exception e) {
          bmp = null;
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
    return bmp;
  }
  
  /**
   * Paints an opaque rounded rectangle with a corner radius of 4 onto a transparent ARGB_8888
   * canvas, then draws the source with SRC_IN. Source pixels survive only where that rectangle has
   * alpha, which clears the four corners. The output has the same size as the source.
   */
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
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
    canvas.drawBitmap(bitmap, rect, rect, paint); 

    return output; 
  }
  
  /**
   * Returns -1 when y is below 70. Otherwise it returns 0 for x<160 and y<200, 1 for x>=160 and
   * y<200, 2 for x<160 and y>=200, and 3 for the rest. For example, (100,150) gives 0 and
   * (200,250) gives 3.
   */
  public static int get4Position(float x, float y){
    if(y<70){
      return -1;
    }
    if(x<160){
      if(y<200)
        return 0;
      else
        return 2;
    }else{
      if(y<200)
        return 1;
      else
        return 3;
    }
  } 
  
  
  public static void tolMessage(Context ctx, String msg){
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
  }
  
  public static void tolMessage(Context ctx, int msg){
    Toast.makeText(ctx, ctx.getString(msg), Toast.LENGTH_SHORT).show();
  }
  
  /**
   * Picks inSampleSize from the file's byte length: 1 under 20 KB, 2 under 50 KB, 4 under 300 KB,
   * 6 under 800 KB, 8 under 1 MB, and 10 otherwise. A 100 KB file (102400 bytes) is at least 51200
   * and below 307200, so it decodes with 4. A missing file has length 0, which gives 1.
   */
  public static Bitmap fitSizeImg(String imgPath) {  
    if(imgPath == null || imgPath.length() < 1)
      return null;
    
    BitmapFactory.Options opts = null;  
    Bitmap resizeBmp = null;  
    File file = new File(imgPath);  
  
    opts = new BitmapFactory.Options();  
      
    if(file.length() < 1024*20){  
        opts.inSampleSize = 1;  
    }else if(file.length() < 1024 * 50){  
        opts.inSampleSize = 2;  
    }else if(file.length() < 1024 * 300){  
        opts.inSampleSize = 4;  
    }else if(file.length() < 1024 * 800){  
        opts.inSampleSize = 6;  
    }else if(file.length() < 1024 * 1024){  
        opts.inSampleSize = 8;  
    }else{  
        opts.inSampleSize = 10;  
    }  
  
    resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);  
    
    
    return resizeBmp;
    
  }
  
  /**
   * Null until loadSetting runs; getUserIndex, updateSetting and removeUser read its length, so
   * they need loadSetting first.
   */
  public static String[] upload_users;
  
  public static void loadSetting(Context ctx){
    final SharedPreferences userRecord =
        ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
    // The list is stored under the key "email" as one tab-joined string, the same format
    // saveSetting writes.
    upload_users = userRecord.getString("email", "").split("\t");
  }
  
  /**
   * Joins upload_users with tabs, so {"a","b"} becomes "a\tb", and commits synchronously.
   */
  private static void saveSetting(Context ctx){
    final SharedPreferences userRecord =
        ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = userRecord.edit();
    StringBuilder s1 = new StringBuilder();
    int size = upload_users.length;
    for(int i=0; i<size; i++){
      if(i>0)
        s1.append("\t");
      s1.append(upload_users[i]);
    }
    editor.putString("email", s1.toString());
    editor.commit();
  }
  
  public String default_upload_user;
  /**
   * Builds an array one shorter that skips the given position, then saves it; index must be a
   * valid position. Removing index 1 from {a,b,c} gives {a,c}.
   */
  public void removeUser(Context ctx, int index){
    int size = upload_users.length - 1;
    String[] u1 = new String[size];
    
    int l = 0;
    size = upload_users.length;
    for(int i=0; i<size; i++){
      if(index != i){
        u1[l] = upload_users[i];
        l++;
      }
    }
    
    upload_users = u1;
    saveSetting(ctx);
  }
  
  /**
   * Returns the first position equal to s, or -1 when s is absent; an empty s always gives -1.
   */
  private static int getUserIndex(String s){
    if(!s.equals("")){
      int size = upload_users.length;
      for(int i=0; i<size; i++){
        if(s.equals(upload_users[i])){
          return i;
        }
      }
    }
    return -1;
  }
  
  /**
   * Moves s to the front and drops its earlier copy if one exists, so s is never duplicated. With
   * {a,b,c}, s "b" finds index 1, size stays 3, and the result is {b,a,c}; s "d" gives index -1
   * and {d,a,b,c}. An empty s never matches, so it is always added at the front.
   */
  public static void updateSetting(Context ctx, String s){
    int size = upload_users.length + 1;
    int index = -1;
    if(size > 0){
      index = getUserIndex(s);
      if(index>=0)
        size--;
    }
    String[] u1 = new String[size];
    u1[0] = s;
    int l = 1;
    size = upload_users.length;
    for(int i=0; i<size; i++){
      if(index != i){
        u1[l] = upload_users[i];
        l++;
      }
    }
    
    upload_users = u1;
    saveSetting(ctx);
  }
  
}
