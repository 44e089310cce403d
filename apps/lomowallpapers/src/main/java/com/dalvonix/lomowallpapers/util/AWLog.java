/*
 * Logs info and error lines under one tag, prefixed i: or err:, only while isDebug is true.
 */
package com.dalvonix.lomowallpapers.util;

import android.util.Log;

public class AWLog {
	public static boolean isDebug = false;
	private static final String tag = "dalvonix";

	public static void i(String st) {
		if (isDebug) {
			Log.i(tag, "i:" + st);
		}
	}

	public static void e(String st) {
		if (isDebug) {
			Log.e(tag, "err:" + st);
		}
	}
}
