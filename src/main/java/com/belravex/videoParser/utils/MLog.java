/*
 * Sends the parser's info and error messages to the Android log under the caller's tag.
 */
package com.belravex.videoParser.utils;

import android.util.Log;

/** The parser's log. */
public class MLog {
    public static final String separator = "==========";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
