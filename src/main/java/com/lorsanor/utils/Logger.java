/*
 * Forwards error messages, with or without a throwable, to Android's Log.e under the given tag.
 */
package com.lorsanor.utils;

import android.util.Log;

public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
