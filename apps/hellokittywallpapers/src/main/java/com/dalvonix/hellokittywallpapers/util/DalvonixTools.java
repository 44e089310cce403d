/*
 * Static helpers for the wallpaper screens: an image cache that keeps downloaded bitmaps in
 * app-private files named from their URL, rounding of category images, saving a bitmap as JPEG to
 * external storage, mapping a touch point to one of four cells, short toasts, size-based sampled
 * decoding, and a recent-email list. The email list lives in the static upload_users array, which
 * loadSetting fills from SharedPreferences; updateSetting and removeUser rewrite the array and
 * save it back as one tab-joined string. loadSetting must run before the other list methods,
 * because they read upload_users.length.
 */
package com.dalvonix.hellokittywallpapers.util;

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

import com.dalvonix.hellokittywallpapers.DalvonixApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  tools
 */


public class DalvonixTools {

    public String default_upload_user;
    /**
     * Appended to every generated name, so two calls in the same millisecond within one process
     * still get different names.
     */
    private static final AtomicInteger nameCounter = new AtomicInteger();

    /**
     * File name is APPNAME, then the wall-clock time in milliseconds and a per-process counter,
     * then ".jpg".
     */
    public static String randName() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(DalvonixApp.APPNAME);
        buffer.append(System.currentTimeMillis()).append('_').append(nameCounter.incrementAndGet()).append(".jpg");

