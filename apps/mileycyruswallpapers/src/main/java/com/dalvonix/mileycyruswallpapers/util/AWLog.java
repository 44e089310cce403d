package com.dalvonix.mileycyruswallpapers.util;

import android.util.Log;

/**
 * All output is dropped unless isDebug is set, and every message goes under the single "dalvonix"
 * tag.
 */
public class AWLog {
	private final static String tag = "dalvonix";
	public static boolean isDebug = false;

	public static void i(String msg) {
		if (isDebug) {
			Log.i(tag, "i:" + msg);
		}
	}

	public static void e(String msg) {
		if (isDebug) {
			Log.e(tag, "err:" + msg);
		}
	}
}
