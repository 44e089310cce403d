/*
 * Wraps android.util.Log under one fixed tag, writing only while the static isDebug flag is true;
 * i, w and e prefix a level marker, v and d do not.
 */
package com.dalvonix.happynewyearwallpaper.util;

import android.util.Log;

public class AWLog {
	private final static String tag ="dalvonix";

	public static boolean isDebug  = false ;
	
	public static void v(String str){
		if(isDebug)Log.v(tag,str);
	}
	
	public static void i(String str){
		if(isDebug)Log.i(tag,"i:"+str);
	}
	
	public static void w(String str){
		if(isDebug)Log.w(tag,"w:"+str);
	}
	
	public static void e(String str){
		if(isDebug)Log.e(tag,"err:"+str);
	}
	
	public static void d(String str){
		if(isDebug)Log.d(tag,str);
	}
	

}
