/*
 * Stand-in for the Flurry analytics agent (FlurryAgent), under the names the app calls. No network:
 * it records what it is given to Logcat under the tag "Flurry".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a {

    private static final String TAG = "Flurry";

    private static b listener;

    private static boolean initialized;

    private a() {
    }

    /** Initializes the agent with the listener told when a session starts. */
    public static void a(Context context, b sessionListener) {
        listener = sessionListener;
        initialized = true;
        Log.i(TAG, "initialized for " + context.getPackageName());
    }

    /** Whether the agent is initialized. */
    public static boolean a() {
        return initialized;
    }

    /** Starts a session and tells the listener. */
    public static void b() {
        Log.i(TAG, "session started");
        if (listener != null) {
            listener.a();
        }
    }

    /** Logs an event with its parameters. */
    public static void a(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventName + " " + parameters);
    }

    /** Adds a property to the session. */
    public static void a(String name, String value) {
        Log.i(TAG, "session property " + name + "=" + value);
    }
}
