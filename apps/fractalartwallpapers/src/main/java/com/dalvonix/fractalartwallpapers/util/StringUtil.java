/*
 * Static string helpers: empty-string checks, rewriting one path segment of a URL, flattening a
 * URL into a file name, and appending the app's query parameters to a request URL.
 */
package com.dalvonix.fractalartwallpapers.util;

import com.dalvonix.fractalartwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	/**
	 * Both null and "" count as empty; a string of spaces counts as non-empty.
	 */
	public static boolean isNotNull(String str){
		if(str == null){
			return false;
		}else if(str.equals("")){
			return false;
		}
		
		return true;
	}
	
	public static boolean isNull(String str){
		return !isNotNull(str);
	}
	
	 /**
     * redo url to different size: replaces the second-to-last path segment with newSize
     */
    public static String reDoUrl(String url, String newSize) {
        String start = url.substring(0, url.lastIndexOf("/"));
        start = start.substring(0, start.lastIndexOf("/") + 1);
        String end = url.substring(url.lastIndexOf("/"), url.length());
        StringBuffer sb = new StringBuffer(start);
        sb.append(newSize).append(end);
        return sb.toString();
    }
    
    public static String url2Path(String url){
    	return url.replaceAll(":", "").replaceAll("/", "");
    }
    
    public static String formateUrl(String url){
    	while (url.indexOf(" ") > 0) {
			// replace substitutes every space in one pass, e.g. "a b c" becomes "a%20b%20c".
			url = url.replace(" ", "%20");
		}

		final String locale = Locale.getDefault().getLanguage();
		
		// This fills the adfree parameter, so it is always sent as 0.
		int type = 0 ;
		String params = String
				.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
						DalvonixApp.APPNAME, DalvonixApp.VERSION, locale,
						DalvonixApp.DEVICEID, type);

		int res_index = url.indexOf("?");
		// An existing '?' means the URL already has a query, so the parameters are joined with
		// '&'. Otherwise they start a new query with '?'.
		if (-1 != res_index) {
			url += "&" + params;
		} else {
			url += "?" + params;
		}
		return url;
    }
}
