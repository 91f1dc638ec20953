package com.ralridex.tbd.lib.log;

import android.util.Log;

/**
 * The library's log, written to Android's log.
 */
public class Logger {
    private static final String TAG = "tbd";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
