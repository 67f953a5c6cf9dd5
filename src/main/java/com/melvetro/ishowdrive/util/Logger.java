/*
 * Thin static wrappers that write debug and warning messages to logcat under a tag the caller
 * supplies.
 */
package com.melvetro.ishowdrive.util;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
