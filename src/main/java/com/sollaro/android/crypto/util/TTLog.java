/*
 * Wraps android.util.Log so that each of the four levels writes only while the private doLog flag
 * is true; otherwise the call does nothing.
 */
package com.sollaro.android.crypto.util;

import android.util.Log;

public class TTLog {

    private static boolean doLog;

    public static void d(final String tag, final String msg) {
        if (doLog) Log.d(tag, msg);
    }

    public static void i(final String tag, final String msg) {
        if (doLog) Log.i(tag, msg);
    }

    public static void w(final String tag, final String msg) {
        if (doLog) Log.w(tag, msg);
    }

    public static void e(final String tag, final String msg) {
        if (doLog) Log.e(tag, msg);
    }
}
