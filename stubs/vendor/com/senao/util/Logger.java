package com.senao.util;

import android.util.Log;

/**
 * Stand-in for the router vendor's logging library, which is not available: writes to android.util.Log.
 */
public class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
