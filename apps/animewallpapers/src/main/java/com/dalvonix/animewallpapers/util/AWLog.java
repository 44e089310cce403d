/*
 * Sends messages to the Android log under one tag at five levels, but only while the shared
 * isDebug flag is true; otherwise every call does nothing.
 */
package com.dalvonix.animewallpapers.util;

import android.util.Log;

/**
 * 日志输出类
 */
public class AWLog {
    private final static String tag = "dalvonix";

    /**
     * Off by default, so nothing is logged until some code sets it to true.
     */
    public static boolean isDebug = false;

    public static void v(String msg) {
        if (isDebug)
            Log.v(tag, msg);
    }

    public static void i(String msg) {
        if (isDebug)
            Log.i(tag, "i:" + msg);
    }

    public static void w(String msg) {
        if (isDebug)
            Log.w(tag, "w:" + msg);
    }

    public static void e(String msg) {
        if (isDebug)
            Log.e(tag, "err:" + msg);
    }

    public static void d(String msg) {
        if (isDebug)
            Log.d(tag, msg);
    }
}
