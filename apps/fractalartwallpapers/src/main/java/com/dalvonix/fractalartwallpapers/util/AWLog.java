/*
 * Thin wrapper over android.util.Log that sends every message under one fixed tag, and drops all
 * output unless the static isDebug flag is true.
 */
package com.dalvonix.fractalartwallpapers.util;

import android.util.Log;

public class AWLog {
	/**
	 * Starts false, so nothing is logged until some caller sets it; i, w and e add a short prefix,
	 * v and d do not.
	 */
	public static boolean isDebug=false;
	private static final String tag="dalvonix";
	public static void v(String msg){
		if(isDebug)Log.v(tag, msg);
	}
	public static void i(String msg){
		if(isDebug)Log.i(tag, "i:"+msg);
	}
	public static void w(String msg){
		if(isDebug)Log.w(tag, "w:"+msg);
	}
	public static void e(String msg){
		if(isDebug)Log.e(tag, "err:"+msg);
	}
	public static void d(String msg){
		if(isDebug)Log.d(tag, msg);
	}
}
