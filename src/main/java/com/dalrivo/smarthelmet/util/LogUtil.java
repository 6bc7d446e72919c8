/*
 * Sends error and warning messages to the Android log, under a fixed tag or the caller's tag.
 */
package com.dalrivo.smarthelmet.util;

import android.util.Log;

/**
 * Logging through android.util.Log.
 */
public class LogUtil {

    private static final String TAG = "SmartHelmet";

    public static void e(String msg) {
        // String.valueOf logs a null message as the text null.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
