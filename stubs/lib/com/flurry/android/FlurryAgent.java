package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics library, which no registry serves with these members:
 * logEvent, onEvent, and the session members that FlurrySessionTask calls (q_2, access$2400,
 * access$2500). It keeps the events of the session and writes them to the log (tag
 * "FlurryAgent"); it sends nothing.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static final FlurryAgent agent = new FlurryAgent();

    /** True once the session has started. */
    boolean q_2;

    private final List<String> events = new ArrayList<String>();

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        String event = eventId + " " + parameters;
        synchronized (agent.events) {
            agent.events.add(event);
        }
        Log.i(TAG, "event " + event);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters);
    }

    /** Starts the session. */
    static void access$2400(FlurryAgent agent, Context context) {
        agent.q_2 = true;
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    /**
     * Reports the session's kept events to the log, where the library would send them, and
     * forgets them. Without force an empty report is left out.
     */
    static void access$2500(FlurryAgent agent, Context context, boolean force) {
        synchronized (agent.events) {
            if (force || !agent.events.isEmpty()) {
                Log.i(TAG, "report for " + context.getPackageName() + ": " + agent.events.size() + " events "
                        + agent.events);
            }
            agent.events.clear();
        }
    }
}
