package com.dalvonix.foodwallpapers.util;

import com.dalvonix.foodwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	/**
	 * A whitespace-only string still counts as not null.
	 */
	public static boolean isNotNull(String string) {
		if (string == null) {
			return false;
		}
		
		return !string.equals("");
	}
	
	public static boolean isNull(String string) {
		return !isNotNull(string);
	}
	
	/**
	 * Replace the url of the picture delivered to the server to reconstruct to fit the size of image.
	 * 
	 * @param url Original url 
	 * @param newSize fit the size of image
	 * @return new url of fit size of image
	 */
	public static String reDoUrl(String url, String newSize) {
		String start = url.substring(0, url.lastIndexOf("/"));
		start = start.substring(0,start.lastIndexOf("/")+1);
		String end = url.substring(url.lastIndexOf("/"), url.length());
		
		StringBuffer sb = new StringBuffer(start);
		sb.append(newSize).append(end);
		return sb.toString();
	}
	
	/**
	 * 根据url生成本地图片文件名.
	 * @param url
	 * @return
	 */
	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String url) {
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		String localeString = Locale.getDefault().getLanguage();
		String appendString = String.format(
				"app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
				DalvonixApp.APPNAME, DalvonixApp.VERSION, localeString,
				DalvonixApp.DEVICEID, 0);
		// Uses "?" when the url has no query yet and "&" otherwise. adfree is always sent as 0.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url += "?" + appendString;
		} else {
			url += "&" + appendString;
		}
		
		return url;
	}
}
