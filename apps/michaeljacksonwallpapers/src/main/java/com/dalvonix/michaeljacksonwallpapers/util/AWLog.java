package com.dalvonix.michaeljacksonwallpapers.util;

import android.util.Log;

/**
 * All output is dropped unless isDebug is true, and every message shares the tag "dalvonix".
 */
public class AWLog {
	final private static String tag = "dalvonix";
	public static boolean isDebug = false;
	public static void i(String msg){
		if (isDebug) {
			Log.i(tag, "i:"+msg);
		}
	}
	public static void e(String msg){
		if (isDebug) {
			Log.e(tag, "err:"+msg);
		}
	}
}
