/*
 * Static helpers that write to the Android log under one fixed tag, prefixing each message with
 * the simple class name of the given source object. Messages are built with String.format, so msg
 * is a format pattern and args fill its placeholders. verbose and debug discard everything, so
 * their arguments are never formatted.
 */
package com.callazo.carimbaai.c;

import android.util.Log;

/**
 * Generic Logging
 */
public class Logger {
    private static final String TAG = "CarimbaAi";

    /**
     * A null source gives an empty prefix, which leaves just " : " before the message.
     */
    private static String getTag(Object source) {
        return (source == null) ? "" : source.getClass().getSimpleName();
    }

    // Verbose logging is disabled
    public static void verbose(Object source, String msg, final Object... args) {
    }

    // Debug logging is disabled
    public static void debug(Object source, String msg, final Object... args) {
    }

    public static void info(Object source, String msg, final Object... args) {
        // msg is always formatted, even with no args, so a literal percent sign has to be written
        // as %%.
        Log.i(TAG, getTag(source) + " : " + String.format(msg, args));
    }

    public static void warn(Object source, Throwable tr) {
        Log.w(TAG, getTag(source) + " : ", tr);
    }

    public static void warn(Object source, String msg, final Object... args) {
        Log.w(TAG, getTag(source) + " : " + String.format(msg, args));
    }

    public static void warn(Object source, Throwable tr, String msg, final Object... args) {
        Log.w(TAG, getTag(source) + " : " + String.format(msg, args), tr);
    }

    public static void error(Object source, Throwable tr, String msg, final Object... args) {
        Log.e(TAG, getTag(source) + " : " + String.format(msg, args), tr);
    }

    public static void error(Object source, String msg, final Object... args) {
        Log.e(TAG, getTag(source) + " : " + String.format(msg, args));
    }

    public static void wtf(Object source, Throwable tr, String msg, final Object... args) {
        Log.wtf(TAG, getTag(source) + " : " + String.format(msg, args), tr);
    }

    public static void wtf(Object source, String msg, final Object... args) {
        Log.wtf(TAG, getTag(source) + " : " + String.format(msg, args));
    }


}
