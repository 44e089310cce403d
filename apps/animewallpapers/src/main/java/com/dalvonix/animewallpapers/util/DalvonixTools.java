/*
 * Groups static helpers for images, toasts and a saved e-mail list. Images are cached in
 * app-private storage under a name made from their URL by StringUtil.url2Path, with a "cate_"
 * prefix for category images. cacheImage first tries readImage and downloads through HttpUtils
 * only on a miss, then writes the result back so the next call hits the cache. Bitmaps can also be
 * saved as JPEG to a folder on external storage. The e-mail list lives in the static upload_users
 * array and is persisted tab-joined in shared preferences, so loadSetting must run before
 * updateSetting or removeUser use it.
 */
package com.dalvonix.animewallpapers.util;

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

import com.dalvonix.animewallpapers.DalvonixApp;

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
     * 保存位图到本地目录中，保持为JPG格式
     * @param bitmap
     * @return
     */
    public static String writeBitmap2SDCard(Bitmap bitmap) {
        // Returns the absolute path of the written JPEG, or null if opening or writing the file
        // fails. The folder is named after DalvonixApp.APPNAME under the external storage root.
        File sdcardpath = Environment.getExternalStorageDirectory();
        File imgDirect = new File(sdcardpath.getAbsolutePath() + "/" + DalvonixApp.APPNAME);
        AWLog.i("sdcrad path:" + imgDirect.getAbsolutePath());
        // The mkdirs result is not checked. If the folder cannot be created, opening the stream
        // throws FileNotFoundException and the method returns null.
        imgDirect.mkdirs();
        File outPutFile = new File(imgDirect, randName());
        FileOutputStream fos;
        String path = null;
        try {
            fos = new FileOutputStream(outPutFile);
            // Quality 100 is the highest JPEG setting, which trades file size for fidelity.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            path = outPutFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            AWLog.e("save picture err:" + e.getMessage());
        } catch (IOException e) {
            AWLog.e("save picture err:" + e.getMessage());
        }
        return path;
    }

    /**
     * Shared by all calls in the process and starting at zero, so the first generated name ends in
     * "1.jpg".
     */
    private static final AtomicInteger nameCounter = new AtomicInteger();

    public static String randName() {
        StringBuffer sb = new StringBuffer();
        sb.append(DalvonixApp.APPNAME);
        // Wall-clock time in milliseconds (13 digits) then a per-process counter, so saves in the
        // same millisecond still differ.
        sb.append(System.currentTimeMillis()).append(nameCounter.incrementAndGet()).append(".jpg");
        return sb.toString();
    }

    public static final String PREFS_USER_RECORD = "DalvonixUser";
    public String default_upload_user;
    /*
     * 上传用户的记录
     */
    public static String[] upload_users;

    /**
     * Reads the copy cached under the "cate_" prefix, and returns null when nothing is cached.
     */
    public static Bitmap readCategoryImage(Context context, String imgUrl) {
        return readImage(context, imgUrl, true);
    }

    public static Bitmap readImage(Context context, String imgUrl) {
        return readImage(context, imgUrl, false);
    }

    /**
     * Any failure, including a missing file, yields null instead of an exception, which lets
     * cacheImage treat null as a cache miss. decodeStream also returns null for data it cannot
     * decode.
     */
    private static Bitmap readImage(Context context, String imgUrl, boolean isCategory) {
        String filename = StringUtil.url2Path(imgUrl);
        if (isCategory) {
            filename = "cate_" + filename;
        }
        AWLog.i("read bitmap path :" + filename);
        FileInputStream fileIS = null;
        Bitmap bitmap = null;
        try {
            fileIS = context.openFileInput(filename);
            BufferedInputStream buf = new BufferedInputStream(fileIS);
            bitmap = BitmapFactory.decodeStream(buf);
        } catch (Exception ioe) {
            bitmap = null;
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static Bitmap cacheCategoryImage(Context context, String imgUrl) {
        return cacheImage(context, imgUrl, true, true);
    }

    public static Bitmap cacheImage(Context context, String imgUrl) {
        return cacheImage(context, imgUrl, false, false);
    }

    private static Bitmap cacheImage(Context context, String imgUrl, boolean isround, boolean isCategory) {
        // A cache hit is returned as is, without rounding again, because a rounded category image
        // was stored after rounding.
        Bitmap bitmap = readImage(context, imgUrl, isCategory);
        if (bitmap == null) {
            bitmap = HttpUtils.downloadBitmap(imgUrl);
            if (bitmap != null) {
                if (isround) {
                    bitmap = getRoundedCornerBitmap(bitmap);
                }
                FileOutputStream fileOS = null;
                String filename = StringUtil.url2Path(imgUrl);
                if (isCategory) {
                    filename = "cate_" + filename;
                }
                // Encodes to PNG in memory first so the file is written in one call. PNG keeps the
                // transparent corners that rounding produces.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                try {
                    fileOS = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    fileOS.write(baos.toByteArray());
                } catch (Exception ioe) {
                    // If the cache file cannot be written, the method returns null, the same
                    // result a failed download gives.
                    bitmap = null;
                } finally {
                    if (fileOS != null) {
                        try {
                            fileOS.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * 图片缩角
     * @param bitmap
     * @return
     */
    private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // Paints an opaque rounded rectangle of radius 4 pixels. The source is then drawn with
        // SRC_IN so only pixels inside that shape remain, and the corners outside it stay
        // transparent. The grey colour only supplies alpha for the mask.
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

        // SRC_IN keeps the source only where the destination already has alpha, so this must come
        // after drawRoundRect.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns -1 when y is below 70. Otherwise it splits at x = 160 and y = 200 into four cells,
     * numbered with smaller x first and then smaller y first. For example, x = 100, y = 150 gives
     * 0, x = 200, y = 150 gives 1, and x = 200, y = 250 gives 3.
     */
    public static int get4Position(float x, float y) {
        if (y < 70) {
            return -1;
        } else {
            if (x < 160) {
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

    }

    public static void tolMessage(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    public static void tolMessage(Context context, int id) {
        Toast.makeText(context, context.getString(id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks a decode sample size from the file's byte count, so larger files are decoded smaller.
     * For example, a 100,000-byte file lies between 51200 and 307200, so inSampleSize is 4. A null
     * or empty name returns null. A missing file has length 0, gets sample size 1, and decodeFile
     * then returns null.
     */
    public static Bitmap fitSizeImg(String fileName) {

        Bitmap resizeBmp = null;
        if (fileName != null && fileName.length() >= 1) {
            File file = new File(fileName);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (file.length() < 20480) { // 0-20k
                opts.inSampleSize = 1;
            } else if (file.length() < 51200) { // 20-50k
                opts.inSampleSize = 2;
            } else if (file.length() < 307200) { // 50-300k
                opts.inSampleSize = 4;
            } else if (file.length() < 819200) { // 300-800k
                opts.inSampleSize = 6;
            } else if (file.length() < 1048576) {// 800-1024k
                opts.inSampleSize = 8;
            } else {
                opts.inSampleSize = 10;
            }
            resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
        }
        return resizeBmp;
    }

    /**
     * Splits the tab-joined value stored under key "email" in the DalvonixUser preferences back
     * into upload_users.
     */
    public static void loadSetting(Context ctx) {
        SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
        upload_users = userRecord.getString("email", "").split("\t");
    }

    /*
     * 记录user的email信息
     */
    private static void saveSetting(Context ctx) {
        // Joins upload_users with tabs, the inverse of loadSetting's split, and writes the result
        // synchronously with commit. An e-mail containing a tab would come back as separate
        // entries on the next load.
        SharedPreferences userRecord = ctx.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userRecord.edit();
        StringBuilder sb = new StringBuilder();
        for (int i = 0, c = upload_users.length; i < c; i++) {
            if (i > 0) {
                sb.append("\t");
            }
            sb.append(upload_users[i]);
        }
        editor.putString("email", sb.toString());
        editor.commit();
    }

    /*
     * update the user record
     */
    public void removeUser(Context ctx, int rmIndex) {
        // rmIndex must be a valid index into upload_users, because tmp is one entry shorter and
        // receives every other entry. For example, [a, b, c] with rmIndex 1 becomes [a, c].
        String[] tmp = new String[upload_users.length - 1];
        int k = 0;
        for (int j = 0, d = upload_users.length; j < d; j++) {
            if (rmIndex != j) {
                tmp[k] = upload_users[j];
                k++;
            }
        }
        upload_users = tmp;
        saveSetting(ctx);
    }

    private static int getUserIndex(String email) {
        // An empty email is never matched and reports -1, so callers treat it as new.
        if (!email.equals("")) {
            for (int i = 0, m = upload_users.length; i < m; i++) {
                if (email.equals(upload_users[i])) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }

    }

    /**
     * 更新用户的记录
     * @param ctx
     * @param email
     */
    public static void updateSetting(Context ctx, String email) {
        // Moves email to the front, so the most recent comes first. If it already exists, its old
        // slot is skipped and the length stays the same; otherwise the array grows by one. For
        // example, [a, b, c] with b gives [b, a, c], and with d gives [d, a, b, c].
        int len = upload_users.length + 1;
        int duplicate = -1;
        if (len > 0) {
            duplicate = getUserIndex(email);
            if (duplicate >= 0) {
                len--;
            }
        }

        String[] tmp = new String[len];
        tmp[0] = email;
        int k = 1;
        for (int j = 0, d = upload_users.length; j < d; j++) {
            if (duplicate != j) {
                tmp[k] = upload_users[j];
                k++;
            }
        }
        upload_users = tmp;
        saveSetting(ctx);
    }

}
