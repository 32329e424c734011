package com.parse;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Parse push library's Parse.initialize(Context, String, String); the served
 * Parse jars lack the other members the app calls (PushService.subscribe, facebook.Util). It
 * keeps the application id and connects to nothing.
 */
public class Parse {

    private static String applicationId;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
        Log.i("Parse", "initialised for application " + applicationId);
    }
}
