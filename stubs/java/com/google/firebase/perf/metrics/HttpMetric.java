/*
 * Stand-in for Firebase Performance's HTTP metric. It writes what it receives to
 * android.util.Log, nothing more.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

public class HttpMetric {
    private final String url;
    private final String httpMethod;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public void start() {
        Log.d("HttpMetric", "start " + httpMethod + " " + url);
    }
}
