package com.dalvonix.graffitiwallpapers.util;

public class StringUtil {

	public static boolean isNotNull(String s) {
		if (s == null) {
			return false;
		}
		return !s.equals("");
	}

	public static boolean isNull(String s) {
		return !isNotNull(s);
	}

	/**
	 * Swaps the size segment before the file name: "http://h/p/s1600/a.jpg" with "s240" gives
	 * "http://h/p/s240/a.jpg".
	 */
	public static String reDoUrl(String url, String newSize) {
		String start = url.substring(0, url.lastIndexOf("/"));
		start = start.substring(0, start.lastIndexOf("/") + 1);
		String end = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer buf = new StringBuffer(start);
		buf.append(newSize).append(end);
		return buf.toString();
	}

	/**
	 * The private cache file name of a url: the url without ':' and '/'. A null url (an absent
	 * extra) gives "", a name no cached file has.
	 */
	public static String url2Path(String url) {
		if (url == null) {
			return "";
		}
		String s = url.replaceAll(":", "");
		s = s.replaceAll("/", "");
		return s;
	}
}
