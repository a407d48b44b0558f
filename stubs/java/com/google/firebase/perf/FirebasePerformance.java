/*
 * Stand-in for Firebase Performance, which does not resolve from a registry here. It writes what
 * it receives to android.util.Log, nothing more.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;

public class FirebasePerformance {

    public static FirebasePerformance getInstance() {
        return new FirebasePerformance();
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(url, httpMethod);
    }
}
