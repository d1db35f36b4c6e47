package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the logging hook that an ad-review tool injects into built apps; it logs to logcat.
 */
public final class Logger {
    private Logger() {}

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
