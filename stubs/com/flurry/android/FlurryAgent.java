/*
 * Stand-in for the Flurry analytics SDK, which no registry here serves in the version this
 * app calls. It sends nothing anywhere: each call is written with its arguments to
 * android.util.Log under the tag "FlurryAgent", so a run shows what was handed to analytics.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + apiKey);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        Log.i(TAG, "logEvent " + eventId + " " + params);
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.i(TAG, "onError " + errorId + " " + message + " " + error);
    }
}
