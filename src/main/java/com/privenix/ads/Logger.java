/*
 * Static log helpers that write to Android's Log under one tag, each gated by LOG_LEVEL.
 */
package com.privenix.ads;

import android.util.Log;

public class Logger {
    private static String TAG = "[DCADs]";
    private static int ERROR = 1;
    private static int WARN = 2;
    private static int INFO = 3;
    private static int DEBUG = 4;
    private static int VERBOSE = 5;
    /**
     * A call logs only when this exceeds its level, so 0 logs nothing and 5 enables e through d
     * but not v.
     */
    private static int LOG_LEVEL = 0;

    public static void e(String msg) {
        if (LOG_LEVEL > ERROR) Log.e(TAG, msg);
    }

    public static void w(String msg) {
        if (LOG_LEVEL > WARN) Log.w(TAG, msg);
    }

    public static void i(String msg) {
        if (LOG_LEVEL > INFO) Log.i(TAG, msg);
    }

    public static void d(String msg) {
        if (LOG_LEVEL > DEBUG) Log.d(TAG, msg);
    }

    public static void v(String msg) {
        if (LOG_LEVEL > VERBOSE) Log.v(TAG, msg);
    }
}
