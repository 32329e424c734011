package com.parse.facebook;

import android.util.Log;

/**
 * Stand-in for the Parse library's com.parse.facebook.Util.logd(String, String), which no
 * registry serves: it writes a debug log line.
 */
public final class Util {

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
