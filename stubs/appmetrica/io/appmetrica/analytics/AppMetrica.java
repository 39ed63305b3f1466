/*
 * Stand-in for the AppMetrica SDK, which the package registry here does not serve. It has only the
 * members the app calls, and each call writes one line with its values to android.util.Log under
 * the tag AppMetrica, so a run shows what the app reported.
 */
package io.appmetrica.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class AppMetrica {
    private static final String TAG = "AppMetrica";

    private AppMetrica() {
    }

    public static void activate(Context context, AppMetricaConfig config) {
        Log.i(TAG, "activate apiKey=" + config.apiKey + " locationTracking=" + config.locationTracking);
    }

    public static void setUserProfileID(String profileId) {
        Log.i(TAG, "setUserProfileID " + profileId);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, "reportEvent " + eventName + " " + attributes);
    }
}
