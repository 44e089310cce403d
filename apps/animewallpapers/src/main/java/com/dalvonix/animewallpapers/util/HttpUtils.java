/*
 * Sends blocking requests over HttpURLConnection and returns the reply body as text, a stream, a
 * decoded bitmap, or, after a multipart picture upload, text. open sets the URL, the timeouts and
 * the User-Agent. readBody reads the whole reply into memory and disconnects in every case. get
 * and uploadImage catch every exception, log it and give null, so callers see null for both failed
 * connections and non-200 replies.
 */
package com.dalvonix.animewallpapers.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvonix.animewallpapers.DalvonixApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP and HTTPS calls to the wallpaper server. Every request URL goes through StringUtil.formateUrl
 * and carries DalvonixApp.AGENT; any failure gives null.
 */
public class HttpUtils {
    /**
     * In milliseconds; used for connecting and again for each read.
     */
    private static final int TIMEOUT = 20000;
    /**
     * Separates the parts of the multipart body, so it must not appear inside a field value or the
     * image bytes.
     */
    private static final String BOUNDARY = "----DalvonixUploadBoundary";

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(StringUtil.formateUrl(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("User-Agent", DalvonixApp.AGENT);
        return conn;
    }

    /*
     * The whole reply body; null unless the status is 200.
     */
    private static byte[] readBody(HttpURLConnection conn) throws IOException {
        try {
            // getResponseCode sends the request; any status other than 200 returns null without
            // reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the reply in 8 KB chunks until read returns -1; the whole reply is held
                // in memory.
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    baos.write(buf, 0, n);
                }
                return baos.toByteArray();
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] get(String url) {
        try {
            return readBody(open(url));
        } catch (Exception e) {
            AWLog.e("http get err:" + e.getMessage());
            return null;
        }
    }

    public static String requestXML(String url) {
        byte[] body = get(url);
        if (body == null) {
            return null;
        }
        try {
            // Decodes as UTF-8 whatever charset the server declares, then trims surrounding
            // whitespace.
            return new String(body, "UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }

    public static InputStream httpGet(String url) {
        byte[] body = get(url);
        // The body is already read and the connection closed, so the returned stream reads from
        // memory.
        return body == null ? null : new ByteArrayInputStream(body);
    }

    public static Bitmap downloadBitmap(String url) {
        byte[] body = get(url);
        if (body == null) {
            return null;
        }
        // decodeByteArray gives null for bytes it can't decode, so a non-image reply also ends as
        // null.
        return BitmapFactory.decodeByteArray(body, 0, body.length);
    }

    /*
     * Posts the picture as multipart/form-data and returns the reply text.
     */
    public static String uploadImage(String url, String email, String description, String sourceUrl, String tags, Bitmap bm) {
        // A recycled bitmap can't be compressed, so it and null are refused before any connection
        // opens.
        if (bm == null || bm.isRecycled()) {
            return null;
        }
        try {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // Always sent as JPEG at quality 90, whatever format the picture came in.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, image);
            HttpURLConnection conn = open(url);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream os = conn.getOutputStream();
            try {
                writeField(os, "email", email);
                writeField(os, "description", description);
                writeField(os, "source", sourceUrl);
                writeField(os, "tags", tags);
                // After the four text fields comes the file part, then the closing boundary whose
                // trailing "--" ends the body.
                os.write(("--" + BOUNDARY + "\r\n"
                        + "Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                os.write(image.toByteArray());
                os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            } finally {
                // The request body is closed before readBody asks for the status, which is when
                // the reply is read.
                os.close();
            }
            byte[] body = readBody(conn);
            return body == null ? null : new String(body, "UTF-8").trim();
        } catch (Exception e) {
            AWLog.e("upload err:" + e.getMessage());
            return null;
        }
    }

    private static void writeField(OutputStream os, String name, String value) throws IOException {
        // A null value is sent as an empty field, so every field name still appears in the body.
        os.write(("--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n").getBytes("UTF-8"));
    }
}
