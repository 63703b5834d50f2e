package com.fenvaza.mallcomm.Helpers;

import android.util.Log;

/**
 * The app's logging facade over android.util.Log: one method per level, each taking a tag and a
 * message. The shorter names are the same levels.
 */
public class Logger {

    public static void debug(String tag, String message) {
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

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void warn(String tag, String message) {
        warning(tag, message);
    }

    public static void w(String tag, String message) {
        warning(tag, message);
    }

    public static void logWarning(String tag, String message) {
        warning(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }
}
