/*
 * Static helpers for wallpaper images and a remembered list of upload email addresses. Images are
 * saved as JPEG to a folder on external storage, or cached as PNG in app-private files named by
 * StringUtil.url2Path of the URL, where cacheImage first tries readImage and downloads through
 * HttpUtils only on a miss. The email list lives in the static upload_users array: loadSetting
 * must run before updateSetting, removeUser or getUserIndex read it, and each change is written
 * back as one tab-joined preference string. Other helpers map touch points to quadrants, show
 * toasts and decode files with a sample size chosen from file size.
 */
package com.dalvonix.nbawallpapers.util;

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

import com.dalvonix.nbawallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DalvonixTools {

    public String default_upload_user;

    public final static String PREFS_USER_RECORD = "DalvonixUser";

    /**
     * Null until loadSetting assigns it; updateSetting and removeUser replace it with a new array
     * and read its length, so they need it loaded first.
     */
    public static String[] upload_users = null;

    /** Save bitmap to the SDCard
     *
     * @param bitmap
     * @return null ---failed or the absolutePath
     * */
    public static String writeBitmap2SDCard(Bitmap bitmap) {
        // this code saves out the bitmap as a JPEG to the SDCARD
        File sdcardpath = Environment.getExternalStorageDirectory();
        File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" +DalvonixApp.APPNAME);
        AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
        imgDirect.mkdirs();
        // The name comes from randName, so each call writes under a new file name instead of
        // replacing an earlier image.
        File outPutFile = new File(imgDirect,randName());
        String absolutePath = null;
        try {
            FileOutputStream fos = new FileOutputStream(outPutFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // Set only after the file is written and closed, so a null result means the file
            // could not be opened or written.
            absolutePath = outPutFile.getAbsolutePath();
        } catch (IOException e) {
            AWLog.e("save picture err:" + e.getMessage());
        }

        return absolutePath;

    }

    private static final AtomicInteger nameCounter = new AtomicInteger();

    /**
     * The number is the wall-clock time in milliseconds and a per-process counter. For example,
     * 1234 ms and the third name give "<APPNAME>1234_3.jpg".
     */
    public static String randName() {
        StringBuffer sb = new StringBuffer();
        sb.append(DalvonixApp.APPNAME);
        sb.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");

        return sb.toString();
    }


    public static Bitmap readCategoryImage(Context context, String image_url) {
        return readImage(context, image_url, true);
    }

    public static Bitmap readImage(Context context, String image_url) {
        return readImage(context, image_url, false);
    }

    /**
     * Read Image from Phone
     * 
     */
    private static Bitmap readImage(Context context, String image_url, boolean category) {
        String filename = StringUtil.url2Path(image_url);
        // Category images use a "cate_" prefix, so one URL can have a plain copy and a rounded
        // category copy side by side.
        if (category)
            filename = "cate_" + filename;
        AWLog.i("read bitmap path :" + filename);
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(filename);
            BufferedInputStream buf = new BufferedInputStream(fis);
            // openFileInput throws when nothing is cached under this name, and the catch turns
            // that into a null result; decodeStream can also yield null for unreadable data.
            bitmap = BitmapFactory.decodeStream(buf);
        } catch (Exception e) {
            // not cached yet or unreadable: return null
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Cache the Category Image
     *
     * @param context
     * @param image_url
     * @return
     */
    public static Bitmap cacheCategoryImage(Context context, String image_url) {
        // Category images are cached with rounded corners under the "cate_" name that
        // readCategoryImage looks up.
        return cacheImage(context, image_url, true, true);
    }

    /**
     * Cache Image
     *
     * @param context
     * @param image_url
     * @return
     */
    public static Bitmap cacheImage(Context context, String image_url) {
        return cacheImage(context, image_url, false, false);
    }

    /**
     * 缓存图片
     * 
     * @param context
     * @param image_url
     * @param roundCorner
     * @param category
     * @return
     */
    private static Bitmap cacheImage(Context context, String image_url, boolean roundCorner, boolean category) {
        // A cache hit is returned as stored; rounding is applied only to a fresh download, so a
        // hit already carries whatever rounding it was saved with.
        Bitmap bitmap = readImage(context, image_url, category);
        if (bitmap == null) {
            bitmap = HttpUtils.downloadBitmap(image_url);
            if (bitmap != null) {
                if (roundCorner)
                    bitmap = getRoundedCornerBitmap(bitmap);

                String filename = StringUtil.url2Path(image_url);
                if (category)
                    filename = "cate_" + filename;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG keeps the transparent corners made by getRoundedCornerBitmap, which JPEG,
                // having no alpha channel, would lose.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                FileOutputStream fos = null;

                try {
                    fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    fos.write(baos.toByteArray());
                } catch (Exception e) {
                    // A failed write makes the method return null even though the download
                    // succeeded.
                    bitmap = null;
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bitmap;
    }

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
        // An opaque rounded rectangle of radius 4 px is drawn first; with SRC_IN the bitmap is
        // then kept only where that shape is opaque, so the four corners end up transparent.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /*
     *  Maps a touch point to one of four quadrants (0-3), or -1 above the top area
     */
    public static int get4Position(float x, float y) {
        // Fixed pixel thresholds: y below 70 gives -1; otherwise x splits at 160 and y at 200, so
        // (100, 250) gives 2 and (200, 150) gives 1.
        if (y < 70) {
            return -1;

        } else {
            if (x<160) {
                if (y<200) {
                    return 0;
                } else {
                    return 2;
                }

            } else {
                if (y<200) {
                    return 1;
                } else {
                    return 3;
                }

            }

        }
    }


    /**
     *  Show message to the UI
     */
    public static void tolMessage(Context ctx, String msg) {
        Toast.makeText(ctx,msg, Toast.LENGTH_SHORT).show();
    }
    public static void tolMessage(Context ctx, int textId) {
        Toast.makeText(ctx, ctx.getString(textId), Toast.LENGTH_SHORT).show();
    }

    public static Bitmap fitSizeImg(String imgpath) {
        Bitmap resizeBmp = null;
        // A null or empty path returns null without touching the file system.
        if(imgpath != null && imgpath.length() >= 1)
        {
            File file = new File(imgpath);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Larger files decode with a larger sample size to limit memory; e.g. a 102400-byte
            // file falls in the 50 to 300k band and gets inSampleSize 4. A missing file has length
            // 0, takes sample size 1 and decodes to null.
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
        }

        return resizeBmp;
    }

    public static void loadSetting(Context ctx) {
        SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
        // With nothing saved, splitting "" yields a one-element array holding an empty string, not
        // an empty array.
        upload_users = userRecord.getString("email", "").split("\t");
    }

    private static void saveSetting(Context ctx) { 
        SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE); 
        SharedPreferences.Editor editor = userRecord.edit();//获取编辑器 

        // Joins with tabs, the inverse of the split in loadSetting, e.g. [a,b] is stored as a, a
        // tab, then b.
        StringBuilder s1 = new StringBuilder();
        int size = upload_users.length;
        for (int i=0; i<size; i++) {
            if (i>0)
                s1.append("\t");
            s1.append(upload_users[i]);
        }

        editor.putString("email", s1.toString());
        editor.commit();//提交修改 
    }

    public void removeUser(Context ctx, int user_index) {
        // The new array is one shorter, so user_index must be a valid index; removing index 1 from
        // [a,b,c] copies a and c into a two-element array.
        String[] u1 = new String[upload_users.length-1];
        int l = 0;
        int size = upload_users.length;
        for (int i=0; i<size; i++) {
            if (user_index != i) {
                u1[l] = upload_users[i];
                l++;
            }
        }
        upload_users = u1;
        saveSetting(ctx);
    }
    

    private static int getUserIndex(String email) {
        // An empty email is never matched and always gives -1, so updateSetting adds it as a new
        // entry.
        if (!email.equals("")) {
            for (int i=0; i<upload_users.length; i++) {
                if (email.equals(upload_users[i]))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Moves email to the front and removes any earlier copy. [b,a,c] with "a" gives [a,b,c], and with
     * "d" gives [d,b,a,c].
     */
    public static void updateSetting(Context ctx, String email) {
        int size = upload_users.length + 1;
        int index = -1;  // original index
        if (size > 0) {
            // A found index both keeps the new array at the old length and marks the old copy to
            // be skipped in the copy loop below.
            index = getUserIndex(email);
            if (index >= 0)  // exists
                size--;
        }
        String[] u1 = new String[size];
        u1[0] = email;

        int l = 1;
        size = upload_users.length;
        for (int i=0; i<size; i++) {
            // Entries after the skipped one move up a slot, keeping their order behind email.
            if (index != i) {
                u1[l] = upload_users[i];
                l++;
            }
        }
        upload_users = u1;
        saveSetting(ctx);
    }

}
