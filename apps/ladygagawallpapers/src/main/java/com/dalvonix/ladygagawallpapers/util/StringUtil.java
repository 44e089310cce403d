/*
 * Null-or-empty checks and two URL rewrites: swapping a size directory, and flattening a URL into
 * a cache file name.
 */
package com.dalvonix.ladygagawallpapers.util;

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
	 * Replaces the directory just before the last slash: "a/pic/s240/1.jpg" with "s480" gives
	 * "a/pic/s480/1.jpg". A URL with no slash throws.
	 */
	public static String reDoUrl(String url, String size) {
		String urlhead = url.substring(0, url.lastIndexOf("/"));
		urlhead = urlhead.substring(0, urlhead.lastIndexOf("/") + 1);
		String end = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(urlhead);
		sb.append(size).append(end);
		return sb.toString();
	}
	
	/**
	 * Deletes colons and slashes, so "x:/a/b.jpg" becomes "xab.jpg"; different URLs can collapse
	 * to one name.
	 */
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}
}
