/*
 * String helpers for null-or-empty checks and URL shaping. reDoUrl swaps a size segment, url2Path
 * flattens a URL into a file name, and formateUrl appends the app's query parameters.
 */
package com.dalvonix.mileycyruswallpapers.util;

import com.dalvonix.mileycyruswallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String data) {
		if (data == null) {
			return false;
		}
		return !data.equals("");
	}

	public static boolean isNull(String data) {
		return !isNotNull(data);
	}

	/**
	 * Replaces the second-to-last path segment, so ".../img/640/a.jpg" with "320" becomes
	 * ".../img/320/a.jpg".
	 */
	public static String reDoUrl(String src, String newSize) {
		// src must contain a slash, or substring throws. With exactly one slash, "a/b.jpg" becomes
		// "320/b.jpg".
		String urlhead = src.substring(0, src.lastIndexOf("/"));
		urlhead = urlhead.substring(0, urlhead.lastIndexOf("/") + 1);
		String end = src.substring(src.lastIndexOf("/"), src.length());
		StringBuffer sb = new StringBuffer(urlhead);
		sb.append(newSize).append(end);
		return sb.toString();
	}

	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	/**
	 * Encodes spaces as %20, then appends the app query parameters with "?" or with "&" when a
	 * query already exists.
	 */
	public static String formateUrl(String url) {
		// replace converts every space in one pass, so the loop body runs at most once.
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		String lan = Locale.getDefault().getLanguage();
		// adfree is always sent as 0.
		int adfree = 0;
		String param = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME, DalvonixApp.VERSION, lan, DalvonixApp.DEVICEID, adfree);
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + param;
		} else {
			url = url + "&" + param;
		}
		return url;
	}
}
