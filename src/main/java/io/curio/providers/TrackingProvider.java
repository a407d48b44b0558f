/*
 * Forwards tracking calls to Firebase: initTracking with ANALYTICS sets up Firebase Analytics,
 * trackEvent with ANALYTICS logs events to it, and startHttpMetric starts a Firebase Performance
 * HTTP metric whatever the target. The timing and view methods only write to the Android log. The
 * Context in use is held in a static field, so every instance shares it.
 */
package io.curio.providers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;



public class TrackingProvider {
    public String  GA_TRACKER_ID = "UA-00000000-0";
    public int     GA_DISPATCH_PERIOD = 30;
    /**
     * Static, so each constructor call with a Context replaces it for all instances; the
     * no-argument constructor leaves whatever was stored before.
     */
    private static Context       context;
    private FirebaseAnalytics mFirebaseAnalytics;

    public TrackingProvider() {

    }
    public TrackingProvider(Context context) {
        this.context = context;
    }


    // enums
    public static enum TRACKING_TARGET {
        FACEBOOK,
        MIXPANEL,
        ANALYTICS,
        FABRIC,
        CURIO,
        FIREBASE,
        APPSFLYER
    }

    // only ANALYTICS is backed by an actual tracker (Firebase); other targets are no-ops
    public void initTracking( TRACKING_TARGET eTarget, String sCurioUID ) {
        try {
            // A null eTarget makes the switch throw a NullPointerException, which the catch below
            // logs.
            switch (eTarget) {
                case ANALYTICS:
                    initFirebase();
                    break;
                case FABRIC:
                    break;
                case FACEBOOK:
                    break;
                case FIREBASE:
                    break;
                case APPSFLYER:
                    break;
            }
        } catch(Exception e) {
            Log.e( "TrackingProvider", "TrackinController.initGA.error:"+e.toString() );
        }
    }


    /**
     * Reads the shared static context, so an instance built with the no-argument constructor
     * relies on an earlier constructor having stored one; the app is initialised before the
     * analytics instance is fetched.
     */
    void initFirebase() {
        Log.d( "TrackingProvider", "Initialising Firebase  analytics for mediabrowserservice " );
        FirebaseApp.initializeApp( context );
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance( context );
        this.mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }


    /**
     * Returns an already started metric, or null when no Performance instance is available or any
     * exception occurs, so callers must check for null.
     */
    public HttpMetric startHttpMetric( String url, String httpMethod ) {
        try {
            Log.d("TrackingProvider", "startHttpMetric.start");
       	    FirebasePerformance perf = FirebasePerformance.getInstance();
            if (perf!=null) {
                Log.d("TrackingProvider", "startHttpMetric.gotInstance");
                HttpMetric metric = perf.newHttpMetric(url, httpMethod);
                metric.start();
                return metric;
            } else {
                Log.d("TrackingProvider", "startHttpMetric.NO.Instance");
                return null;
            }
        } catch( Exception d ) {
            return null;
        }
    }


    public void trackEvent( TRACKING_TARGET eTarget, String category, Bundle kv ) {
        try {
            Log.d( "TrackingProvider", "TrackinController.trackEvent.:"+category );
            switch (eTarget) {
                case ANALYTICS:
                    // mFirebaseAnalytics is only set by initTracking(ANALYTICS); before that this
                    // throws a NullPointerException that the catch logs, and the event is not
                    // sent.
                    mFirebaseAnalytics.logEvent(category, kv);
                    break;
                case FABRIC:
                    break;
                case FACEBOOK:
                    break;
            }
        } catch(Exception e) {
            Log.e( "TrackingProvider", "TrackinController.trackEvent.error:"+e.toString() );
        }
    }

    public void trackTiming( TRACKING_TARGET eTarget, String[] mix_and_cat, long val ) {
        try {
            // mix_and_cat needs at least two elements, else the index error is caught and logged;
            // the value follows the second element without a separator, so {"a","b"} and 5 log
            // "a|b5".
            Log.d( "TrackingProvider", "TrackinController.trackTiming.:"+mix_and_cat[0]+"|"+mix_and_cat[1]+val);
            switch(eTarget) {
                case ANALYTICS:
                case FIREBASE:
                case FABRIC:
                case FACEBOOK:
                    break;
            }
        } catch( Exception e ) {
            Log.e( "TrackingProvider", "TrackinController.trackTiming.error:"+e.toString() );
        }
    }

    public void trackView( TRACKING_TARGET eTarget, boolean is_dialog, String[] descriptor ) {
        try {
            Log.d( "TrackingProvider", "TrackinController.trackView.:"+descriptor[0] );
            // With no cases, the only effect of this method is the log line above.
            switch (eTarget) {
            }
        } catch( Exception e ) {
            Log.e( "TrackingProvider", "TrackinController.trackEvent.error:"+e.toString() );
        }
    }

}
