package com.dalvonix.taylorswiftwallpapers.util;

import android.util.Log;

/**
 * All output is dropped unless isDebug is true, and every message shares the tag "dalvonix".
 */
public class AWLog {
	final private static String tag = "dalvonix";
	public static boolean isDebug = false;
	public static void v(String msg){
		if (isDebug) {
			Log.v(tag, msg);
		}
	}
	public static void i(String msg){
		if (isDebug) {
			Log.i(tag, "i:"+msg);
		}
	}
	public static void w(String msg){
		if (isDebug) {
			Log.w(tag, "w:"+msg);
		}
	}
	public static void e(String msg){
		if (isDebug) {
			Log.e(tag, "err:"+msg);
		}
	}
	public static void d(String msg){
		if (isDebug) {
			Log.d(tag, msg);
		}
	}
}
