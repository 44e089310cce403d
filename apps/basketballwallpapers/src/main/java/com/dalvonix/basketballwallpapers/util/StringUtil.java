/*
 * Helpers for null checks and URLs: reDoUrl swaps the second-to-last path segment, url2Path
 * flattens a URL into a file name, and formateUrl adds the app's query parameters that HttpUtils
 * sends with every request.
 */
package com.dalvonix.basketballwallpapers.util;

import com.dalvonix.basketballwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

    /**
     * Both null and "" count as null; a string of spaces does not.
     */
    public static boolean isNotNull(String s) {
        if (s == null) {
            return false;
        }
        return !s.equals("");
    }

    public static boolean isNull(String s) {
        return !isNotNull(s);
    }
 public static  String reDoUrl(String url,String newSize) {
    	// For ".../pic/s240/3.jpg" with "s480", start becomes ".../pic/", end is "/3.jpg", and the
    	// result is ".../pic/s480/3.jpg". A URL with no '/' throws.
    	String start =url.substring(0,url.lastIndexOf("/"));
    	start = start.substring(0,start.lastIndexOf("/")+1);
    	String end = url.substring(url.lastIndexOf("/"), url.length());
    	StringBuffer buf = new StringBuffer(start);
    	buf.append(newSize).append(end);
    	return buf.toString();
    }
 public static String url2Path(String url){
	 	String s = url.replaceAll(":", "");
        s = s.replaceAll("/", "");
        return s;
 }
 public static String formateUrl(String url){
		// The loop runs only when a space exists past index 0; replace then encodes every space at
		// once.
		while(url.indexOf(" ") > 0){
			url = url.replace(" ", "%20");
		}
		String locale =Locale.getDefault().getLanguage(); 
		// adfree is always sent as 0.
		String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",DalvonixApp.APPNAME,DalvonixApp.VERSION,locale,DalvonixApp.DEVICEID,0);
		int res_index = url.indexOf("?");
		// Uses '?' when the URL has no query yet, '&' otherwise.
		if(-1 == res_index){
			url += "?"+params ;
		}else{
			url += "&"+params;
		}
		return url;
	}
}
