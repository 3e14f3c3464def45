package com.privenex.taflib.helpers;

import android.util.Log;

/**
 * Logging front end over android.util.Log. Messages without a tag go under TAG.
 */
public class LogHelper {
    public static String TAG = "Taf";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Logs "method: msg" under the tag.
     */
    public static void log(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
    }

    /**
     * Logs an error with its stack trace.
     */
    public static void logx(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logx(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    /**
     * Logs a notable event at info level under the calling class's name.
     */
    public static void doLog(String msg) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String tag = TAG;
        if (stack.length > 1) {
            String cls = stack[1].getClassName();
            tag = cls.substring(cls.lastIndexOf('.') + 1);
        }
        Log.i(tag, msg);
    }
}
