/*
 * String helpers: null-or-empty checks, swapping the size folder in an image URL, and flattening a
 * URL into a file name.
 */
package com.dalvonix.happynewyearwallpaper.util;

public class StringUtil {

    /**
     * False for null or ""; a string of only spaces still counts as not null.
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
 /**
  * Replaces the next-to-last path segment, for example "a/b/s240/3.jpg" with "s480" gives
  * "a/b/s480/3.jpg"; a URL without any "/" throws StringIndexOutOfBoundsException.
  */
 public static  String reDoUrl(String url,String newSize) {
    	String start =url.substring(0,url.lastIndexOf("/"));
    	start = start.substring(0,start.lastIndexOf("/")+1);
    	String end = url.substring(url.lastIndexOf("/"), url.length());
    	StringBuffer buf = new StringBuffer(start);
    	buf.append(newSize).append(end);
    	return buf.toString();
    }
 /**
  * Drops every ':' and '/', so "x:/y/z.jpg" becomes "xyz.jpg".
  */
 public static String url2Path(String url){
	 	String s = url.replaceAll(":", "");
        s = s.replaceAll("/", "");
        return s;
 }
}
