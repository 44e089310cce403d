/*
 * String helpers: emptiness tests that treat null and "" alike, a rewrite of a URL's size segment,
 * and a flattening of a URL into a file name without separators.
 */
package com.dalvonix.lionelmessiwallpapers.util;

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
		String s = src.substring(0, src.lastIndexOf("/"));
		s = s.substring(0, s.lastIndexOf("/") + 1);
		String e = src.substring(src.lastIndexOf("/"), src.length());
		StringBuffer tem = new StringBuffer(s);
		tem.append(newSize).append(e);
		return tem.toString();
	}

	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}
}
