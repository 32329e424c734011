package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Parse push library's PushService.subscribe(Context, String, Class), which no
 * registry serves. It keeps each subscribed channel with the activity that a push on it would
 * open, in the app's preferences; it connects to nothing, so no push arrives.
 */
public class PushService {

    private static final String PREFERENCES = "com.parse.push_subscriptions";

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        preferences(context).edit().putString(channel, cls.getName()).commit();
    }

    /** The subscribed channels. */
    public static Set<String> getSubscriptions(Context context) {
        return new HashSet<String>(preferences(context).getAll().keySet());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
