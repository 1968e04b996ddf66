package com.privenex.taflib.helpers;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log: log() at debug level, logx() at error level
 * with the exception's stack trace.
 */
public class LogHelper {
    public static String TAG = LogHelper.class.getSimpleName();

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    /**
     * Written as "part1 : part2" under the tag, for example a method name and a detail.
     */
    public static void log(String tag, String part1, String part2) {
        Log.d(String.valueOf(tag), part1 + " : " + part2);
    }

    public static void logx(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /**
     * Written under the tag as "method : message", with the stack trace.
     */
    public static void logx(String tag, String method, Exception e) {
        Log.e(String.valueOf(tag), method + " : " + e.getMessage(), e);
    }
}
