/*
 * Thin wrappers over android.util.Log that keep the tag and level. bigString cuts long text into
 * pieces that each fit in one log entry.
 */
package com.obvizo.v2.core.common.utils;

import android.util.Log;

public class GBLog {

    // Android's log cuts longer messages
    private static final int MAX_LOG_LENGTH = 4000;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void bigString(String tag, CharSequence text) {
        // Pieces of at most 4000 characters at verbose level: 9000 characters give entries of
        // 4000, 4000 and 1000, and empty text logs nothing.
        for (int start = 0; start < text.length(); start += MAX_LOG_LENGTH) {
            Log.v(tag, text.subSequence(start, Math.min(text.length(), start + MAX_LOG_LENGTH)).toString());
        }
    }
}
