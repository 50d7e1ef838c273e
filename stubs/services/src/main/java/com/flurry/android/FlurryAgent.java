/** Stand-in for Flurry Analytics (the served versions lack setLocation; nothing is sent anywhere): only the members this app calls. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;

/** Keeps the last 100 events in memory, and writes them to logcat when logging is enabled. */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final Deque<String> events = new ArrayDeque<>();
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;

    private FlurryAgent() {
    }

    public static class Builder {
        private boolean logEnabled;
        private int logLevel = Log.WARN;

        /**
         * Ignored in this stub; the Flurry SDK uses it to report uncaught exceptions.
         */
        public Builder withCaptureUncaughtExceptions(boolean captureExceptions) {
            return this;
        }

        /**
         * Ignored here; in Flurry it sets how long the app may stay in the background before a new
         * session starts.
         */
        public Builder withContinueSessionMillis(long sessionMillis) {
            return this;
        }

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                FlurryAgent.logEnabled = logEnabled;
                FlurryAgent.logLevel = logLevel;
            }
            record("init " + apiKey);
        }
    }

    public static void onStartSession(Context context) {
        record("start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        record("end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        record("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record("event " + eventId + " " + parameters);
    }

    public static void setLocation(float latitude, float longitude) {
        record("location " + latitude + "," + longitude);
    }

    private static synchronized void record(String entry) {
        if (events.size() == 100) events.removeFirst();
        events.addLast(entry);
        if (logEnabled && logLevel <= Log.DEBUG) Log.d(TAG, entry);
    }
}
