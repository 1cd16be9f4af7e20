// Stand-in for the Flurry SDK (the one the registry serves lacks these members): writes what it is given to the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void setReportLocation(boolean reportLocation) {
        Log.v(TAG, "setReportLocation " + reportLocation);
    }

    public static void setCaptureUncaughtExceptions(boolean captureExceptions) {
        Log.v(TAG, "setCaptureUncaughtExceptions " + captureExceptions);
    }

    public static void setLogEvents(boolean logEvents) {
        Log.v(TAG, "setLogEvents " + logEvents);
    }

    public static void setLogEnabled(boolean logEnabled) {
        Log.v(TAG, "setLogEnabled " + logEnabled);
    }

    public static void setLogLevel(int logLevel) {
        Log.v(TAG, "setLogLevel " + logLevel);
    }

    /**
     * Only logs the key and the context's class name; Flurry's real init also sets up the agent
     * and its sessions.
     */
    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + apiKey + " " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getName());
    }

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
