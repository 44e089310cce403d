/*
 * Null-or-empty checks, a size swap in a URL path and URL flattening, plus formateUrl, which
 * encodes spaces and appends the app's name, version, language, device id and fixed flags as query
 * parameters.
 */
package com.dalvonix.nflwallpapers.util;

import com.dalvonix.nflwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	
	/**
	 * 
	 * <p>默认构造函数.</p>
	 */
	public StringUtil(){
	}
	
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
	
	/**
	 * 格式化URL
	 * @param url
	 * @return
	 */
	public static String formateUrl(String url){
		//空格编码
		while(url.indexOf(" ")>0){
			// replace swaps every space in one call, so the loop body runs at most once.
			url = url.replace(" ", "%20");
		}
		String lang_name = Locale.getDefault().getLanguage();
		
		// adfree is always 0 and phonetype always android here.
		String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", 
							 DalvonixApp.APPNAME,DalvonixApp.VERSION,lang_name, DalvonixApp.DEVICEID, 0);
		// With no "?" the parameters start the query, as in "h/list?app=4P_..."; otherwise they
		// follow with "&", as in "h/list?p=2&app=4P_...".
		int res_index = url.indexOf("?");
		if(-1==res_index){
			url = url + "?" + params;
			
		}else{
			url = url + "&" + params;
		}
		return url;
	}
	
	
}