        return buffer.toString();
    }

    //---------------bitmap operate-------------------------------------------------

    public static Bitmap readCategoryImage(Context ct, String url) {
        return readImage(ct, url, true);
    }
    public static Bitmap readImage(Context ct, String url) {
        return readImage(ct, url, false);
    }

    /**
     * The cache file name comes from StringUtil.url2Path(url), with "cate_" prepended for category
     * images so the same URL can be cached in both forms. Any exception, such as a missing file,
     * yields null, which cacheImage treats as a cache miss.
     */
    private static Bitmap readImage(Context ct, String url, boolean isCategory) {
        String fileName = StringUtil.url2Path(url);
        if (isCategory)
            fileName = "cate_" + fileName;
        AWLog.i("read bitmap path :" + fileName);

        FileInputStream in = null;
        Bitmap bm = null;
        try {
            in = ct.openFileInput(fileName);
            BufferedInputStream buf = new BufferedInputStream(in);

            bm = BitmapFactory.decodeStream(buf);
        } catch (Exception ex) {
            bm = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bm;
    }


    public static Bitmap cacheCategoryImage(Context ct, String url) {
        return cacheImage(ct, url, true, true);
    }
    public static Bitmap cacheImage(Context ct, String url) {
        return cacheImage(ct, url, false, false);
    }

    /**
     * Tries the local file first and downloads only on a miss. The downloaded bitmap, rounded if
     * requested, is stored as PNG under the same name readImage builds, so the next call hits the
     * file. If writing fails the method returns null even though the download succeeded.
     */
    private static Bitmap cacheImage(Context ct, String url, boolean isround, boolean isCategory) {
        Bitmap bm = readImage(ct, url, isCategory);
        if (bm == null) {
            bm = HttpUtils.downloadBitmap(url);
            if (bm != null) {
                if (isround)
                    bm = getRoundedCornerBitmap(bm);

                String fileName = StringUtil.url2Path(url);
                if (isCategory)
                    fileName = "cate_" + fileName;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compressed into memory first, so the file is opened only once the bytes are
                // ready.
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

                FileOutputStream ops = null;
                try {
                    ops = ct.openFileOutput(fileName, Context.MODE_PRIVATE);
                    ops.write(baos.toByteArray());
                } catch (Exception ex) {
                    bm = null;
                } finally {
                    if (ops != null) {
                        try {
                            ops.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return bm;
    }

    /**
     * Clears the canvas to transparent and draws an opaque rounded rectangle with a radius of 4
     * pixels. SRC_IN then keeps bitmap pixels only where that shape was drawn, so the corners stay
     * transparent.
     */
    private static Bitmap getRoundedCornerBitmap(Bitmap bm) {
        Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPX = 4;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPX, roundPX, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);

        return output;
    }

    /**
     * Writes to the app-named folder under external storage with a randName file name. Returns the
     * absolute path, or null if opening, writing or closing throws IOException; opening a missing
     * path throws FileNotFoundException, which is a subclass of IOException.
     */
    public static String writeBitmap2SDCard(Bitmap bm) {

        String out = null;

        File dir = Environment.getExternalStorageDirectory();
        String s = dir.getAbsolutePath();
        File imgDirect = new File( s + "/" + DalvonixApp.APPNAME);

        AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());

        // Creates the folder when absent; when the folder already exists, the call changes
        // nothing.
        imgDirect.mkdirs();

        File file = new File(imgDirect, DalvonixTools
                .randName());

        try {
            FileOutputStream fou = new FileOutputStream(file);
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fou);
            } finally {
                fou.close();
            }
            out = file.getAbsolutePath();
        } catch (IOException ef) {
            AWLog.e("save picture err:" + ef.getMessage());
            out = null;
        }

        return out;
    }


    //---------------- utils --------------------------------------------------------

    public static int get4Position(float fx, float fy) {

        int posit = -1;
        if (fy < 70)
            posit = -1;
        else if (fx < 160)
            posit = fy < 200 ? 0 : 2;
        else
            posit = fy < 200 ? 1 : 3;

        return posit;
    }

    public static void tolMessage(Context ctx, String str) {
        Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
    }

    public static void tolMessage(Context ctx, int resid) {
        Toast.makeText(ctx, ctx.getString(resid), Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks inSampleSize from the file's byte length. For example, 100000 bytes falls in the
     * 50-300k band and gets 4, so the bitmap decodes at about a quarter of its width and height. A
     * missing file reports length 0 and gets 1, and decodeFile then returns null.
     */
    public static Bitmap fitSizeImg(String fileName) {

        if (fileName == null || fileName.length() < 1)
            return null;

        File f = new File(fileName);

        Bitmap resizeBmp = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();

        if (f.length() < 20480) { // 0-20k
            opts.inSampleSize = 1;
        }
        else if (f.length() < 51200) { // 20-50k
            opts.inSampleSize = 2;
        }
        else if (f.length() < 307200) { // 50-300k
            opts.inSampleSize = 4;
        }
        else if (f.length() < 819200) { // 300-800k
            opts.inSampleSize = 6;
        }
        else if (f.length() < 1048576) { // 800-1024k
            opts.inSampleSize = 8;
        }
        else {
            opts.inSampleSize = 10;
        }

        resizeBmp = BitmapFactory.decodeFile(f.getPath(), opts);

        return resizeBmp;
    }


    //---------user records -----------------------------------------------------------------------
    public static final String PREFS_USER_RECORD = "DalvonixUser";
    /**
     * Shared by all the user-record methods; it stays null until loadSetting runs.
     */
    static public String[] upload_users = null;    //last users email

    public static void loadSetting(Context ctx) {

        SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
        String str = settings.getString("email", "");
        // Entries must not contain tabs, because the tab is the separator on both load and save.
        upload_users = str.split("\t");

    }

    private static void saveSetting(Context ctx) {

        SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        StringBuilder s1 = new StringBuilder();
        // Joins the entries with tabs, the reverse of the split in loadSetting.
        int l = upload_users.length;
        for (int i = 0; i < l; i++) {
            if (i > 0)
                s1.append("\t");

            s1.append(upload_users[i]);
        }

        editor.putString("email", s1.toString());
        editor.commit();
    }

    /**
     * Copies every entry except index into an array one shorter, then saves it. For example,
     * ["a","b","c"] with index 1 becomes ["a","c"]. The index must be in range, or the copy
     * overruns the new array.
     */
    public void removeUser(Context cxt, int index) {
        int l = upload_users.length - 1;
        String[] u1 = new String[l];
        int l2 = 0;
        l = upload_users.length;
        for (int i=0; i<l; i++) {
            if (index != i) {
                u1[l2] = upload_users[i];
                l2++;
            }
        }

        upload_users = u1;

        saveSetting(cxt);
    }

    /**
     * The empty string is never searched for and gives -1; otherwise the first matching position
     * is returned.
     */
    private static int getUserIndex(String s) {
        if (!s.equals("")) {
            int l = upload_users.length;
            for(int i=0; i<l; i++) {
                if (s.equals(upload_users[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    /* move the given email to the front of the saved users */
    public static void updateSetting(Context ctx, String email) {
        int l = upload_users.length + 1;
        int exitIndex = -1;
        if (l > 0) {
            exitIndex = getUserIndex(email);
            if (exitIndex >= 0) {
                l--;
            }
        }

        String[] u1 = new String[l];
        u1[0] = email;
        int l2 = 1;
        l = upload_users.length;
        // exitIndex skips the old position of the email; when it is -1 every old entry is copied
        // after the new first slot.
        for (int i = 0; i < l; i++) {
            if (exitIndex != i) {
                u1[l2] = upload_users[i];
                l2++;
            }

        }

        upload_users = u1;

        saveSetting(ctx);
    }


}
