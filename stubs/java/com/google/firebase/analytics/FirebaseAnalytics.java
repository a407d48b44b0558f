/*
 * Stand-in for Firebase Analytics, which records only for a configured Firebase project and
 * uploads to Google. It writes what it receives to android.util.Log, nothing more.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder("logEvent " + name);
        if (params != null)
            for (String key : params.keySet())
                line.append(' ').append(key).append('=').append(params.get(key));
        Log.i(TAG, line.toString());
    }
}
