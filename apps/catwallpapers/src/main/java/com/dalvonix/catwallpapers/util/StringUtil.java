/*
 * Static string helpers for the app's URLs: null-or-empty checks, swapping the size segment of an
 * image URL, turning a URL into a string with no ':' or '/', and adding the app's fixed request
 * parameters to a URL.
 */
package com.dalvonix.catwallpapers.util;

import com.dalvonix.catwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	/*
	 * 
	 * 判断字符串是否为空
	 */
	public static boolean isNotNull(String st) {
		if (st == null) {
			return false;
		}
		if (st.equals("")) {
			return false;
		} else {
			return true;
		}

	}

	public static boolean isNull(String st) {
		return !isNotNull(st);
	}

	/**
	 * Replaces the second-to-last path segment with size. For .../pic/s0/7.jpg and s240, urlhead
	 * becomes .../pic/ and end is /7.jpg, giving .../pic/s240/7.jpg.
	 */
	public static String reDoUrl(String url, String size) {
		String urlhead = url.substring(0, url.lastIndexOf("/"));
		urlhead = urlhead.substring(0, urlhead.lastIndexOf("/") + 1);
		String end = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(urlhead);
		sb.append(size).append(end);
		return sb.toString();
	}
	
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	public static String formateUrl(String url) {
		// replace() handles every space at once. A string whose only space is at index 0 is left
		// unchanged.
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		String appid = "4P_" + DalvonixApp.APPNAME + "A";
		String deviceid = DalvonixApp.DEVICEID;
		String version = DalvonixApp.VERSION;
		// adfree is always sent as 0, and lang follows the default locale at the time of each
		// call.
		int adfree = 0;
		String newparams = String.format(
				"app=%s&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",appid, version,
				lang, deviceid, adfree);
		// Uses '&' when the URL already has a query string.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + newparams;
		} else {
			url = url + "&" + newparams;
		}
		return url;
	}
}
