/*
 * Static string helpers: isNull negates isNotNull, so null and "" both count as null, while
 * reDoUrl and url2Path rewrite picture URLs.
 */
package com.dalvonix.meganfoxwallpapers.util;

public class StringUtil {
	
	/**
	 * 判断String是否不为NULL
	 * @param value
	 * @return
	 */
	public static boolean isNotNull(String value){
		if(value==null){
			return false;
		}else{
			return (!value.equals(""));
		}
	}
	
	/**
	 * 判断String是否为NULL
	 * @param value
	 * @return
	 */
	public static boolean isNull(String value){
		return !isNotNull(value);
	}
	
	public static String reDoUrl(String url ,String newSize){
		String prefix = url.substring(0, url.lastIndexOf("/"));
		prefix = prefix.substring(0,prefix.lastIndexOf("/")+1);
		String subFix = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(prefix);
		sb.append(newSize).append(subFix);
		return sb.toString();
	}
	/**
	 * 把URL中的/和：替换为空
	 * @param url
	 * @return
	 */
	public static String url2Path(String url){
		return url.replaceAll(":","").replaceAll("/","");
	}
}
