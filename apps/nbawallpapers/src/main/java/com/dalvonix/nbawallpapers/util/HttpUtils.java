package com.dalvonix.nbawallpapers.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvonix.nbawallpapers.DalvonixApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP over HttpURLConnection. Every request carries DalvonixApp.AGENT as its User-Agent; every
 * failure comes back as null.
 */
public class HttpUtils {

	private static final int TIMEOUT = 20000;

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(escape(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestProperty("User-Agent", DalvonixApp.AGENT);
		return conn;
	}

	/**
	 * URLs may carry raw spaces and non-ASCII characters (the search text is already
	 * encoded in currURL): such bytes are percent-encoded (UTF-8) here.
	 */
	private static String escape(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			int c = b & 0xff;
			if (c <= ' ' || c >= 0x7f) {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static String read(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	/** The body of a GET, or null when the request fails or the answer is not 200. */
	public static InputStream httpGet(String url) {
		try {
			HttpURLConnection conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return conn.getInputStream();
		} catch (Exception e) {
			AWLog.e("httpGet " + url + ": " + e);
			return null;
		}
	}

	/** The trimmed body of a GET, or null. */
	public static String requestXML(String url) {
		InputStream is = httpGet(url);
		if (is == null) {
			return null;
		}
		try {
			return read(is).trim();
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap downloadBitmap(String url) {
		InputStream is = httpGet(url);
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Posts a multipart form: text fields email, description, source and tags, and the bitmap as
	 * the JPEG file part "image". Returns the reply text, or null.
	 */
	public static String uploadImage(String url, String email, String description, String sourceUrl, String tags, Bitmap bm) {
		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			if (bm == null || bm.isRecycled() || !bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) {
				return null;
			}
			String boundary = "----DalvonixUpload" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String[][] fields = { { "email", email }, { "description", description }, { "source", sourceUrl }, { "tags", tags } };
			for (String[] f : fields) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0]
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
				body.write((f[1] == null ? "" : f[1]).getBytes("UTF-8"));
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\""
					+ "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			jpeg.writeTo(body);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

			HttpURLConnection conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(body.size());
			OutputStream os = conn.getOutputStream();
			body.writeTo(os);
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return read(conn.getInputStream()).trim();
		} catch (Exception e) {
			AWLog.e("uploadImage: " + e);
			return null;
		}
	}
}
