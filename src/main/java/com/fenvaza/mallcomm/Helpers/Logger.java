/*
 * Thin static wrappers that send a tag and a message to android.util.Log at debug, info, warning
 * or error level, keeping nothing between calls.
 */
package com.fenvaza.mallcomm.Helpers;

import android.util.Log;

/**
 * The app's logging facade over android.util.Log: one method per level, each taking a tag and a
 * message.
 */
public class Logger {

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

}
